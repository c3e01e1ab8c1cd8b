package com.fennotor.mobile.sdk.bus;

import com.fennotor.mobile.sdk.GeckoDevice;

/**
 * Event used to signal that the app is requesting to pair with the given gecko device.
 */
public class PairRequest {

    /**
     * The device to pair with, set once at construction.
     */
    private final GeckoDevice geckoDevice;

    public PairRequest(GeckoDevice geckoDevice) {
        this.geckoDevice = geckoDevice;
    }

    public GeckoDevice getGeckoDevice() {
        return geckoDevice;
    }
}
