/*
 * Exception whose message holds both the device time the code tried to set and the time the
 * armband reports, each formatted through DeviceTimeUtil.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.toolkit.DeviceTimeUtil;

/**
 * Indicates the Gecko device has an unrecoverable device time issue.
 */
public class UnrecoverableDeviceTimeException extends GeckoServiceException {

    public UnrecoverableDeviceTimeException(DeviceTime requestedDeviceTime, DeviceTime currentDeviceTime) {
        super("Unable to setup device time on Armband. Tried to set Device Time:" + DeviceTimeUtil.getDateTime(requestedDeviceTime)
                + " Armband Time:" + DeviceTimeUtil.getDateTime(currentDeviceTime));
    }
}
