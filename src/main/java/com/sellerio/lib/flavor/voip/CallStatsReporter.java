/*
 * Turns one finished call into a single analytics event. reportCall requires the call to be ENDED
 * with a non-null end reason. It converts the duration from milliseconds to whole seconds and maps
 * the end reason to a status string through toStatus. It then sends an event named by the call's
 * direction, carrying duration and status attributes.
 */
package com.sellerio.lib.flavor.voip;

import com.sellerio.lib.core.AnalyticsTracker;
import com.sellerio.sdk.utils.Preconditions;

public class CallStatsReporter {

    private final AnalyticsTracker analytics;

    public CallStatsReporter(AnalyticsTracker analytics) {
        this.analytics = Preconditions.checkNotNull(analytics);
    }

    public void reportCall(Call2 callInfo) {
        Preconditions.checkArgument(callInfo.getState() == CallState.ENDED);

        CallEndReason endReason = Preconditions.checkNotNull(callInfo.getEndReason());
        // Integer division truncates, so 59999 ms is reported as 59.
        long duration = (callInfo.getDurationMillis() / 1000L);
        String status = toStatus(endReason);

        // Incoming calls are recorded as "received-call" and outgoing calls as "made-call".
        String eventName = callInfo.isIncoming() ? "received-call" : "made-call";
        analytics.newEvent(eventName)
                .addAttribute("duration", "" + duration)
                .addAttribute("status", status)
                .send();
    }

    private String toStatus(CallEndReason reason) {
        String status;
        // Several end reasons collapse into "ok" and two into "failed". Any enum value not listed
        // here throws IllegalArgumentException, and reportCall fails with it.
        switch (reason) {
            case NORMAL:
            case CANCELLED:
            case REJECTED:
            case NO_RESPONSE:
                status = "ok";
                break;
            case USER_BUSY:
                status = "busy";
                break;
            case LOCAL_GSM_CALL:
                status = "gsm-call";
                break;
            case REMOTE_GSM_CALL:
                status = "remote-gsm-call";
                break;
            case NETWORK_ERROR:
            case USER_NOT_FOUND:
                status = "failed";
                break;
            default: {
                throw new IllegalArgumentException("unknown reason: " + reason);
            }
        }
        return status;
    }
}
