/*
 * Stand-in for Crashlytics (crash reporting is an outside service): once started through Fabric.with and not
 * disabled, messages and exceptions go to the device log instead of a crash-report server.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile Crashlytics started;
    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        started = core.isDisabled() ? null : this;
    }

    public static void log(String message) {
        if (started != null) {
            Log.i(TAG, message);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (started != null) {
            Log.i(TAG, "user: " + identifier);
        }
    }

    public static void logException(Throwable throwable) {
        if (started != null) {
            Log.e(TAG, "logged exception", throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
