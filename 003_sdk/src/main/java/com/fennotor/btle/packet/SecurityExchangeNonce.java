/*
 * Binds GEC_SECURITY_EXCH_NONCE to its own class. The nonce travels as SecurityPacket data without
 * conversion.
 */
package com.fennotor.btle.packet;

/**
 * Carries a session nonce: the phone sends its own, the armband answers with its nonce.
 * Data: the 16-byte nonce.
 */
public class SecurityExchangeNonce extends SecurityPacket {

    public SecurityExchangeNonce() {
        super(SecurityCommandType.GEC_SECURITY_EXCH_NONCE);
    }
}
