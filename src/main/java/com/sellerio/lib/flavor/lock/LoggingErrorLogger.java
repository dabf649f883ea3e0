package com.sellerio.lib.flavor.lock;

import android.content.Context;

import com.a.a.c.i;

public class LoggingErrorLogger implements ErrorLogger
{
    public LoggingErrorLogger(Context context, boolean debugMode)
    {
        // The config receives the inverse of debugMode.
        i config = new i.a_2()
                .a(!debugMode)
                .a();
        com.a.a.a_2 crashlytics = new com.a.a.a_2.a_3()
                .a(config)
                .a();
        // Setup runs in the constructor, once for every logger created.
        c.a.a.a.c_2.a(context, crashlytics);
    }

    @Override
    public void log(String message)
    {
        com.a.a.a_2.a(message);
        // Each message goes through two calls.
        com.a.a.a_2.b(message);
    }

    @Override
    public void logError(Throwable throwable)
    {
        com.a.a.a_2.a(throwable);
    }
}
