/*
 * The wire byte is the ordinal: GEC_MIN_INVALID is 0 and GEC_MIN_ISVALID is 1.
 */
package com.fennotor.btle.packet;

/**
 * Whether the armband computed valid data for a minute. On the wire each constant is its
 * ordinal, so the order below is part of the protocol.
 */
public enum MinuteStatus {
    GEC_MIN_INVALID,
    GEC_MIN_ISVALID
}
