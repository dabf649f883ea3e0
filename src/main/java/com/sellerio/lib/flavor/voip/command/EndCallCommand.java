/*
 * Holds a text value and an end reason, each rejected at construction if null, and passes both
 * unchanged to the client's hangup when executed.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.CallEndReason;
import com.sellerio.lib.flavor.voip.PjsipClient;
import com.sellerio.sdk.utils.Preconditions;

public class EndCallCommand implements Command {
    private final String text;
    private final CallEndReason reason;

    public EndCallCommand(String text, CallEndReason reason) {
        this.text = Preconditions.checkNotNull(text);
        this.reason = Preconditions.checkNotNull(reason);
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.hangup(text, reason);
    }
}
