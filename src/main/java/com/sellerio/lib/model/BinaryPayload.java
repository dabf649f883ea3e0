/*
 * Carries an id, a payload byte array and a signature byte array, all fixed once built; the id
 * goes through checkNotEmpty and both arrays through checkNotNull.
 */
package com.sellerio.lib.model;

import com.sellerio.sdk.utils.Preconditions;

public class BinaryPayload {
    private final String id;
    private final byte[] payload;
    private final byte[] signature;

    public BinaryPayload(String id, byte[] payload, byte[] signature) {
        this.id = Preconditions.checkNotEmpty(id);
        this.payload = Preconditions.checkNotNull(payload);
        this.signature = Preconditions.checkNotNull(signature);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored array reference rather than a copy, so a caller who writes into it
     * changes what this object holds.
     */
    public byte[] getPayload() {
        return payload;
    }

    public byte[] getSignature() {
        return signature;
    }
}
