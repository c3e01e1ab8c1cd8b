/*
 * Callbacks for reading a partition: its packets, an error, or cancellation.
 */
package com.fennotor.mobile.sdk.service;

import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.Partition;

import java.util.List;

public interface PartitionDataReadListener {

    void readPackets(Partition partition, List<Packet> packets);

    void onError(Throwable e);

    void onCancelled();
}
