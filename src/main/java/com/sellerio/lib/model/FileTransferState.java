/*
 * Extends FileDataRequest with a HandshakeStep and a handled flag. The flag starts false and
 * callers set or clear it through setHandled.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.peer.HandshakeStep;

public class FileTransferState extends FileDataRequest {
    private HandshakeStep handshakeStep;
    private boolean handled;

    public HandshakeStep getHandshakeStep() {
        return handshakeStep;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Unlike the one-way flags elsewhere, the handled flag can be cleared again.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    /**
     * Only the chat is checked, by super; handshakeStep is stored as given and may be null, so
     * callers of getHandshakeStep must handle that.
     */
    public FileTransferState(Chat chat, HandshakeStep handshakeStep) {
        super(chat);
        this.handshakeStep = handshakeStep;
    }

}
