/*
 * Single-method contract that runs one action against a client and lets any exception propagate.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.PjsipClient;

public interface Command {
    void execute(PjsipClient client) throws Exception;
}
