/*
 * Gson target wrapping the incoming-event batch, read by parseIncomingEvents.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class IncomingEventsResponse {

    @SerializedName("incomingEvents")
    public IncomingEvents incomingEvents;
}
