package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.PjsipClient;

public class SrtpKeysCommand implements Command {
    private final String callId;
    private final String remoteKey;
    private final String localKey;

    /**
     * Takes the keys remote first, as VoipManager passes them; execute hands them on local first.
     */
    public SrtpKeysCommand(String callId, String remoteKey, String localKey) {
        this.callId = callId;
        this.remoteKey = remoteKey;
        this.localKey = localKey;
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.setSrtpKeys(callId, localKey, remoteKey);
    }
}
