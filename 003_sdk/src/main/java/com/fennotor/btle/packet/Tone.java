/*
 * Enumerates tones by wire code: BEEP 0, ALERT 1, SUCCESS 2, USER 3.
 */
package com.fennotor.btle.packet;

/**
 * A tone the armband can play; USER plays the notes sent with it. On the wire each constant is
 * its ordinal, so the order below is part of the protocol.
 */
public enum Tone {
    BEEP,
    ALERT,
    SUCCESS,
    USER
}
