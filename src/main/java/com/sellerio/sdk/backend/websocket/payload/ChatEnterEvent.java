/*
 * Event Gson builds for subType "chat_enter"; accept calls visitor.visit(ChatEnterEvent).
 */
package com.sellerio.sdk.backend.websocket.payload;

public class ChatEnterEvent extends ChatEvent {
    @Override
    public <TResult> TResult accept( EventVisitor<TResult> visitor ) {
        return visitor.visit( this );
    }
}
