/*
 * The message references the server returns for sent messages.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OutgoingEventsResult {

    @SerializedName("messages")
    public List<MessageRef> messages;
}
