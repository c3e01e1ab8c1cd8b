/*
 * Carries the user profile as plain Java fields and packs it into 18 bytes in a fixed order: a
 * 4-byte minute stamp, one flags byte holding five booleans, two enum codes, then scaled and
 * unsigned numbers. write and read walk the same field sequence, so each wire offset follows from
 * the widths before it. Getters and setters do no checking. An out-of-range value fails only when
 * write encodes it, through Wire's IllegalArgumentException.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * The user profile and settings the armband's algorithms use (GEC_USER_INFO), stamped with the
 * minute it was written.
 * Payload (18 bytes): minutesSinceEpoch s32, flags u8 (bit 0 configured, 1 smoker,
 * 2 enableOffBodyEstimates, 3 enableEcgSensor, 4 enableAlwaysOn), gender u8, handedness u8,
 * massInKg u16 in 0.01 kg, heightInCm u8, birthDay (days since 1900-01-01) u16,
 * moderateThreshold u8 in 0.1 METs, vigorousThreshold u8 in 0.1 METs, dayWrap u16, sleepWrap u16
 * (minutes of the day).
 */
public class UserInfo extends Packet implements Timestamped {

    private int minutesSinceEpoch;
    private boolean configured;
    private boolean smoker;
    private boolean enableOffBodyEstimates;
    private boolean enableEcgSensor;
    private boolean enableAlwaysOn;
    /**
     * Gender and handedness start as UNKNOWN, so a fresh packet writes a real code; a null set
     * later goes out as 0xFF.
     */
    private Gender gender = Gender.UNKNOWN;
    private Handedness handedness = Handedness.UNKNOWN;
    /**
     * Kept as a double in kilograms; write rounds it to hundredths, so 72.346 is sent as 7235 and
     * reads back as 72.35.
     */
    private double massInKg;
    private int heightInCm;
    private int birthDay;
    /**
     * Thresholds are in METs and one wire step is 0.1, so 3.0 travels as 30 and 25.5 is the
     * largest value that fits.
     */
    private double moderateThreshold;
    private double vigorousThreshold;
    private int dayWrap;
    private int sleepWrap;

    public UserInfo() {
        super(PacketType.GEC_USER_INFO);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    public void setMinutesSinceEpoch(int minutesSinceEpoch) {
        this.minutesSinceEpoch = minutesSinceEpoch;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean isSmoker() {
        return smoker;
    }

    public void setSmoker(boolean smoker) {
        this.smoker = smoker;
    }

    public boolean isEnableOffBodyEstimates() {
        return enableOffBodyEstimates;
    }

    public void setEnableOffBodyEstimates(boolean enableOffBodyEstimates) {
        this.enableOffBodyEstimates = enableOffBodyEstimates;
    }

    public boolean isEnableEcgSensor() {
        return enableEcgSensor;
    }

    public void setEnableEcgSensor(boolean enableEcgSensor) {
        this.enableEcgSensor = enableEcgSensor;
    }

    public boolean isEnableAlwaysOn() {
        return enableAlwaysOn;
    }

    public void setEnableAlwaysOn(boolean enableAlwaysOn) {
        this.enableAlwaysOn = enableAlwaysOn;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Handedness getHandedness() {
        return handedness;
    }

    public void setHandedness(Handedness handedness) {
        this.handedness = handedness;
    }

    public double getMassInKg() {
        return massInKg;
    }

    public void setMassInKg(double massInKg) {
        this.massInKg = massInKg;
    }

    public int getHeightInCm() {
        return heightInCm;
    }

    public void setHeightInCm(int heightInCm) {
        this.heightInCm = heightInCm;
    }

    /**
     * @return the birthday in days since 1900-01-01.
     */
    public int getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    public double getModerateThreshold() {
        return moderateThreshold;
    }

    public void setModerateThreshold(double moderateThreshold) {
        this.moderateThreshold = moderateThreshold;
    }

    public double getVigorousThreshold() {
        return vigorousThreshold;
    }

    public void setVigorousThreshold(double vigorousThreshold) {
        this.vigorousThreshold = vigorousThreshold;
    }

    public int getDayWrap() {
        return dayWrap;
    }

    public void setDayWrap(int dayWrap) {
        this.dayWrap = dayWrap;
    }

    public int getSleepWrap() {
        return sleepWrap;
    }

    public void setSleepWrap(int sleepWrap) {
        this.sleepWrap = sleepWrap;
    }

    @Override
    void write(ByteBuffer out) {
        out.putInt(getMinutesSinceEpoch());
        // The argument order fixes the bit positions, configured at bit 0 through enableAlwaysOn
        // at bit 4, matching the indices read uses. Setting configured and the ECG flag gives
        // 0b01001 = 9.
        Wire.u8(out, Wire.bits(isConfigured(), isSmoker(), isEnableOffBodyEstimates(), isEnableEcgSensor(),
                isEnableAlwaysOn()));
        Wire.code(out, getGender());
        Wire.code(out, getHandedness());
        // Accepts 0 to 655.35 kg; 700 kg scales to 70000, is clamped to 65536 and throws.
        Wire.fixed16(out, getMassInKg(), 100);
        // Height must be 0..255 cm; 256 throws.
        Wire.u8(out, getHeightInCm());
        // The birthday must already be a day count within 0..65535; DeviceTimeUtil.getBirthday
        // converts a date into one.
        Wire.u16(out, getBirthDay());
        Wire.fixed8(out, getModerateThreshold(), 10);
        Wire.fixed8(out, getVigorousThreshold(), 10);
        // Each wrap is a minute of the day sent as u16, so 06:30 is 390.
        Wire.u16(out, getDayWrap());
        Wire.u16(out, getSleepWrap());
    }

    @Override
    void read(ByteBuffer in) {
        // Decodes in exactly write's order; an unknown enum code throws IllegalArgumentException
        // from Wire.code.
        minutesSinceEpoch = in.getInt();
        // Bits 5..7 of the flags byte are never read.
        int flags = Wire.u8(in);
        configured = Wire.bit(flags, 0);
        smoker = Wire.bit(flags, 1);
        enableOffBodyEstimates = Wire.bit(flags, 2);
        enableEcgSensor = Wire.bit(flags, 3);
        enableAlwaysOn = Wire.bit(flags, 4);
        gender = Wire.code(in, Gender.values());
        handedness = Wire.code(in, Handedness.values());
        massInKg = Wire.fixed16(in, 100);
        heightInCm = Wire.u8(in);
        birthDay = Wire.u16(in);
        moderateThreshold = Wire.fixed8(in, 10);
        vigorousThreshold = Wire.fixed8(in, 10);
        dayWrap = Wire.u16(in);
        sleepWrap = Wire.u16(in);
    }
}
