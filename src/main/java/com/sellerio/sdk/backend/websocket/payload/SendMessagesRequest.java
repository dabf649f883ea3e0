/*
 * Body for sending a block of messages to one chat, with a client hash, a timestamp and an
 * optional previous message ID.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;

public class SendMessagesRequest {

    @SerializedName("messageBlock")
    public final Collection<MemberMessageText> messageBlock;

    @SerializedName("chatID")
    public final String chatId;

    @SerializedName("clientHash")
    public final String clientHash;

    @SerializedName("timestamp")
    public final String timestamp;

    @SerializedName("oldMessageID")
    public final String oldMessageId;

    /**
     * The messages, chat ID and client hash pass through checkNotNull. The timestamp is stored as
     * its decimal string, so 1500L becomes "1500". A null oldMessageId is left out by Gson.
     */
    public SendMessagesRequest(Collection<MemberMessageText> messages, String chatId, String clientHash, long timestamp, String oldMessageId) {
        messageBlock = Preconditions.checkNotNull(messages);
        this.chatId = Preconditions.checkNotNull(chatId);
        this.clientHash = Preconditions.checkNotNull(clientHash);
        this.timestamp = Long.toString(timestamp);
        this.oldMessageId = oldMessageId;
    }
}
