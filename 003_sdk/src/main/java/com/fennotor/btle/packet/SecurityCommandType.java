/*
 * The first payload byte is the ordinal, from GEC_SECURITY_SET_PK as 0 through
 * GEC_SECURITY_PIPEOPEN as 3.
 */
package com.fennotor.btle.packet;

/**
 * The command of a GEC_SECURITY packet, its first payload byte. On the wire each constant is
 * its ordinal, so the order below is part of the protocol.
 */
public enum SecurityCommandType {
    GEC_SECURITY_SET_PK,
    GEC_SECURITY_EXCH_NONCE,
    GEC_SECURITY_AUTH,
    GEC_SECURITY_PIPEOPEN
}
