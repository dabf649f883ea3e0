package com.sellerio.lib.model;

import com.sellerio.lib.packet.Packet;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Wraps one Packet, passed through checkNotNull and fixed afterwards.
 */
public class KeyHolderRequest {
    private final Packet keyRequest;

    public KeyHolderRequest(Packet keyRequest) {
        this.keyRequest = Preconditions.checkNotNull(keyRequest);
    }

    public Packet getKeyRequest() {
        return keyRequest;
    }
}
