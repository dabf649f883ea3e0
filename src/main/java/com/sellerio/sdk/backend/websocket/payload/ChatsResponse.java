/*
 * Gson target for the chat list that ApiClient.parseChats reads.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatsResponse {

    @SerializedName("chats")
    public List<ChatInfo> chats;
}
