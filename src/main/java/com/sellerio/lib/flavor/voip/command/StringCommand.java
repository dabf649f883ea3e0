/*
 * Wraps one string, which is not checked for null, and passes it to the client's answerCall when
 * executed.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.PjsipClient;

public class StringCommand implements Command {
    private final String value;

    public StringCommand(String value) {
        this.value = value;
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.answerCall(value);
    }
}
