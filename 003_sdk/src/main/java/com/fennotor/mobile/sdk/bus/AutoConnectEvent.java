package com.fennotor.mobile.sdk.bus;

import com.fennotor.mobile.sdk.JawboneDevice;

/**
 * Auto-connect event is sent to communicate the toggling of an auto-connect option.
 * It's used to notify other services that they should connect to a device of interest.
 */
public class AutoConnectEvent {

    private JawboneDevice device;
    /**
     * A false value signals that auto-connect was turned off for this device.
     */
    private boolean autoConnectEnabled;

    /**
     * There are no setters, so an event's values stay as built here.
     */
    public AutoConnectEvent(JawboneDevice device, boolean autoConnectEnabled) {
        this.device = device;
        this.autoConnectEnabled = autoConnectEnabled;
    }

    public JawboneDevice getDevice() {
        return device;
    }

    public boolean getAutoConnectEnabled() {
        return autoConnectEnabled;
    }
}
