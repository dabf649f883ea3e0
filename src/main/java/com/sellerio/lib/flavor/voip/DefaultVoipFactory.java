/*
 * Builds VoipCallController sessions from a VoipDependencies bundle that must be non-null at
 * construction. Each createSession call constructs a new VoipManager from five fields of that
 * bundle.
 */
package com.sellerio.lib.flavor.voip;

import com.sellerio.sdk.utils.Preconditions;

public class DefaultVoipFactory implements VoipFactory {

    private final VoipDependencies dependencies;

    public DefaultVoipFactory(VoipDependencies dependencies) {
        this.dependencies = Preconditions.checkNotNull(dependencies);
    }

    @Override
    public VoipCallController createSession() {
        return new VoipManager(dependencies.core, dependencies.context, dependencies.eventBus, dependencies.ui,dependencies.analyticsTracker);
    }
}
