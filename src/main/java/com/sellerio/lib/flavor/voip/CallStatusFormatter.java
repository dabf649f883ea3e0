/*
 * Turns a call's state, end reason and duration into a localized status line, either for a live
 * call or for a stored CallRecord, which is always formatted as ENDED.
 */
package com.sellerio.lib.flavor.voip;

import android.content.Context;

import com.sellerio.lib.R;
import com.sellerio.lib.message2.CallRecord;
import com.sellerio.lib.util.DateFormats;

public final class CallStatusFormatter
{
    public static String formatStatus(Context context, CallRecord data)
    {
        return formatStatus(context, CallState.ENDED, data.endReason, data.duration);
    }

    public static String formatStatus(Context context, CallState state, CallEndReason endReason,
                                      long durationMillis)
    {
        String status;

        // RINGING and ACTIVATING both show the ringing text; every other state apart from ENDED,
        // including ACTIVE, shows the calling text.
        switch (state)
        {
            case RINGING:
            case ACTIVATING:
                status = context.getString(R.string.sf__call_status_ringing);
                break;

            case ENDED:
            {
                // A null reason is shown as a normal end.
                CallEndReason reason = endReason == null? CallEndReason.NORMAL : endReason;
                int statusRes;
                switch (reason)
                {
                    case CANCELLED:
                    case REJECTED:
                        statusRes = R.string.sf__call_status_ended_cancelled;
                        break;
                    case NETWORK_ERROR:
                        statusRes = R.string.sf__call_status_ended_network_error;
                        break;
                    case NO_RESPONSE:
                        statusRes = R.string.sf__call_status_ended_no_answer;
                        break;
                    case USER_BUSY:
                        statusRes = R.string.sf__call_status_ended_user_busy;
                        break;
                    case USER_NOT_FOUND:
                        statusRes = R.string.sf__call_status_ended_user_offline;
                        break;
                    case LOCAL_GSM_CALL:
                        statusRes = R.string.sf__call_status_ended_local_gsm_call;
                        break;
                    case REMOTE_GSM_CALL:
                        statusRes = R.string.sf__call_status_ended_remote_gsm_call;
                        break;
                    // NORMAL is the only reason that lands here.
                    default:
                        statusRes = R.string.sf__call_status_ended_normal;
                        break;
                }
                status = context.getString(statusRes);
                // Every ended string has its {duration} token replaced with the elapsed time
                // DateFormats gives for durationMillis, e.g. 65_000 ms; a string without the token
                // is unchanged.
                status = status.replace("{duration}", DateFormats.formatElapsedMillis(durationMillis, false));
                break;
            }

            default:
                status = context.getString(R.string.sf__call_status_calling);
                break;
        }

        return status;
    }
}
