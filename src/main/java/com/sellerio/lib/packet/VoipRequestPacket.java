/*
 * Holds raw call key bytes. The serializer fills encryptedData with a fresh random key and sends
 * that key encrypted, and decrypt fills it with the decrypted bytes on receipt.
 */
package com.sellerio.lib.packet;

public class VoipRequestPacket extends Packet {
    private byte[] encryptedData;

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    @Override
    public <TResult> TResult accept(PacketVisitor<TResult> visitor) {
        return visitor.visitVoipRequest(this);
    }
}
