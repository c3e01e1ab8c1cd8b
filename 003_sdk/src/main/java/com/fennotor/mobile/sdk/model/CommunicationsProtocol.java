/*
 * Immutable major and minor version pair whose only behavior is its text form.
 */
package com.fennotor.mobile.sdk.model;

/**
 * The version of the communications protocol an armband reports in its DeviceStatus.
 */
public class CommunicationsProtocol {

    private final int major;
    private final int minor;

    /**
     * @param major the protocol's major version
     * @param minor the protocol's minor version
     */
    public CommunicationsProtocol(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * @return the version as "major.minor", for example "1.0"
     */
    @Override
    public String toString() {
        // Produces the text that ToolkitFactory.getPacketService splits at its first dot: new
        // CommunicationsProtocol(1, 0) gives "1.0", which it accepts.
        return major + "." + minor;
    }
}
