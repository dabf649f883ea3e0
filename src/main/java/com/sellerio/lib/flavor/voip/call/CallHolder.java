/*
 * Base for call wrappers: it holds one non-null call, fixed at construction, and exposes that call
 * and its call id.
 */
package com.sellerio.lib.flavor.voip.call;

import com.sellerio.lib.flavor.voip.Call2;
import com.sellerio.sdk.utils.Preconditions;

abstract class CallHolder {
    private final Call2 call;

    public CallHolder(Call2 call) {
        this.call = Preconditions.checkNotNull(call);
    }

    public Call2 getCall() {
        return call;
    }

    public String getCallId() {
        return call.getCallId();
    }
}
