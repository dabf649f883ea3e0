/*
 * Body for ApiClient.updateChatName, copying only the name from a ChatCustomizations. A null name
 * leaves chatName out of the JSON.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.backend.ChatCustomizations;

public class ChatNameUpdate {

    @SerializedName("chatName")
    public final String chatName;

    public ChatNameUpdate(ChatCustomizations customizations) {
        this.chatName = customizations.getName();
    }
}
