/*
 * Holds one VoIP call's state and reacts to each state change. On a change it picks the ringtone
 * to play or stops it, and it stamps when the call became active and when it stopped being active.
 * For outgoing calls it runs a 60-second no-answer timer that reports NO_RESPONSE. Outside code
 * drives the call through setState. answer, hangup and the timer do not change the state; they ask
 * the listener to act. setState, answer, hangup and setMicMuted are synchronized on the call.
 */
package com.sellerio.lib.flavor.voip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sellerio.sdk.utils.Preconditions;

public class Call2
{
    interface CallListener
    {
        void onAnswerRequested(Call2 call);

        void onCallEnded(Call2 call, CallEndReason reason);

        void onAudioStateChanged(Call2 call, CallAudioState audioState);

        void onCallActivated(Call2 call);

        void onCallDeactivated(Call2 call);
    }

    private final CallListener listener;
    private final RingtonePlayer notifier;
    private final String callId;
    private final ParsedSipAddress peer;
    private final boolean incoming;
    /**
     * Overwritten on every setState call, including with null, so it holds the reason given with
     * the latest state.
     */
    private CallEndReason endReason;
    private final CallAudioState audioState = new CallAudioState();

    private CallState state = CallState.INITIALIZING;

    /**
     * Shared by all calls; the no-answer timer is posted here, so it fires on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 means not yet stamped; getDurationMillis treats any value not above 0 as unset.
     */
    private long activeSinceMillis = -1L, activeUntilMillis = -1L;

    public Call2(CallListener listener, RingtonePlayer notifier, String callId,
                 ParsedSipAddress peer, boolean incoming)
    {
        this.listener = Preconditions.checkNotNull(listener);
        this.notifier = Preconditions.checkNotNull(notifier);
        this.callId = Preconditions.checkNotNull(callId);
        this.peer = Preconditions.checkNotNull(peer);
        this.incoming = incoming;
    }

    public String getCallId()
    {
        return callId;
    }

    public SipAddress getPeer()
    {
        return peer;
    }

    public boolean isIncoming()
    {
        return incoming;
    }

    public CallState getState()
    {
        return this.state;
    }

    public CallEndReason getEndReason()
    {
        return this.endReason;
    }

    synchronized void setState(CallState newState, CallEndReason endReason)
    {
        Log.i("SF voip", "Call.setState, callId: " + this.callId + ", state: " + newState + ", endReason: " + endReason);
        final CallState oldState = this.state;
        this.state = Preconditions.checkNotNull(newState);
        this.endReason = endReason;
        // Everything below runs only on a real change. Repeating the same state, even with a new
        // end reason, plays no ringtone, fires no callback and leaves the timer alone.
        if (newState != oldState)
        {
            // notify
            RingtonePlayer.RingtoneType ringtoneType = null;
            if (incoming)
            {
                if (this.state == CallState.RINGING)
                {
                    ringtoneType = RingtonePlayer.RingtoneType.INCOMING_CALL;
                }
            }
            else
            {
                if (this.state == CallState.WAITING_FOR_ACCEPT || this.state == CallState.CONNECTING)
                {
                    ringtoneType = RingtonePlayer.RingtoneType.OUTGOING_INIT;
                }
                else if (this.state == CallState.RINGING)
                {
                    ringtoneType = RingtonePlayer.RingtoneType.OUTGOING_CALL;
                }
            }
            // Any state without a ringtone stops the current one, e.g. an outgoing call going from
            // RINGING to ACTIVE falls silent.
            if (ringtoneType != null)
            {
                notifier.play(ringtoneType);
            }
            else
            {
                notifier.stop();
            }

            // A change into ACTIVE stamps the start time and fires onCallActivated; a change out
            // of ACTIVE stamps the end time and fires onCallDeactivated.
            if (newState == CallState.ACTIVE)
            {
                activeSinceMillis = nowMillis();
                listener.onCallActivated(this);
            }
            else if (oldState == CallState.ACTIVE)
            {
                activeUntilMillis = nowMillis();
                listener.onCallDeactivated(this);
            }

            // Only outgoing calls get the timer. By Java precedence the start test reads:
            // WAITING_FOR_OTR, or WAITING_FOR_ACCEPT not reached from WAITING_FOR_OTR. So OTR
            // followed by ACCEPT posts the timer once, and an ACCEPT reached from OTR falls
            // through both branches and keeps the pending timer.
            if (!incoming)
            {
                // 非新来的呼入, 超时挂断
                if (newState == CallState.WAITING_FOR_OTR || newState == CallState.WAITING_FOR_ACCEPT && oldState != CallState.WAITING_FOR_OTR)
                {
                    // start the no-answer timer once, when the outgoing call starts waiting
                    mainHandler.postDelayed(noAnswerTimeout, 60_000);
                }
                else if (newState != CallState.WAITING_FOR_ACCEPT)
                {
                    // Ringing restarts the full 60 s from when the remote side starts ringing;
                    // removing first leaves a single pending timer.
                    if (newState == CallState.RINGING)
                    {
                        mainHandler.removeCallbacks(noAnswerTimeout);
                        mainHandler.postDelayed(noAnswerTimeout, 60_000);
                    }
                    else
                    {
                        // Any other new state, e.g. CONNECTING, ACTIVE or ENDED, cancels the
                        // timer.
                        mainHandler.removeCallbacks(noAnswerTimeout);
                    }
                }
            }
        }
    }

    private long nowMillis()
    {
        // Based on System.nanoTime, which is monotonic, so durations ignore wall-clock changes;
        // the values only make sense as differences.
        return System.nanoTime() / 1_000_000L;
    }

    public long getDurationMillis()
    {
        final long durationMillis;
        // Examples: active at 5_000 and ended at 65_000 gives 60_000; still active from 5_000 with
        // now at 20_000 gives 15_000; never active gives 0.
        if (activeSinceMillis > 0 && activeUntilMillis > 0)
        {
            durationMillis = activeUntilMillis - activeSinceMillis;
        }
        else if (activeSinceMillis > 0)
        {
            durationMillis = nowMillis() - activeSinceMillis;
        }
        else
        {
            durationMillis = 0;
        }
        return durationMillis;
    }

    public boolean isIncomingRinging()
    {
        return this.state == CallState.RINGING && this.incoming;
    }

    public synchronized void answer()
    {
        Log.i("SF voip", "Call.answer, callId: " + this.callId);
        // Only an incoming call that is still ringing can be answered; the listener does the
        // actual answering.
        if (isIncomingRinging())
        {
            listener.onAnswerRequested(this);
        }
    }

    public boolean isAlive()
    {
        return state != CallState.INITIALIZING && state != CallState.ENDED;
    }

    public synchronized void hangup()
    {
        // Does nothing in INITIALIZING or ENDED. The reason follows the state: ACTIVE ends as
        // NORMAL, otherwise an incoming call counts as REJECTED and an outgoing one as CANCELLED.
        // The state itself is left for the listener to change.
        if (isAlive())
        {
            CallEndReason reason;
            if (this.state == CallState.ACTIVE)
            {
                reason = CallEndReason.NORMAL;
            }
            else
            {
                if (incoming)
                { // rejected
                    reason = CallEndReason.REJECTED;
                }
                else
                { // cancelled
                    reason = CallEndReason.CANCELLED;
                }
            }
            Log.i("SF voip", "Call.hangup, callId: " + this.callId + ", reason: " + reason);
            listener.onCallEnded(this, reason);
        }
    }

    public synchronized void setMicMuted(boolean mute)
    {
        Log.i("SF voip", "Call.muteMic, callId: " + this.callId + ", mute: " + mute);
        // Mute changes only while ACTIVE and only when the value differs. The listener gets a
        // copy, so later changes to this call's audio state do not alter what it received.
        if ((this.state == CallState.ACTIVE) && this.audioState.micMuted != mute)
        {
            this.audioState.micMuted = mute;
            listener.onAudioStateChanged(this, audioState.copy());
        }
    }

    public boolean isMicMuted()
    {
        return audioState.micMuted;
    }


    private final Runnable noAnswerTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // Fired by the no-answer timer in setState; like hangup, it leaves the state change to
            // the listener.
            listener.onCallEnded(Call2.this, CallEndReason.NO_RESPONSE);
        }
    };
}
