/*
 * Stages a Call2 moves through; INITIALIZING and ENDED are the ones Call2 counts as not alive.
 */
package com.sellerio.lib.flavor.voip;

public enum CallState
{
    INITIALIZING,
    WAITING_FOR_OTR,
    WAITING_FOR_ACCEPT,
    CONNECTING,
    RINGING,
    ACTIVATING,
    ACTIVE,
    ENDED;
}
