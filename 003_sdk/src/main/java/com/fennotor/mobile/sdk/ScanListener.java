package com.fennotor.mobile.sdk;

import com.fennotor.mobile.sdk.task.ScanResult;

/**
 * Public interface to be implemented to obtain notification and results from a device
 * scan.
 */
public interface ScanListener {

    /**
     * Called when a device is encountered
     * @param jawboneDevice - device encountered in the scan
     */
    void discoveredDevice(JawboneDevice jawboneDevice);

    /**
     * Called at the completion of a scan
     * @param results - data representing the results of a scan. #see ScanResult
     */
    void deviceScanComplete(ScanResult results);
}
