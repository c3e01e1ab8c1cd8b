/*
 * Keeps one JawboneDevice per Bluetooth peripheral seen during scans, created according to the
 * advertised name, and refreshes that device's scan state on later sightings. updateCache returns
 * a device only when it is new or its scan state changed, so callers can treat null as nothing new
 * to report. Lookup by serial number walks the cached devices.
 */
package com.fennotor.mobile.sdk;

import android.bluetooth.BluetoothDevice;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.LEService;

import java.util.HashMap;
import java.util.Map;

public class DeviceCache {

	private static final Logger LOG = Logger.getInstance(DeviceCache.class);

    private final LEService mLeService;
	private final Map<BluetoothDevice, JawboneDevice> cache = new HashMap<BluetoothDevice, JawboneDevice>();

	public DeviceCache(LEService leService) {
		mLeService = leService;
	}

	/**
	 * After clearing, the next sighting of each peripheral builds a fresh device object.
	 */
	void clearCache() {
		cache.clear();
	}

	JawboneDevice updateCache(BluetoothDevice peripheral, byte scanRecord[], int rssi) {
		if (cache.containsKey(peripheral)) {
			JawboneDevice device = cache.get(peripheral);
			if (device.updateScanState(scanRecord, rssi)) {
				LOG.d("Scan state changed for device: " + device);
				return device;
			}
			return null; // Nothing in the device changed, so return null.
		}
		
		LOG.d("Creating a new GeckoDevice for peripheral " + peripheral);
        System.out.println(String.format("#################### Name = %s, %d", peripheral.getName(), scanRecord.length));
		JawboneDevice device = null;

        // Only the names "LeMond" and "Core Armband" produce a device. Any other name returns null
        // and is not cached, so every later sighting repeats this check and again returns null.
        if ("LeMond".equals(peripheral.getName())) {
            device = new LeMondDevice(mLeService, peripheral, scanRecord, rssi);
        } else if ("Core Armband".equals(peripheral.getName())) {
            device = new GeckoDevice(mLeService, peripheral, scanRecord, rssi);
        }
        
        if (device != null) {
            cache.put(peripheral, device);
        }

		return device;
	}

	JawboneDevice getGeckoDevice(BluetoothDevice peripheral) {
		return cache.get(peripheral);
	}

	/**
	 * Linear scan that returns the first device with an equal serial number, or null if none
	 * matches.
	 */
	public JawboneDevice getGeckoDevice(String serialNumber) {
		for (JawboneDevice device : cache.values()) {
			if (device.getSerialNumber().equals(serialNumber)) {
				return device;
			}
		}
		
		return null;
	}
}
