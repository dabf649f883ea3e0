/*
 * One chat as read from chat-info and chat-list replies.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatInfo {

    @SerializedName("chatID")
    public String chatId;

    @SerializedName("chatName")
    public String chatName;

    @SerializedName("ownerID")
    public String ownerId;

    /**
     * creationTime and userLimit are boxed, so a reply that omits them leaves null rather than 0.
     */
    @SerializedName("creationTime")
    public Long creationTime;

    @SerializedName("userLimit")
    public Integer userLimit;

    @SerializedName("userList")
    public List<ChatBuddy> users;
}
