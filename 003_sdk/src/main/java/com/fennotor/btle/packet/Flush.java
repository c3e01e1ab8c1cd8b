/*
 * Specialises DeviceManage by returning GEC_MANAGE_FLUSH from getCommand, whatever else the
 * instance holds.
 */
package com.fennotor.btle.packet;

/**
 * Asks the armband to write its buffered records to their partitions: a DeviceManage with the
 * GEC_MANAGE_FLUSH command. The armband answers with a DeviceManage.
 */
public class Flush extends DeviceManage {

    @Override
    public DeviceManageCommandType getCommand() {
        return DeviceManageCommandType.GEC_MANAGE_FLUSH;
    }
}
