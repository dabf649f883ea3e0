/*
 * Wraps android.util.Log under one tag and drops messages below a settable minimum level. The
 * default is VERBOSE, so everything prints.
 */
package com.sellerio.sdk.utils;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

public class Log {
    private final String mTag;
    private int mLogLevel = android.util.Log.VERBOSE;

    public Log(String tag) {
        checkNotNull(tag);
        mTag = tag;
    }

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public void i(String msg) {
        log(android.util.Log.INFO, msg, null);
    }

    public void e(String msg) {
        e(msg, null);
    }

    public void e(String msg, Throwable err) { log(android.util.Log.ERROR, msg, err); }

    public void v(String msg) { v(msg, null); }

    public void v(String msg, Throwable err) {
        log(android.util.Log.VERBOSE, msg, err);
    }

    public void d(String msg) {
        d(msg, null);
    }

    public void d(String msg, Throwable err) {
        log(android.util.Log.DEBUG, msg, err);
    }

    /**
     * Levels compare numerically, from VERBOSE as the lowest to ERROR as the highest used here:
     * with the level set to INFO, d and v output is dropped. The stack trace text always follows a
     * newline and is empty when err is null.
     */
    private void log(int level, String msg, Throwable err) {
        if (level >= mLogLevel) {
            final String s = msg + "\n" + android.util.Log.getStackTraceString(err);
            android.util.Log.println(level, mTag, s);
        }
    }
}
