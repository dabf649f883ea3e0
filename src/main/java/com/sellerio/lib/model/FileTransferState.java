package com.sellerio.lib.model;

import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.peer.HandshakeStep;

public class FileTransferState extends FileDataRequest {
    private HandshakeStep transferProgress;
    private boolean transferDone;

    public HandshakeStep getTransferProgress() {
        return transferProgress;
    }

    public boolean isTransferDone() {
        return transferDone;
    }

    /**
     * Unlike the one-way flags elsewhere, the done flag can be cleared again.
     */
    public void setTransferDone(boolean transferDone) {
        this.transferDone = transferDone;
    }

    public FileTransferState(Chat chat, HandshakeStep transferProgress) {
        super(chat);
        this.transferProgress = transferProgress;
    }

}
