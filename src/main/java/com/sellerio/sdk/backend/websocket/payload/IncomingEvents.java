/*
 * Batch of incoming events split into messages, status changes and other socket events. The info
 * entries go through the SocketEvent deserializer registered in ApiClient.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IncomingEvents {

    @SerializedName("messages")
    public List<ChatMessage> messages;

    @SerializedName("statuses")
    public List<MessageStatusEvent> statuses;

    @SerializedName("info")
    public List<SocketEvent> info;
}
