/*
 * Builds the lock screen and the error logger from one shared FlavorConfig. The lock screen gets
 * the Application so it can watch activity starts, and the logger gets the application context and
 * the debug flag.
 */
package com.sellerio.lib.flavor.lock;

import android.content.Context;

import com.sellerio.sdk.utils.Preconditions;

public class AppFlavor implements Flavor
{
    private final FlavorConfig config;

    public AppFlavor(FlavorConfig config)
    {
        this.config = Preconditions.checkNotNull(config);
    }

    @Override
    public LockScreen createLockScreen()
    {
        return new LockScreenImpl(config.application);
    }

    @Override
    public ErrorLogger createErrorLogger()
    {
        Context context = config.application.getApplicationContext();
        return new LoggingErrorLogger(context, config.debugMode);
    }
}
