/*
 * Pins the frame layout that ProtocolFactory builds and ProtocolHeader parses. A frame is a
 * 40-byte header opening with FE F0 and closing with F0 FE, then the content, then two
 * little-endian CRC-16 values. The CRC is recomputed here bit by bit, so a bad table in CrcUtils
 * would show up. The tests also check GB2312 text fields cut to width, and that a parsed header
 * written back keeps its fields.
 */
package com.dalvevio.smartcofig_tcp.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ProtocolTest {

    // Bitwise CRC-16 with polynomial 0x1021, independent of CrcUtils' table.
    private static int crc(int crc, byte[]... parts) {
        for (byte[] part : parts) {
            for (byte b : part) {
                crc ^= (b & 0xff) << 8;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
                // Left shifts grow the int past 16 bits, so each byte ends by masking back to 16.
                crc &= 0xffff;
            }
        }
        return crc;
    }

    private static int u16(byte[] frame, int at) {
        // Reads a 16-bit value low byte first, matching BytesIO's default order.
        return (frame[at] & 0xff) | (frame[at + 1] & 0xff) << 8;
    }

    @Test
    public void configurationFrameReadsBack() {
        byte[] frame = ProtocolFactory.buildOx00A3(70000, "user", "order", "lamp");
        // 40 header bytes, plus 160 content bytes (64 + 64 + 32 for the two markings and the
        // name), plus 4 CRC bytes, makes 204.
        assertEquals(40 + 160 + 4, frame.length);

        ProtocolHeader header = new ProtocolHeader(frame);
        // The protocol length counts the whole frame: 40 + 160 + 4 = 204.
        assertEquals(160 + 44, header.getProtocolLength());
        assertEquals(0x00A3, header.getBusinessCode());
        assertTrue(header.isRequest());
        // 70000 does not fit in 16 bits, so the relation id carries the uid in more than two
        // bytes.
        assertEquals(70000, header.getIdFromRelationId());
        assertEquals("1.0", header.getProtocolVersion());

        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xF0}, Arrays.copyOfRange(frame, 0, 2));
        assertArrayEquals(new byte[]{(byte) 0xF0, (byte) 0xFE}, Arrays.copyOfRange(frame, 38, 40));
        byte[] head = Arrays.copyOfRange(frame, 0, 40);
        byte[] content = Arrays.copyOfRange(frame, 40, 200);
        // The first CRC covers the header and the content.
        int crc1 = crc(0x1021, head, content);
        assertEquals(crc1, u16(frame, 200));
        // The second CRC covers the first CRC's two bytes, low byte first, followed by 32 zero
        // bytes.
        assertEquals(crc(0x1021, new byte[]{(byte) crc1, (byte) (crc1 >> 8)}, new byte[32]), u16(frame, 202));

        BytesIO in = new BytesIO(content);
        assertEquals("user", in.getString(64));
        assertEquals("order", in.getString(64));
        assertEquals("lamp", in.getString(32));
    }

    @Test
    public void textFieldsAreGb2312AndCutToWidth() {
        byte[] field = new byte[32 + 8 + 1];
        BytesIO out = new BytesIO(field);
        out.put("客厅灯", 32);
        out.put("ABCDEFGHIJ", 8);
        out.put((byte) 7);
        // GB2312 encodes 客 as 0xBF 0xCD. Three characters take six bytes, so index 6 is the first
        // padding zero.
        assertArrayEquals(new byte[]{(byte) 0xBF, (byte) 0xCD}, Arrays.copyOfRange(field, 0, 2));
        assertEquals(0, field[6]);

        BytesIO in = new BytesIO(field);
        assertEquals("客厅灯", in.getString(32));
        // The ten letters were cut to eight with no terminator, so all eight come back.
        assertEquals("ABCDEFGH", in.getString(8));
        assertEquals(7, in.get());
    }

    @Test
    public void headerWrittenBackKeepsItsFields() {
        byte[] relation = {1, 2, 3, 4, 5, 6};
        byte[] extend = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        // Reading the assertions below, the buildHeader arguments are: content length 20, business
        // code 0x0123, session 77, serial 3, response type, error code 5, control property 0x0102,
        // relation id and extend bytes.
        byte[] frame = ProtocolFactory.buildDatagram(ProtocolFactory.buildHeader(20, 0x0123, 77, 3,
                ProtocolFactory.RESPONSE_TYPE, 5, 0x0102, relation, extend), new byte[20], null);
        ProtocolHeader read = new ProtocolHeader(frame);
        byte[] written = read.getByte();
        assertEquals(40, written.length);
        ProtocolHeader again = new ProtocolHeader(written);

        // 40 + 20 + 4 = 64, the same counting as the 204 above.
        assertEquals(64, again.getProtocolLength());
        assertEquals(0x0123, again.getBusinessCode());
        assertEquals(77, again.getSession());
        assertEquals(3, again.getSerial());
        assertFalse(again.isRequest());
        assertEquals(5, again.getErrcode());
        assertEquals(0x0102, again.getControlPreproty());
        assertEquals("01:02:03:04:05:06", again.getMacFromRelationId());
        assertArrayEquals(extend, again.getExtendBytes());
        // Bytes 24 to 27 are left out of the comparison, so getByte may write them afresh.
        assertArrayEquals(Arrays.copyOfRange(frame, 0, 24), Arrays.copyOfRange(written, 0, 24));
        assertArrayEquals(Arrays.copyOfRange(frame, 28, 40), Arrays.copyOfRange(written, 28, 40));
    }
}
