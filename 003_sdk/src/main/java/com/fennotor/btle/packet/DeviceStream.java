/*
 * Holds the armband's live-stream selection as seven booleans packed into one flags byte. A caller
 * sets the wanted streams through the setters, and write() turns them into the mask. A reply from
 * the armband is unpacked by read() into the same fields. Each bit lines up with one of the
 * GEC_SENSORS_* types, which PacketType maps to codes 0x30 to 0x36 and reads into HighRate
 * packets.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Which sensor streams (GEC_SENSORS_* HighRate packets) the armband sends live (GEC_DEVICE_STREAM).
 * Payload (1 byte): flags u8, bit 0 raw, 1 cal, 2 accel, 3 gsrtemp, 4 ecg_raw, 5 ecg_cal, 6 accel_ecg.
 */
public class DeviceStream extends Packet {

    /**
     * Each field mirrors one bit of the flags byte. All of them start false, so a fresh instance
     * encodes to a mask of 0x00 and asks for no streams.
     */
    private boolean streamSensorsRawEnabled;
    private boolean streamSensorsCalibratedEnabled;
    private boolean streamSensorsAccelerometerEnabled;
    private boolean streamSensorsGSRTemperatureEnabled;
    private boolean streamSensorsECGRawEnabled;
    private boolean streamSensorsECGCalibratedEnabled;
    private boolean streamSensorsAccelerometerECGEnabled;

    public DeviceStream() {
        super(PacketType.GEC_DEVICE_STREAM);
    }

    public boolean isStreamSensorsRawEnabled() {
        return streamSensorsRawEnabled;
    }

    public void setStreamSensorsRawEnabled(boolean enabled) {
        streamSensorsRawEnabled = enabled;
    }

    public boolean isStreamSensorsCalibratedEnabled() {
        return streamSensorsCalibratedEnabled;
    }

    public void setStreamSensorsCalibratedEnabled(boolean enabled) {
        streamSensorsCalibratedEnabled = enabled;
    }

    public boolean isStreamSensorsAccelerometerEnabled() {
        return streamSensorsAccelerometerEnabled;
    }

    public void setStreamSensorsAccelerometerEnabled(boolean enabled) {
        streamSensorsAccelerometerEnabled = enabled;
    }

    public boolean isStreamSensorsGSRTemperatureEnabled() {
        return streamSensorsGSRTemperatureEnabled;
    }

    public void setStreamSensorsGSRTemperatureEnabled(boolean enabled) {
        streamSensorsGSRTemperatureEnabled = enabled;
    }

    public boolean isStreamSensorsECGRawEnabled() {
        return streamSensorsECGRawEnabled;
    }

    public void setStreamSensorsECGRawEnabled(boolean enabled) {
        streamSensorsECGRawEnabled = enabled;
    }

    public boolean isStreamSensorsECGCalibratedEnabled() {
        return streamSensorsECGCalibratedEnabled;
    }

    public void setStreamSensorsECGCalibratedEnabled(boolean enabled) {
        streamSensorsECGCalibratedEnabled = enabled;
    }

    public boolean isStreamSensorsAccelerometerECGEnabled() {
        return streamSensorsAccelerometerECGEnabled;
    }

    public void setStreamSensorsAccelerometerECGEnabled(boolean enabled) {
        streamSensorsAccelerometerECGEnabled = enabled;
    }

    @Override
    void write(ByteBuffer out) {
        // The getters are passed in bit order, raw first as bit 0 and accel-ECG last as bit 6,
        // matching read(). Reordering them would switch on a different stream than the setter
        // named. For example, raw and accelerometer enabled give bits 0 and 2, a mask of 0x05.
        Wire.u8(out, Wire.bits(isStreamSensorsRawEnabled(),
                isStreamSensorsCalibratedEnabled(),
                isStreamSensorsAccelerometerEnabled(),
                isStreamSensorsGSRTemperatureEnabled(),
                isStreamSensorsECGRawEnabled(),
                isStreamSensorsECGCalibratedEnabled(),
                isStreamSensorsAccelerometerECGEnabled()));
    }

    @Override
    void read(ByteBuffer in) {
        // Bit 7 of the mask has no field here, so it is not kept after read().
        int flags = Wire.u8(in);
        streamSensorsRawEnabled = Wire.bit(flags, 0);
        streamSensorsCalibratedEnabled = Wire.bit(flags, 1);
        streamSensorsAccelerometerEnabled = Wire.bit(flags, 2);
        streamSensorsGSRTemperatureEnabled = Wire.bit(flags, 3);
        streamSensorsECGRawEnabled = Wire.bit(flags, 4);
        streamSensorsECGCalibratedEnabled = Wire.bit(flags, 5);
        streamSensorsAccelerometerECGEnabled = Wire.bit(flags, 6);
    }
}
