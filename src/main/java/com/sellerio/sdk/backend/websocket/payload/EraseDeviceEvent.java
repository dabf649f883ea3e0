/*
 * Event Gson builds for subType "erase_device"; it carries only the inherited messageID.
 */
package com.sellerio.sdk.backend.websocket.payload;

public class EraseDeviceEvent extends SocketEvent {
    @Override
    public <TResult> TResult accept( EventVisitor<TResult> visitor ) {
        return visitor.visit( this );
    }
}
