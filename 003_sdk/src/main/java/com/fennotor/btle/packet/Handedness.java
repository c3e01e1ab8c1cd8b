/*
 * The wire byte is the ordinal: UNKNOWN 0, LEFT 1 and RIGHT 2.
 */
package com.fennotor.btle.packet;

/**
 * The user's handedness as stored on the armband. On the wire each constant is its ordinal, so
 * the order below is part of the protocol.
 */
public enum Handedness {
    UNKNOWN,
    LEFT,
    RIGHT
}
