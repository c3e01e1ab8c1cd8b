/*
 * Maps a protocol version string to a new PacketService, accepting only major version 1.
 */
package com.fennotor.btle.toolkit.service;

/**
 * Creates the toolkit services for the protocol an armband speaks.
 */
public final class ToolkitFactory {

    private static final int SUPPORTED_MAJOR = 1;

    private ToolkitFactory() {
    }

    /**
     * @param protocol the armband's protocol version (its SOFTWARE_REVISION string, e.g. "1.0").
     * @return a new PacketService for that protocol.
     * @throws IllegalArgumentException when the protocol is null or its major version is not 1.
     */
    public static PacketService getPacketService(String protocol) {
        if (protocol == null) {
            throw new IllegalArgumentException("protocol is null");
        }
        // Only the text before the first dot counts. " 1.7" gives "1" after trimming, "1" with no
        // dot is accepted too, and "2.0" is refused. An empty or non-numeric major throws
        // NumberFormatException, which is caught so it meets the same IllegalArgumentException.
        String major = protocol.trim().split("\\.", 2)[0];
        try {
            if (Integer.parseInt(major) == SUPPORTED_MAJOR) {
                // A new service per call, so flags set on one service are not shared with another.
                return new FramePacketService();
            }
        } catch (NumberFormatException e) {
            // falls through to the refusal below
        }
        throw new IllegalArgumentException("protocol is not supported: " + protocol);
    }
}
