/*
 * Immutable bus event that hands subscribers the Armband that has become ready.
 */
package com.fennotor.mobile.sdk.bus;

import com.fennotor.mobile.sdk.Armband;

public class ArmbandReadyEvent {
    private final Armband armband;


    public ArmbandReadyEvent(Armband armband) {
        this.armband = armband;
    }

    public Armband getArmband() {
        return armband;
    }
}
