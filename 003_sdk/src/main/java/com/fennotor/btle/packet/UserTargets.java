/*
 * Packs six daily goals into 14 bytes: five unsigned 16-bit counts followed by a 4-byte steps
 * goal, in the order write and read both follow. Setters store any int. Range checks happen only
 * in write, where Wire throws IllegalArgumentException for a value that does not fit.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * The user's daily goals (GEC_USER_TARGETS).
 * Payload (14 bytes): activityMinutesTarget u16, vigorousActivityMinutesTarget u16,
 * caloriesTarget u16, metMinutesTarget u16, sleepMinutesTarget u16, stepsTarget u32.
 */
public class UserTargets extends Packet {

    /**
     * Every goal is a whole count of its unit: minutes, calories, MET-minutes or steps.
     */
    private int activityMinutesTarget;
    private int vigorousActivityMinutesTarget;
    private int caloriesTarget;
    private int metMinutesTarget;
    private int sleepMinutesTarget;
    private int stepsTarget;

    public UserTargets() {
        super(PacketType.GEC_USER_TARGETS);
    }

    public int getActivityMinutesTarget() {
        return activityMinutesTarget;
    }

    public void setActivityMinutesTarget(int activityMinutesTarget) {
        this.activityMinutesTarget = activityMinutesTarget;
    }

    public int getVigorousActivityMinutesTarget() {
        return vigorousActivityMinutesTarget;
    }

    public void setVigorousActivityMinutesTarget(int vigorousActivityMinutesTarget) {
        this.vigorousActivityMinutesTarget = vigorousActivityMinutesTarget;
    }

    public int getCaloriesTarget() {
        return caloriesTarget;
    }

    public void setCaloriesTarget(int caloriesTarget) {
        this.caloriesTarget = caloriesTarget;
    }

    public int getMetMinutesTarget() {
        return metMinutesTarget;
    }

    public void setMetMinutesTarget(int metMinutesTarget) {
        this.metMinutesTarget = metMinutesTarget;
    }

    public int getSleepMinutesTarget() {
        return sleepMinutesTarget;
    }

    public void setSleepMinutesTarget(int sleepMinutesTarget) {
        this.sleepMinutesTarget = sleepMinutesTarget;
    }

    public int getStepsTarget() {
        return stepsTarget;
    }

    public void setStepsTarget(int stepsTarget) {
        this.stepsTarget = stepsTarget;
    }

    @Override
    void write(ByteBuffer out) {
        // Each minute, calorie and MET-minute goal must fit in 0..65535; a caloriesTarget of 70000
        // throws.
        Wire.u16(out, getActivityMinutesTarget());
        Wire.u16(out, getVigorousActivityMinutesTarget());
        Wire.u16(out, getCaloriesTarget());
        Wire.u16(out, getMetMinutesTarget());
        Wire.u16(out, getSleepMinutesTarget());
        // The int is widened to long for u32, so a negative steps goal throws and the largest one
        // accepted is Integer.MAX_VALUE.
        Wire.u32(out, getStepsTarget());
    }

    @Override
    void read(ByteBuffer in) {
        // Reading follows write's order. Swapping two u16 goals in only one of the methods would
        // quietly exchange their values between sender and receiver.
        activityMinutesTarget = Wire.u16(in);
        vigorousActivityMinutesTarget = Wire.u16(in);
        caloriesTarget = Wire.u16(in);
        metMinutesTarget = Wire.u16(in);
        sleepMinutesTarget = Wire.u16(in);
        stepsTarget = in.getInt();
    }
}
