/*
 * Gson target wrapping the result of sending messages, read by parseOutgoingEvents.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class OutgoingEventsResponse {

    @SerializedName("outgoingEventsResult")
    public OutgoingEventsResult result;
}
