/*
 * Socket event naming a chat and a GUID. accept calls the visitor's overload for this type, so
 * visitors need no casts.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class ChatGuidRef extends SocketEvent {

    @SerializedName("chatID")
    public String chatId;

    @SerializedName("GUID")
    public String guid;

    @Override
    public <TResult> TResult accept(EventVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
