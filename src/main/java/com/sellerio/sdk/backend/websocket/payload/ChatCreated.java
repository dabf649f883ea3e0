/*
 * Gson target for the create-chat reply: the new chat ID, its creation time and the users added.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatCreated {

    @SerializedName("chatID")
    public String chatId;

    @SerializedName("creationTime")
    public Long creationTime;

    @SerializedName("addedUsers")
    public List<ChatBuddy> addedUsers;
}
