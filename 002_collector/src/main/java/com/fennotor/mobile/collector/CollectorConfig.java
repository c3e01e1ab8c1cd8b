/*
 * Holds the serial number used as MQTT client ID and topic suffix.
 */
package com.fennotor.mobile.collector;

public class CollectorConfig {
	public int serialNumber;
}
