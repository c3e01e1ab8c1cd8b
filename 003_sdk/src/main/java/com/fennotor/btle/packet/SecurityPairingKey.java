/*
 * Adds no fields; its constructor only tags a SecurityPacket with GEC_SECURITY_SET_PK, and the
 * caller supplies the key bytes as payload.
 */
package com.fennotor.btle.packet;

/**
 * Submits the pairing key to an armband in registration mode; the armband echoes it once stored.
 * Data: the 16-byte pairing key.
 */
public class SecurityPairingKey extends SecurityPacket {

    public SecurityPairingKey() {
        super(SecurityCommandType.GEC_SECURITY_SET_PK);
    }
}
