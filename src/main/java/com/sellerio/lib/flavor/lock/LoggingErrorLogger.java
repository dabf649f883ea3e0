/*
 * Sends messages and exceptions to Crashlytics. Each constructor call sets up Fabric with a
 * Crashlytics kit whose core reporting is disabled when debugMode is true.
 */
package com.sellerio.lib.flavor.lock;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

public class LoggingErrorLogger implements ErrorLogger
{
    public LoggingErrorLogger(Context context, boolean debugMode)
    {
        // Crash reporting is off in debug mode.
        CrashlyticsCore config = new CrashlyticsCore.Builder()
                .disabled(debugMode)
                .build();
        Crashlytics crashlytics = new Crashlytics.Builder()
                .core(config)
                .build();
        // Initializes the kit that the static Crashlytics calls in log and logError report
        // through.
        Fabric.with(context, crashlytics);
    }

    @Override
    public void log(String message)
    {
        Crashlytics.log(message);
        Crashlytics.setUserIdentifier(message);
    }

    @Override
    public void logError(Throwable throwable)
    {
        Crashlytics.logException(throwable);
    }
}
