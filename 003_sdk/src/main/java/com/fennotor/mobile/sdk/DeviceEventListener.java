/*
 * Callback for device event packets, given the armband that sent them.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.DeviceEvent;

public interface DeviceEventListener {

	void onDeviceEvent(Armband armband, DeviceEvent event);

}
