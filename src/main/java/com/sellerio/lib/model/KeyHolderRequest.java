/*
 * Holds one Packet that passes through checkNotNull and is fixed; getPacket returns that same
 * reference.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.packet.Packet;
import com.sellerio.sdk.utils.Preconditions;

public class KeyHolderRequest {
    private final Packet packet;

    public KeyHolderRequest(Packet packet) {
        this.packet = Preconditions.checkNotNull(packet);
    }

    public Packet getPacket() {
        return packet;
    }
}
