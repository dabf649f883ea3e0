/*
 * Keeps two strings, neither checked for null, and hands them in the same order to the client's
 * register call.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.PjsipClient;

public class StringPairCommand implements Command {
    private final String first;
    private final String second;

    public StringPairCommand(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.register(first, second);
    }
}
