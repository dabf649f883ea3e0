/*
 * Mutable pair of audio flags; copy returns a snapshot that later changes to the original do not
 * affect.
 */
package com.sellerio.lib.flavor.voip;

public class CallAudioState
{
    public boolean micMuted = false, speakerOn = false;

    public CallAudioState copy()
    {
        CallAudioState audioState = new CallAudioState();
        audioState.micMuted = this.micMuted;
        audioState.speakerOn = this.speakerOn;
        return audioState;
    }
}
