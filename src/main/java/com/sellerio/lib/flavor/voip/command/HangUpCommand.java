/*
 * Carries no data, and executing it asks the client to renew its registration.
 */
package com.sellerio.lib.flavor.voip.command;

import com.sellerio.lib.flavor.voip.PjsipClient;

public class HangUpCommand implements Command {
    public HangUpCommand() {
    }

    @Override
    public void execute(PjsipClient client) throws Exception {
        client.renewRegistration();
    }
}
