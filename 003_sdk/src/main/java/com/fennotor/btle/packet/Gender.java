/*
 * The wire byte is the ordinal: UNKNOWN 0, MALE 1 and FEMALE 2.
 */
package com.fennotor.btle.packet;

/**
 * The user's gender as stored on the armband. On the wire each constant is its ordinal, so the
 * order below is part of the protocol.
 */
public enum Gender {
    UNKNOWN,
    MALE,
    FEMALE
}
