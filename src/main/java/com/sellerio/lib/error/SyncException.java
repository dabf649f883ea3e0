/*
 * Checked exception carrying no message or cause, created only through its empty constructor.
 */
package com.sellerio.lib.error;

public class SyncException extends Exception {
    public SyncException() {
    }
}
