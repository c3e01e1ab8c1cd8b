/*
 * Immutable holder for the device mode reported by a pipe-open event. The constructor is
 * package-private, so only code in this package creates one, and toString prints the mode for
 * logs.
 */
package com.fennotor.btle.packet;

/**
 * The data of a GEC_EVENT_INFO_PIPEOPEN device event: the mode the armband runs in.
 */
public class PipeOpenPayload {

    /** The firmware the armband is running: the application or the bootloader (recovery). */
    public enum DeviceMode {
        GEC_PIPE_OPEN_MODE_APPLICATION,
        GEC_PIPE_OPEN_MODE_BOOTLOADER
    }

    private final DeviceMode deviceMode;

    PipeOpenPayload(DeviceMode deviceMode) {
        this.deviceMode = deviceMode;
    }

    public DeviceMode getDeviceMode() {
        return deviceMode;
    }

    @Override
    public String toString() {
        return "PipeOpenPayload{" + deviceMode + "}";
    }
}
