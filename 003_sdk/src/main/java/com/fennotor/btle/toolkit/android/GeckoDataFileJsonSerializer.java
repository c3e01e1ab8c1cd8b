/*
 * One shared Gson instance, configured once, turns the collector's objects into a JSON string. Its
 * custom adapters replace Gson's default array-of-numbers output for byte arrays and its
 * field-by-field output for packets.
 */
package com.fennotor.btle.toolkit.android;

import com.fennotor.btle.packet.Packet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a GeckoDataFile or a CollectorMetaData as one line of JSON for the collector.
 * <p>
 * Objects become JSON objects of their fields (null fields are left out). Byte arrays become
 * lowercase hex strings without separators, so a list of frames is a list of hex strings. A packet
 * becomes {"type": its PacketType name, "bytes": the hex of its frame}. Dates use ISO 8601 with
 * the offset, e.g. "2015-03-07T10:15:30.000+0100".
 */
public class GeckoDataFileJsonSerializer {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new JsonSerializer<byte[]>() {
                @Override
                public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
                    return new JsonPrimitive(toHex(src));
                }
            })
            .registerTypeHierarchyAdapter(Packet.class, new JsonSerializer<Packet>() {
                @Override
                public JsonElement serialize(Packet src, Type typeOfSrc, JsonSerializationContext context) {
                    JsonObject json = new JsonObject();
                    // The hierarchy adapter covers every Packet subclass, so a packet's own fields
                    // are never written. String.valueOf writes "null" if a packet has no type.
                    json.addProperty("type", String.valueOf(src.getType()));
                    json.addProperty("bytes", toHex(src.getBytes()));
                    return json;
                }
            })
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .create();

    private GeckoDataFileJsonSerializer() {
    }

    /**
     * @param value the GeckoDataFile or CollectorMetaData to write
     * @return its JSON
     */
    public static String serializeToString(Object value) {
        return GSON.toJson(value);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift sign-extends negative bytes, so the mask is what keeps only the high
            // nibble. Byte 0xA7 gives 0xA, then 7, written as "a7".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
