/*
 * Handles "answer" and "hangup" broadcasts that carry a call id. Answering opens the call screen
 * in a new task with answer-on-start set. Hanging up looks the call up in the VoIP manager and
 * ends it if it is still alive. A missing "call-id" extra throws, and other actions fall through
 * the switch untouched.
 */
package com.sellerio.lib.flavor.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sellerio.lib.activity.CallActivity;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.sdk.utils.Preconditions;

public class CallActionsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String eid = Preconditions.checkNotNull(intent.getStringExtra("call-id"));
        switch (intent.getAction())
        {
            case "answer":
                answerCall(context, eid);
                break;
            case "hangup":
                hangupCall(eid);
                break;
        }
    }

    private void answerCall(Context context, String eid)
    {
        // Start call
        new CallActivity.CallIntentBuilder(context, eid).withNewTask().setAnswerOnStart(true).start();
        // Close system dialog
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) // no longer allowed from Android 12 on
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void hangupCall(String eid)
    {
        VoipManager voip = (VoipManager) CoreManager.getInstance().requireVoipManager();
        Call2 call = voip.findCallById(eid);
        // An unknown or already ended call is skipped, so a repeated hangup broadcast does
        // nothing.
        if (call != null && call.isAlive())
        { // can end
            call.hangup();
        }
    }
}
