/*
 * Polls the telephony call state once a second on the main thread and tells the listener when the
 * device enters or leaves a regular phone call. start records the current state and schedules the
 * first poll. Each poll compares with the last value, notifies on a change and reschedules while
 * monitoring is on. stop clears the flag and removes the pending poll.
 */
package com.sellerio.lib.flavor.voip;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.sellerio.lib.util.MainThread;

public class CallStateMonitor
{
    public interface CallStateListener
    {
        void onCallStateChanged(boolean offHook);
    }

    private final CallStateListener listener;
    private final Context context;
    private final TelephonyManager telephonyManager;

    /**
     * Last value seeded by start or reported by a poll; the listener hears only changes from it.
     */
    private boolean offHook = false;

    private boolean monitorCallState = false;

    public CallStateMonitor(Context context, CallStateListener listener)
    {
        this.listener = listener;
        this.context = context;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isInCall()
    {
        // Reading the call state needs READ_PHONE_STATE; without it no phone call is seen.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return false;
        // Any non-idle state counts, so ringing as well as off-hook gives true.
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public void start()
    {
        if (!monitorCallState)
        {
            monitorCallState = true;
            // Seeding avoids a callback for a phone call already in progress when monitoring
            // begins.
            offHook = isInCall();
            schedulePoll();
        }
    }

    public void stop()
    {
        if (monitorCallState)
        {
            monitorCallState = false;
            // A poll already running when stop is called sees the flag cleared and does not
            // reschedule, so the loop ends either way.
            MainThread.removeFromMainThread(pollTask);
        }
    }

    private void schedulePoll()
    {
        MainThread.postToMainThreadDelayed(pollTask, 1000L);
    }

    private final Runnable pollTask = new Runnable()
    {
        @Override
        public void run()
        {
            final boolean offHook = isInCall();
            if (CallStateMonitor.this.offHook != offHook)
            {
                CallStateMonitor.this.offHook = offHook;
                listener.onCallStateChanged(offHook);
            }
            if (CallStateMonitor.this.monitorCallState)
            {
                schedulePoll();
            }
        }
    };
}
