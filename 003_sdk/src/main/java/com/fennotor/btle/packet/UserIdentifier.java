/*
 * Maps the user id string to raw UTF-8 bytes and back with no length prefix, so the whole payload
 * is the id.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The id of the user the armband is configured for (GEC_USER_ID).
 * Payload (0..255 bytes): the id in UTF-8; empty when unset.
 */
public class UserIdentifier extends Packet {

    private String userId = "";

    public UserIdentifier() {
        super(PacketType.GEC_USER_ID);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the id; null is stored as the empty id.
     */
    public void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    @Override
    void write(ByteBuffer out) {
        // The byte limit counts encoded bytes, not characters: 200 two-byte letters need 400
        // bytes.
        out.put(getUserId().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    void read(ByteBuffer in) {
        // Takes every remaining byte, so nothing may follow the id.
        userId = new String(Wire.rest(in), StandardCharsets.UTF_8);
    }
}
