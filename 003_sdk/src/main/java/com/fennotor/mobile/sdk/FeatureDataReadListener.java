package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.Packet;

import java.util.List;

/**
 * Receives the packets of a feature data read in chunks, until the read ends or is cancelled.
 */
public interface FeatureDataReadListener {
	/**
	 * Reports packets found for a given feature when a chunk finishes. This may
	 * happen several times for any given run.
	 * 
	 * @param foundPackets
	 */
	public void readPackets(List<Packet> foundPackets);

	/**
	 * Reports a cancellation of the data read. This means that further updates
	 * will not be reported for this data read.
	 */
	public void onCancelled();
}
