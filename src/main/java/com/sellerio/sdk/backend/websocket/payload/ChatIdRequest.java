/*
 * Body naming one chat, used by ApiClient.deleteChat. The chat ID passes through checkNotNull
 * before it is stored.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;

public class ChatIdRequest {

    @SerializedName("chatID")
    public final String chatId;

    public ChatIdRequest(String chatId) {
        this.chatId = Preconditions.checkNotNull(chatId);
    }
}
