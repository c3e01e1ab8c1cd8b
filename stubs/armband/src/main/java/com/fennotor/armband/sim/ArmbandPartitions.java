// Stand-in for the armband (a device): its partitions of stored records and their upload.
package com.fennotor.armband.sim;

import com.fennotor.btle.packet.Packet;

/**
 * The simulated armband's partitions. Not filled in yet: it answers no packet.
 */
class ArmbandPartitions {

    private final SimulatedArmband armband;

    ArmbandPartitions(SimulatedArmband armband) {
        this.armband = armband;
    }

    /**
     * @return true when the packet was a partition request and has been answered.
     */
    boolean answer(Packet packet, byte[] frame) {
        return false;
    }
}
