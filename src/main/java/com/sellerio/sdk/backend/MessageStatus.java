/*
 * Two delivery states a message can report: delivered or read.
 */
package com.sellerio.sdk.backend;

public enum MessageStatus {

    DELIVERED, READ
}
