package com.sellerio.lib.packet.codec;

import com.sellerio.lib.packet.EncryptedPacket;

/**
 * Encrypted voip request; its data is decrypted as raw bytes instead of a packet.
 */
public class SessionEncryptedPacket extends EncryptedPacket { }
