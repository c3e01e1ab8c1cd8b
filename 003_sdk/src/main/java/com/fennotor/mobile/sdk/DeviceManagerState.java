/*
 * The three states a device manager can be in: idle, scanning, or connecting.
 */
package com.fennotor.mobile.sdk;

public enum DeviceManagerState {
	
	IDLE, SCANNING, CONNECTING;

}
