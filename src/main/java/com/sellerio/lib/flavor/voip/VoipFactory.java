/*
 * Creates VoipCallController sessions. VoipDependencies bundles the five collaborators a session
 * needs and rejects any null at construction. Because its fields are final, a factory holding a
 * bundle never passes a null dependency to the sessions it builds.
 */
package com.sellerio.lib.flavor.voip;

import android.content.Context;

import com.sellerio.eventbus.EventBus;
import com.sellerio.lib.core.AnalyticsTracker;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.NotificationHub;
import com.sellerio.sdk.utils.Preconditions;

public interface VoipFactory {
    VoipCallController createSession();

    /**
     * Fields are public and final, set once in the constructor after each null check.
     */
    public static class VoipDependencies {
        public final CoreManager core;
        public final Context context;
        public final EventBus eventBus;
        public final NotificationHub ui;
        public final AnalyticsTracker analyticsTracker;

        public VoipDependencies(CoreManager core, Context context, EventBus eventBus, NotificationHub ui, AnalyticsTracker analyticsTracker) {
            this.core = Preconditions.checkNotNull(core);
            this.context = Preconditions.checkNotNull(context);
            this.eventBus = Preconditions.checkNotNull(eventBus);
            this.ui = Preconditions.checkNotNull(ui);
            this.analyticsTracker = Preconditions.checkNotNull(analyticsTracker);
        }
    }

}
