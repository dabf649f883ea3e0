/*
 * Factory contract for the lock screen and the error logger, plus the immutable configuration both
 * are built from. The constructor rejects a null Application and accepts either debug flag.
 */
package com.sellerio.lib.flavor.lock;

import android.app.Application;

import com.sellerio.sdk.utils.Preconditions;

public interface Flavor
{
    LockScreen createLockScreen();

    ErrorLogger createErrorLogger();

    public static class FlavorConfig
    {
        public final Application application;
        public final boolean debugMode;

        public FlavorConfig(Application application, boolean debugMode)
        {
            this.application = Preconditions.checkNotNull(application);
            this.debugMode = debugMode;
        }
    }
}
