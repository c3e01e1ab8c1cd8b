/*
 * Subscribes to device event packets on the pipe at construction and forwards each one, together
 * with the owning armband, to every registered listener. Listeners sit in a copy-on-write list, so
 * adding or removing one during a dispatch does not disturb the loop in progress.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceEvent;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class DeviceEventNotifier implements PacketListener {
	
	private static final Logger LOG = Logger.getInstance(DeviceEventNotifier.class);

	private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<DeviceEventListener>();
	private final BMLEArmband armband;
	private final DevicePipe geckoService;
	/**
	 * Lets onReceive drop packets without touching the list while no listener is registered.
	 * Removal recomputes it from the list.
	 */
	private boolean listenersExist = false;

	public DeviceEventNotifier(BMLEArmband armband, DevicePipe geckoService) {
		this.armband = armband;
		this.geckoService = geckoService;
		geckoService.subscribe(this, PacketType.GEC_DEVICE_EVENT);
	}

	void addDeviceEventListener(DeviceEventListener listener) {
		listeners.add(listener);
		listenersExist = true;
	}

	void removeDeviceEventListener(DeviceEventListener listener) {
		listeners.remove(listener);
		listenersExist = !listeners.isEmpty();
	}

	@Override
	public void onReceive(Packet packet) {
		if (listenersExist) {
			// The cast relies on the subscription covering only GEC_DEVICE_EVENT.
			DeviceEvent devEvent = (DeviceEvent) packet;
			for (DeviceEventListener listener : listeners) {
				listener.onDeviceEvent(armband, devEvent);
			}
		}
	}

}
