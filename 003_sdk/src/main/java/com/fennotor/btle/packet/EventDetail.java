/*
 * Names the kinds of device event. The wire byte is the ordinal, so PIPEOPEN travels as 0 and
 * OFFBODY_BUTTON as 5, and a new kind can only go at the end.
 */
package com.fennotor.btle.packet;

/**
 * What a device event (GEC_DEVICE_EVENT) reports. The button-press family (OFFBODY, TIMESTAMP,
 * COUNT, OFFBODY_BUTTON) confirms a pairing; BUTTON_REG is the registration press; PIPEOPEN
 * carries a PipeOpenPayload. On the wire each constant is its ordinal, so the order below is
 * part of the protocol.
 */
public enum EventDetail {
    GEC_EVENT_INFO_PIPEOPEN,
    GEC_EVENT_INFO_BUTTON_REG,
    GEC_EVENT_INFO_OFFBODY,
    GEC_EVENT_INFO_TIMESTAMP,
    GEC_EVENT_INFO_COUNT,
    GEC_EVENT_INFO_OFFBODY_BUTTON
}
