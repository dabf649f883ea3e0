/*
 * Gson model of one chat message, where JSON keys map to differently named fields, such as
 * messageID to messageId and messageText to text. getId returns messageId for Identifiable, and a
 * missing serverTime leaves 0.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class ChatMessage implements Identifiable {
    @SerializedName( value = "messageID" )
    public String messageId;

    @SerializedName( value = "chatID" )
    public String chatId;

    @SerializedName( value = "sender" )
    public String sender;

    @SerializedName( value = "messageText" )
    public String text;

    @SerializedName( value = "serverTime" )
    public long serverTime;

    @Override
    public String getId() {
        return messageId;
    }
}
