/*
 * Stores a text value and an audio state without null checks, and forwards both to the client's
 * mute-state setter on execute.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.CallAudioState;
import com.sellerio.lib.flavor.voip.PjsipClient;

public class PeerCommand implements Command {
    private final String text;
    private final CallAudioState peer;

    public PeerCommand(String text, CallAudioState peer) {
        this.text = text;
        this.peer = peer;
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.setMuteState(text, peer);
    }
}
