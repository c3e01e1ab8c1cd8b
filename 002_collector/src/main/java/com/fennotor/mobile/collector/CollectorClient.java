/*
 * Contract for publishing Base64 text of two data kinds and releasing the connection; each upload
 * reports success with true.
 */
package com.fennotor.mobile.collector;

public interface CollectorClient {

	/**
	 * @param data --> Base64 encoded (String) derived data
	 * @return true once the data has been published
	 */
	boolean uploadDerivedData(String data);

	/**
	 * @param data --> Base64 encoded (String) feature data
	 * @return true once the data has been published
	 */
	boolean uploadFeatureData(String data);

	void shutdown();
}
