/*
 * Gson target for the chat-users reply, read by ApiClient.parseChatBuddies.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatBuddiesResponse {

    @SerializedName("chatBuddies")
    public List<ChatBuddy> chatBuddies;
}
