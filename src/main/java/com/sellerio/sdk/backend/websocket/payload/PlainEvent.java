/*
 * Socket event with no fields of its own. accept calls the visitor's matching overload.
 */
package com.sellerio.sdk.backend.websocket.payload;

public class PlainEvent extends SocketEvent {

    @Override
    public <TResult> TResult accept(EventVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
