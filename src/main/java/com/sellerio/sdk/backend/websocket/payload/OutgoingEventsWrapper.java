/*
 * Wraps an OutgoingEvents under one key, so it serializes as
 * {"outgoingEvents":{"timestamp":..,"messages":[..],"statuses":[..]}}.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

public class OutgoingEventsWrapper {
    @SerializedName( value = "outgoingEvents" )
    public final OutgoingEvents outgoingEvents;

    public OutgoingEventsWrapper( OutgoingEvents outgoingEvents ) {
        this.outgoingEvents = Preconditions.checkNotNull( outgoingEvents );
    }
}
