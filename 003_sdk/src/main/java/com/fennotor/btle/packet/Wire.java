/*
 * Encodes and decodes single fields on a ByteBuffer that each packet's write or read passes in,
 * advancing the buffer's position by the field's width. Writers go through check, so an
 * out-of-range value fails before any byte is put. Readers mask sign bits so that values come back
 * unsigned. Enumerations travel as ordinals with 0xFF reserved for null, and flag sets travel as
 * bit masks.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Range-checked big-endian field codecs shared by the packet classes. Writers throw
 * IllegalArgumentException for a value that does not fit its field.
 */
final class Wire {

    /**
     * Reserved as the code for null, so every enum sent this way must keep its ordinals below 255;
     * an ordinal of 255 would read back as null.
     */
    private static final int NONE = 0xFF;

    private Wire() {
    }

    static void u8(ByteBuffer out, int value) {
        out.put((byte) check(value, 0, 0xFF));
    }

    static int u8(ByteBuffer in) {
        // Masking undoes sign extension: the byte 0xFE is -2 as a Java byte and becomes 254.
        return in.get() & 0xFF;
    }

    static void u16(ByteBuffer out, int value) {
        out.putShort((short) check(value, 0, 0xFFFF));
    }

    static int u16(ByteBuffer in) {
        return in.getShort() & 0xFFFF;
    }

    static void s16(ByteBuffer out, int value) {
        out.putShort((short) check(value, Short.MIN_VALUE, Short.MAX_VALUE));
    }

    static void u32(ByteBuffer out, long value) {
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("value " + value + " out of range 0..4294967295");
        }
        out.putInt((int) value);
    }

    static long u32(ByteBuffer in) {
        return in.getInt() & 0xFFFFFFFFL;
    }

    /** Unsigned 16-bit fixed point: value * scale, rounded. */
    static void fixed16(ByteBuffer out, double value, int scale) {
        long scaled = Math.round(value * scale);
        // Clamping to -1..0x10000 keeps the long-to-int cast from wrapping, so any value below 0
        // or above 0xFFFF still reaches check and throws.
        u16(out, (int) Math.max(-1, Math.min(0x10000, scaled)));
    }

    static double fixed16(ByteBuffer in, int scale) {
        return u16(in) / (double) scale;
    }

    /** Unsigned 8-bit fixed point: value * scale, rounded. */
    static void fixed8(ByteBuffer out, double value, int scale) {
        long scaled = Math.round(value * scale);
        u8(out, (int) Math.max(-1, Math.min(0x100, scaled)));
    }

    static double fixed8(ByteBuffer in, int scale) {
        return u8(in) / (double) scale;
    }

    /** An enumeration constant as its ordinal; null as 0xFF. */
    static void code(ByteBuffer out, Enum<?> value) {
        u8(out, value == null ? NONE : value.ordinal());
    }

    static <E extends Enum<E>> E code(ByteBuffer in, E[] values) {
        int code = u8(in);
        if (code == NONE) {
            return null;
        }
        if (code >= values.length) {
            throw new IllegalArgumentException("unknown code " + code + " for "
                    + values.getClass().getComponentType().getSimpleName());
        }
        return values[code];
    }

    /** Bit i of the result is flags[i]. */
    static int bits(boolean... flags) {
        int bits = 0;
        for (int i = 0; i < flags.length; i++) {
            // For example, bits(true, false, true) sets bits 0 and 2 and gives 5.
            bits |= flags[i] ? 1 << i : 0;
        }
        return bits;
    }

    static boolean bit(int bits, int index) {
        return (bits & (1 << index)) != 0;
    }

    /** The bytes left in the payload. */
    static byte[] rest(ByteBuffer in) {
        // Consumes everything left, so a field read this way must be the last one in its layout.
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        return rest;
    }

    private static int check(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException("value " + value + " out of range " + min + ".." + max);
        }
        return value;
    }
}
