/*
 * Collects, through setters only, everything one backup sends to the collector; Gson reads the
 * private fields directly, so there are no getters. Object fields left unset stay null and are
 * omitted from the JSON. The two frame lists start empty and stay non-null, so they always appear,
 * as arrays of hex strings. Setters that take mutable values copy them, so later changes by the
 * caller do not reach the backup.
 */
package com.fennotor.btle.toolkit.file;

import com.fennotor.btle.packet.DeviceCalibration;
import com.fennotor.btle.packet.DeviceFileConfig;
import com.fennotor.btle.packet.DeviceInfo;
import com.fennotor.btle.packet.DeviceManage;
import com.fennotor.btle.packet.DeviceRecord;
import com.fennotor.btle.packet.DeviceStatus;
import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.packet.UserIdentifier;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.btle.packet.UserTargets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A backup of an armband for the collector: who wrote it, the armband's state and configuration
 * packets, and the records read from its aggregate and derived partitions (each record's frame).
 * GeckoDataFileJsonSerializer turns it into JSON; the field names are its keys.
 */
public class GeckoDataFile {

    /**
     * Primitive fields are always written, as 0 when never set.
     */
    private int protocolMajor;
    private int protocolMinor;
    private String clientVersion;
    private String clientName;
    /**
     * Written with the serializer's date pattern, so the text carries a numeric offset.
     */
    private Date clientTime;

    private DeviceStatus deviceStatus;
    private DeviceInfo deviceInfo;
    private DeviceTime deviceTime;
    private DeviceManage deviceManage;
    private DeviceFileConfig deviceFileConfig;
    private DeviceRecord deviceRecord;
    private DeviceCalibration deviceCalibration;
    private UserIdentifier userIdentifier;
    private UserInfo userInfo;
    private UserTargets userTargets;

    /**
     * Starts empty so a backup without records still writes an empty array rather than omitting
     * the key.
     */
    private List<byte[]> aggregatePartitionPackets = new ArrayList<byte[]>();
    private List<byte[]> derivedPartitionPackets = new ArrayList<byte[]>();

    public void setProtocolMajor(int protocolMajor) {
        this.protocolMajor = protocolMajor;
    }

    public void setProtocolMinor(int protocolMinor) {
        this.protocolMinor = protocolMinor;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientTime(Date clientTime) {
        // Copies the Date, which is mutable, so the caller cannot change the backup's time after
        // setting it; null clears the field.
        this.clientTime = clientTime == null ? null : new Date(clientTime.getTime());
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDeviceTime(DeviceTime deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setDeviceManage(DeviceManage deviceManage) {
        this.deviceManage = deviceManage;
    }

    public void setDeviceFileConfig(DeviceFileConfig deviceFileConfig) {
        this.deviceFileConfig = deviceFileConfig;
    }

    public void setDeviceRecord(DeviceRecord deviceRecord) {
        this.deviceRecord = deviceRecord;
    }

    public void setDeviceCalibration(DeviceCalibration deviceCalibration) {
        this.deviceCalibration = deviceCalibration;
    }

    public void setUserIdentifier(UserIdentifier userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserTargets(UserTargets userTargets) {
        this.userTargets = userTargets;
    }

    /**
     * @param packets the frames of the records read from the aggregate partition
     */
    public void setAggregatePartionPacketsAsBytes(List<byte[]> packets) {
        // A null list becomes an empty one, keeping the field non-null. A non-null list is copied
        // shallowly, so the byte arrays themselves are still shared with the caller.
        this.aggregatePartitionPackets = packets == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(packets);
    }

    /**
     * @param packets the frames of the records read from the derived partition
     */
    public void setDerivedPartitionPacketsAsBytes(List<byte[]> packets) {
        // Same rule as the aggregate setter: null gives an empty list, otherwise a shallow copy.
        this.derivedPartitionPackets = packets == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(packets);
    }
}
