/*
 * Event Gson builds for subType "chat_leave"; accept routes it to visit(ChatLeaveEvent).
 */
package com.sellerio.sdk.backend.websocket.payload;

public class ChatLeaveEvent extends ChatEvent {
    @Override
    public <TResult> TResult accept( EventVisitor<TResult> visitor ) {
        return visitor.visit( this );
    }
}
