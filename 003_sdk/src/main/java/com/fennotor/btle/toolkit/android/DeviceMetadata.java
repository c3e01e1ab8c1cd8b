/*
 * Plain holder whose public fields carry the armband's time, identity, status and calibration
 * values to the collector. Each field name becomes a JSON key when GeckoDataFileJsonSerializer
 * writes the enclosing CollectorMetaData.
 */
package com.fennotor.btle.toolkit.android;

/**
 * The device part of CollectorMetaData: the armband's DeviceTime, DeviceInfo, DeviceStatus and
 * DeviceCalibration in the collector's field names.
 */
public class DeviceMetadata {

    // DeviceTime
    public int time_seconds;
    public int time_minutes;
    public int timezone_offset;
    public int next_timezone_offset;
    public int next_timezone_change;

    // DeviceInfo
    public long capabilities;
    public int product_code;
    public int comm_protocol_minor;
    /**
     * capabilities and serial_number are long, unlike the other integer fields, so values beyond
     * the int range fit.
     */
    public long serial_number;
    public int comm_protocol_major;
    public int board_series;
    public int firmware_version_hi;
    public int firmware_version_mid;
    public int firmware_version_lo;

    // DeviceStatus
    public boolean configured;
    public boolean charging;
    public boolean on_body;
    public int memory_status;
    public boolean cradle_power;
    public int battery_status;

    // DeviceCalibration
    public int accel_fw_zero;
    public int gsr_short;
    /** 1 when the armband's calibration is invalid. */
    public int invalid;
    public int accel_tr_zero;
    public int accel_lo_zero;
    public int accel_fw_1g;
    public int accel_tr_1g;
    public int accel_lo_1g;
}
