/*
 * Binds GEC_SECURITY_AUTH to its own class. All encoding, including the command check on read,
 * comes from SecurityPacket.
 */
package com.fennotor.btle.packet;

/**
 * The authentication step: the phone's request carries a 15-byte challenge, the armband's
 * answer carries its 15-byte auth token, proof that it derived the same session key.
 */
public class SecurityAuthenticate extends SecurityPacket {

    public SecurityAuthenticate() {
        super(SecurityCommandType.GEC_SECURITY_AUTH);
    }
}
