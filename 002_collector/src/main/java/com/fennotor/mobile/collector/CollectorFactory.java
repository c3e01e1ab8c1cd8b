/*
 * Keeps one shared CollectorClient. getInstance(config) must run first to build the MQTT-backed
 * client, after which getInstance() returns that same client. shutdown() closes and clears it, so
 * a later getInstance(config) builds a new one.
 */
package com.fennotor.mobile.collector;

import com.fennotor.mobile.collector.impl.CollectorClientException;
import com.fennotor.mobile.collector.impl.CollectorClientMqtt;

public class CollectorFactory {
	private static CollectorClient collectorClient;

	private CollectorFactory() {
	}

	public static CollectorClient getInstance() {
		if (collectorClient == null) {
			throw new CollectorClientException("Collector Client has to be initialized with a getInstance(CollectorConfig config) before you can call getInstance() ");
		}
		return collectorClient;
	}

	public static CollectorClient getInstance(CollectorConfig config) {
		// Once a client exists, the config passed here is ignored.
		if (collectorClient == null) {
			collectorClient = new CollectorClientMqtt(config);
		}
		return collectorClient;
	}

	public static void shutdown() {
		if (collectorClient != null) {
			collectorClient.shutdown();
			collectorClient = null;
		}
	}

}
