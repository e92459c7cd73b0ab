/*
 * Static helpers that pack ints low byte first, format bytes as hex or MAC text, and give the
 * current time in whole seconds.
 */
package com.dalvevio.smartcofig_tcp.protocol;

public class ByteUtils {

    /**
     * The lowest length bytes of value, low byte first.
     */
    public static byte[] intToBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Shifting by 8*i picks byte i: 0x01020304 with length 2 gives {0x04, 0x03}. Java
            // masks int shift counts to five bits, so for length over 4 the shift wraps and the
            // low bytes come again.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * The inverse of intToBytes: bytes low byte first.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            // Walking from the last byte leaves the first byte lowest, so {0x04, 0x03} gives
            // 0x0304. The & 0xff stops a negative byte from sign-extending. With more than four
            // bytes, the earliest-shifted ones fall off the top.
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * Two lower-case hex digits a byte, joined by colons, e.g. "00:1a:2b:3c:4d:5e".
     */
    public static String getMacString(byte[] bytes) {
        return get16FromBytes(bytes).replace(' ', ':');
    }

    /**
     * Two hex digits a byte, space separated, for logs.
     */
    public static String get16FromBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x ", b & 0xff));
        }
        // trim drops the trailing space, and an empty array gives an empty string.
        return hex.toString().trim();
    }

    /**
     * Seconds since 1970, the header's 4-byte timestamp.
     */
    public static int getCurrentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
