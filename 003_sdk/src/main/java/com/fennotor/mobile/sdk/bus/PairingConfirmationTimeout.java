package com.fennotor.mobile.sdk.bus;

import com.fennotor.mobile.sdk.GeckoDevice;

/**
 * Event to notify the app that the user did not physically confirm a connection during a pairing
 * attempt.
 */
public class PairingConfirmationTimeout {
    /**
     * The device whose pairing attempt went unconfirmed, set once at construction.
     */
    private final GeckoDevice geckoDevice;

    public PairingConfirmationTimeout(GeckoDevice geckoDevice) {
        this.geckoDevice = geckoDevice;
    }

    public GeckoDevice getGeckoDevice() {
        return geckoDevice;
    }
}
