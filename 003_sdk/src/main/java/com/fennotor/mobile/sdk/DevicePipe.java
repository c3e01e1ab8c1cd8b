/*
 * Packet channel to a device: it writes packets, routes incoming packets by type to subscribed
 * listeners, and closes the connection.
 */
package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;

public interface DevicePipe {

	public abstract boolean writePacket(Packet packet)
			throws GeckoServiceException;

	public abstract void subscribe(PacketListener listener,
			PacketType... packetTypes);

	public abstract void unsubscribe(PacketListener client);

	/**
	 * Closes the connection to the device
	 */
	public void close();

}
