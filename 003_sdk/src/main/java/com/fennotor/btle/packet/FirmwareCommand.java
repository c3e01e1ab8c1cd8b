/*
 * Lists the firmware transfer commands. STATUS is ordinal 0 and is also the command a new
 * FirmwareUpgrade starts with.
 */
package com.fennotor.btle.packet;

/**
 * A firmware transfer command (FirmwareUpgrade). CHUNK_ACK is a chunk the armband acknowledges;
 * the armband's notifications echo the command they answer. On the wire each constant is its
 * ordinal, so the order below is part of the protocol.
 */
public enum FirmwareCommand {
    STATUS,
    INIT,
    CHUNK,
    CHUNK_ACK,
    TRANSFER_COMPLETE,
    UPGRADE
}
