/*
 * Double-dispatch target for SocketEvent: each event's accept calls the visit overload for its own
 * class, so an implementer returns one TResult per event kind.
 */
package com.sellerio.sdk.backend.websocket.payload;

public interface EventVisitor<TResult> {
    TResult visit( ChatEnterEvent event );
    TResult visit( ChatLeaveEvent event );
    TResult visit( ChatGuidRef event );
    TResult visit( SessionCreatedEvent event );
    TResult visit( EraseDeviceEvent event );

    TResult visit( EmptyEvent event );

    TResult visit( LockDeviceEvent event );

    TResult visit( UserStatus event );

    TResult visit( PlainEvent event );
}
