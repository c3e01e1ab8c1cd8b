/*
 * The wire byte is the ordinal: Sensor 0, Aggregate 1, Algorithm 2 and Heartbeat 3.
 */
package com.fennotor.btle.packet;

/**
 * A storage partition of the armband. On the wire each constant is its ordinal, so the order
 * below is part of the protocol.
 */
public enum Partition {
    Sensor,
    Aggregate,
    Algorithm,
    Heartbeat
}
