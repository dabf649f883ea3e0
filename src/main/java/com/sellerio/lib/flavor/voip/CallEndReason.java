/*
 * Reasons a call can end; CallStatusFormatter maps each to a status string, with CANCELLED and
 * REJECTED sharing one.
 */
package com.sellerio.lib.flavor.voip;

import com.sellerio.lib.androidex.MinifyResistant;

public enum CallEndReason implements MinifyResistant
{
    NORMAL,
    CANCELLED,
    REJECTED,
    NETWORK_ERROR,
    NO_RESPONSE,
    USER_BUSY,
    USER_NOT_FOUND,
    LOCAL_GSM_CALL,
    REMOTE_GSM_CALL,
}
