/*
 * Takes two non-null strings and, on execute, calls the client's makeCall with them in reverse
 * order, so the second constructor argument goes first.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.PjsipClient;
import com.sellerio.sdk.utils.Preconditions;

public class SwappedStringCommand implements Command {
    private final String first;
    private final String second;

    public SwappedStringCommand(String first, String second) {
        this.first = Preconditions.checkNotNull(first);
        this.second = Preconditions.checkNotNull(second);
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.makeCall(second, first);
    }
}
