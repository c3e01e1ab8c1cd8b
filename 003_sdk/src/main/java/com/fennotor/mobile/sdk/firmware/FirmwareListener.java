package com.fennotor.mobile.sdk.firmware;

import com.fennotor.mobile.sdk.model.FirmwareVersion;

public interface FirmwareListener {
    enum FirmwareInstallStatus {
        SUCCESS, FAIL, FIRMWARE_NOT_LOADED, CONNECTION_LOST
    }

    enum FirmwareLoadStatus {
        SUCCESS, NO_ARMBAND_CONNECTED, FORCED_CANCEL, INIT_REQUEST_FAILED
    }

    /**
     * Notify listeners of the progress of the firmware loading
     * @param percent - a value representing the percentage between 0 and 100 of the loading thus far.
     */
    void onProgressUpdate(int percent);

    /**
     * In FirmwareUpgradeService this ends the image transfer, whether it succeeded, was cancelled
     * or failed to start.
     */
    void onLoadComplete(FirmwareVersion firmwareVersion, FirmwareLoadStatus status);

    /**
     * In FirmwareUpgradeService this follows the device's PASS or FAIL.
     */
    void onInstallComplete(FirmwareVersion firmwareVersion, FirmwareInstallStatus status);
}
