package com.fennotor.utils;

import java.nio.ByteBuffer;

public class ByteUtils {

    /**
     * Reads the next 3 bytes from the buffer and converts them into an int.
     */
    public static int intFromNext3Bytes(ByteBuffer buffer) {
        byte[] threeBytes = new byte[3];
        buffer.get(threeBytes);
        return intFrom3Bytes(threeBytes);
    }

    public static int intFrom3Bytes(byte[] bytes) {
        return intFrom3Bytes(bytes, 0);
    }

    public static int intFrom3Bytes(byte[] bytes, int offset) {
        return intFrom3Bytes(bytes[offset], bytes[offset + 1], bytes[offset + 2]);
    }

    public static int intFrom3Bytes(byte a, byte b, byte c) {
        // Masking stops sign extension, so 0xff reads as 255, not -1. The result is big-endian and
        // lies in 0 to 16777215; bytes 01 02 03 give 66051.
        int firstInt = (a & 0xff) << 16;  // Mask the byte, set it to an int, and shift it into bits 16-23 of the int
        int secondInt = (b & 0xff) << 8; // Same for the second byte, into bits 8-15
        int thirdInt = c & 0xff;  // Same for the third byte, into bits 0-7
        return firstInt | secondInt | thirdInt;
    }

    public static byte[] encodeValueInto3Bytes(long value) {
        // Only the low 24 bits are kept and higher bits are dropped. Bytes are returned most
        // significant first, matching intFrom3Bytes.
        byte a = (byte) (value & 0xFF);
        byte b = (byte) ((value >> 8) & 0xFF);
        byte c = (byte) ((value >> 16) & 0xFF);
        return new byte[]{c,b,a};
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        String separator = "";
        // Output is lowercase byte pairs joined by single spaces, e.g. "0a ff".
        for (byte b : bytes) {
            sb.append(String.format("%s%02x", separator, b));
            separator = " ";
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        // Whitespace is stripped first so that toHex output parses back.
        s = s.replaceAll("\\s", "");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] copyByteArray(byte[] value) {
        // Callers always get an array, which is empty for null input.
        if(value == null) {
            return new byte[0];
        }
        return value.clone();
    }
}
