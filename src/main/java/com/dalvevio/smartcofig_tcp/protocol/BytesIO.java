/*
 * Wraps the caller's array in a ByteBuffer with the chosen byte order and offers typed reads and
 * writes, plus fixed-width text fields in the protocol charset. Every put and get advances one
 * shared position, so a single instance used for both reads and writes moves one cursor. Going
 * past the end of the array throws the ByteBuffer overflow or underflow exception.
 */
package com.dalvevio.smartcofig_tcp.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads and writes a given byte array from position 0; writes land in that array. Numbers are low
 * byte first unless bigEndian is set.
 */
public class BytesIO {

    /**
     * Charset.forName throws when the class loads if the name from ProtocolFactory.CODE_TYPE is
     * not supported. ProtocolTest expects GB2312 bytes.
     */
    private static final Charset CHARSET = Charset.forName(ProtocolFactory.CODE_TYPE);

    private final ByteBuffer buffer;

    public BytesIO(byte[] data) {
        this(data, false);
    }

    public BytesIO(byte[] data, boolean bigEndian) {
        buffer = ByteBuffer.wrap(data);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    public void put(byte value) {
        buffer.put(value);
    }

    public void put(short value) {
        buffer.putShort(value);
    }

    public void put(int value) {
        buffer.putInt(value);
    }

    public void put(byte[] value) {
        buffer.put(value);
    }

    /**
     * Writes the text cut or zero-padded to width bytes.
     */
    public void put(String value, int width) {
        byte[] field = new byte[width];
        byte[] text = value.getBytes(CHARSET);
        // The text is cut by bytes, not characters, so "ABCDEFGHIJ" at width 8 keeps ABCDEFGH.
        // Shorter text leaves trailing zeros, which getString treats as the end.
        System.arraycopy(text, 0, field, 0, Math.min(text.length, width));
        buffer.put(field);
    }

    public byte get() {
        return buffer.get();
    }

    public short getShort() {
        return buffer.getShort();
    }

    public int getInt() {
        return buffer.getInt();
    }

    public byte[] getBytes(int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Reads length bytes; the text ends at the first zero byte.
     */
    public String getString(int length) {
        byte[] bytes = getBytes(length);
        int end = 0;
        // A field filled to its full width holds no zero, so all length bytes are taken as text.
        while (end < length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, CHARSET);
    }

    public String getMacString() {
        return ByteUtils.getMacString(getBytes(6));
    }
}
