package com.fennotor.btle.packet;

/**
 * A packet stamped with the armband minute it refers to.
 */
public interface Timestamped {

    /**
     * @return the armband time of this packet in minutes since the device epoch.
     */
    int getMinutesSinceEpoch();
}
