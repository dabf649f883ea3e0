/*
 * Puts the device audio mode into communication mode for a call and restores the earlier mode one
 * second after a restore is scheduled, unless enterCallMode is called again before then. It also
 * exposes the speakerphone switch. State lives in plain fields, and the delayed restore runs on
 * the main thread.
 */
package com.sellerio.lib.flavor.voip;

import android.content.Context;
import android.media.AudioManager;

import com.sellerio.lib.util.MainThread;

public class AudioRouter
{
    private final AudioManager audioManager;

    private int previousMode = android.media.AudioManager.MODE_NORMAL;
    private boolean callModeActive = false, scheduleModeRestore = false;
    private int restoreToken = 0;

    public AudioRouter(Context c)
    {
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    public void enterCallMode()
    {
        scheduleModeRestore = false;
        if (!callModeActive)
        {
            callModeActive = true;
            // The mode is saved only on the first entry, so repeated calls keep the mode from
            // before the call rather than MODE_IN_COMMUNICATION.
            previousMode = audioManager.getMode();
            audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void scheduleModeRestore()
    {
        if (!scheduleModeRestore)
        {
            scheduleModeRestore = true;
            // Each scheduled restore gets a new token. The delayed task acts only if no later
            // restore was scheduled and enterCallMode has not cleared the flag in the meantime.
            final int token = ++restoreToken;
            MainThread.postToMainThreadDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (scheduleModeRestore && token == restoreToken)
                    {
                        callModeActive = false;
                        audioManager.setMode(previousMode);
                    }
                }
            }, 1000);
        }
    }

    public boolean isSpeakerOn()
    {
        return audioManager.isSpeakerphoneOn();
    }

    public void setSpeakerOn(boolean on)
    {
        audioManager.setSpeakerphoneOn(on);
    }
}
