/*
 * Lists the armband's activity classes; since each is sent as its ordinal, new constants belong at
 * the end and existing ones must not move.
 */
package com.fennotor.btle.packet;

/**
 * The activity the armband classified a minute as. On the wire each constant is its ordinal, so
 * the order below is part of the protocol.
 */
public enum ActivityType {
    ACT_UNKNOWN,
    ACT_SEDENTARY,
    ACT_ACTIVE,
    ACT_LYING_DOWN,
    ACT_SLEEPING,
    ACT_SLEEP_STAGE_0,
    ACT_SLEEP_STAGE_1,
    ACT_SLEEP_STAGE_2,
    ACT_SLEEP_STAGE_3,
    ACT_SLEEP_STAGE_4,
    ACT_SLEEP_STAGE_5
}
