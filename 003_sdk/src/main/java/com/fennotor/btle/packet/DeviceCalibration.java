/*
 * Carries the factory calibration the armband reports: a zero offset and a gain per accelerometer
 * axis, a GSR value and a validity flag. All fields are decoded and encoded one by one in the same
 * fixed order.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Factory calibration of the armband sensors (GEC_DEVICE_CALIBRATION, read only).
 * Payload (15 bytes): accFwZero s16, accTrZero s16, accLoZero s16, accFwGain s16, accTrGain s16,
 * accLoGain s16, gsrShort u16, valid u8 (0/1). Acc = accelerometer forward/transverse/longitudinal.
 */
public class DeviceCalibration extends Packet {

    private int accFwZero;
    private int accTrZero;
    private int accLoZero;
    private int accFwGain;
    private int accTrGain;
    private int accLoGain;
    private int gsrShort;
    private boolean valid;

    public DeviceCalibration() {
        super(PacketType.GEC_DEVICE_CALIBRATION);
    }

    public int getAccFwZero() {
        return accFwZero;
    }

    public int getAccTrZero() {
        return accTrZero;
    }

    public int getAccLoZero() {
        return accLoZero;
    }

    public int getAccFwGain() {
        return accFwGain;
    }

    public int getAccTrGain() {
        return accTrGain;
    }

    public int getAccLoGain() {
        return accLoGain;
    }

    public int getGsrShort() {
        return gsrShort;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.s16(out, getAccFwZero());
        Wire.s16(out, getAccTrZero());
        Wire.s16(out, getAccLoZero());
        Wire.s16(out, getAccFwGain());
        Wire.s16(out, getAccTrGain());
        Wire.s16(out, getAccLoGain());
        Wire.u16(out, getGsrShort());
        Wire.u8(out, isValid() ? 1 : 0);
    }

    @Override
    void read(ByteBuffer in) {
        // getShort sign-extends, so the signed offsets and gains come back negative where needed;
        // for example, bytes FF FE read as -2.
        accFwZero = in.getShort();
        accTrZero = in.getShort();
        accLoZero = in.getShort();
        accFwGain = in.getShort();
        accTrGain = in.getShort();
        accLoGain = in.getShort();
        // The GSR value is unsigned, so FF FE reads as 65534 here.
        gsrShort = Wire.u16(in);
        // Any nonzero byte counts as valid, while write always sends 1 or 0.
        valid = Wire.u8(in) != 0;
    }
}
