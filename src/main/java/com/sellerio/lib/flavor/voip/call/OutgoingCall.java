/*
 * Another concrete call holder whose constructor only forwards the call upward.
 */
package com.sellerio.lib.flavor.voip.call;

import com.sellerio.lib.flavor.voip.Call2;

public class OutgoingCall extends CallHolder {

    public OutgoingCall(Call2 call) {
        super(call);
    }
}
