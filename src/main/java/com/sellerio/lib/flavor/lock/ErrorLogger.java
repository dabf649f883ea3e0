/*
 * Contract for recording text messages and throwables; LoggingErrorLogger implements it.
 */
package com.sellerio.lib.flavor.lock;

public interface ErrorLogger
{
    void log(String str);
    void logError(Throwable throwable);
}
