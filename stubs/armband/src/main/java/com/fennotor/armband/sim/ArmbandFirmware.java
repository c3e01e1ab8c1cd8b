// Stand-in for the armband (a device): its firmware image and the transfer that loads it.
package com.fennotor.armband.sim;

import com.fennotor.btle.packet.Packet;

/**
 * The simulated armband's firmware side. Not filled in yet: it answers no packet.
 */
class ArmbandFirmware {

    private final SimulatedArmband armband;

    ArmbandFirmware(SimulatedArmband armband) {
        this.armband = armband;
    }

    /**
     * @return true when the packet was a firmware request and has been answered.
     */
    boolean answer(Packet packet, byte[] frame) {
        return false;
    }
}
