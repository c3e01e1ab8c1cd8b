package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.Packet;

/**
 * Defines an onReceive method that will be invoked by a device's data pipe upon reception of
 * a packet.
 */
public interface PacketListener {
	/**
	 * Called by the pipe for each received packet of a type the listener subscribed to.
	 */
	void onReceive(Packet packet);
}
