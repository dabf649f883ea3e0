/*
 * Base for chat events, adding a chatID and a messageGUIDList of ChatBuddy entries to the
 * messageID inherited from SocketEvent.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public abstract class ChatEvent extends SocketEvent {
    @SerializedName( value = "chatID" )
    public String chatID;

    @SerializedName( value = "messageGUIDList" )
    public List<ChatBuddy> messageGUIDList;
}
