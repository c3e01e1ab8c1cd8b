/*
 * Lists the management commands; each is sent as its ordinal, so the declared order must stay
 * fixed.
 */
package com.fennotor.btle.packet;

/**
 * A device management command (DeviceManage). GEC_MANAGE_FLUSH writes buffered records to their
 * partitions. On the wire each constant is its ordinal, so the order below is part of the
 * protocol.
 */
public enum DeviceManageCommandType {
    GEC_MANAGE_STATUS,
    GEC_MANAGE_FLUSH,
    GEC_MANAGE_REBOOT
}
