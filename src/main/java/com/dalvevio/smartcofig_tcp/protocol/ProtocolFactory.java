/*
 * Serialises outgoing frames. buildHeader writes the fixed-length header field by field,
 * buildDatagram appends a body and two CRC-16 values, and buildOx00A3 chains the two for one
 * request. The header field order here must mirror the order ProtocolHeader parses. The length
 * field counts the content plus ProtocolConstants.bufferMinLength, which ProtocolHeader.getByte
 * subtracts before calling back in.
 */
package com.dalvevio.smartcofig_tcp.protocol;

import com.dalvevio.smartcofig_tcp.ProtocolConstants;

public class ProtocolFactory {
    protected final static byte[] BEGIN_END_CODE = new byte[]{(byte) 0xFE, (byte) 0xF0, (byte) 0xF0, (byte) 0xFE};
    public static final byte REQUEST_TYPE = 0X01;
    public static final byte RESPONSE_TYPE = 0X02;
    /**
     * Default extension field, sized to ProtocolConstants.extendLength so that a header built
     * without extension bytes still reaches its full length.
     */
    protected final static byte[] EMPTY_BYTES = new byte[ProtocolConstants.extendLength];
    public final static String PROTOC0L_VERSION = "1.00";
    public static final byte[] PROTOC0L_VERSION_BYTES = new byte[2];

    static {
        // Each dot-separated part is parsed as a decimal integer and kept in one byte. So "1.00"
        // becomes the bytes 1 and 0, which ProtocolHeader reads back as the string "1.0".
        String[] split = PROTOC0L_VERSION.split("\\.");
        PROTOC0L_VERSION_BYTES[0] = ByteUtils.intToBytes(Integer.parseInt(split[0]), 1)[0];
        PROTOC0L_VERSION_BYTES[1] = ByteUtils.intToBytes(Integer.parseInt(split[1]), 1)[0];
    }

    public final static String CODE_TYPE = "GB2312";

    /**
     * 构建头部数据
     *
     * @param contentLength   正文长度
     * @param cmd             协议ID
     * @param session         会话ID
     * @param serial          分包序号
     * @param requestType     请求类型：发送0x01，应答0x02
     * @param retryOrErrCode  请求：重发次数；应答：errcode值
     * @param controlProperty 控制属性
     * @param relationId      该id可能是id、mac、请求方id
     * @param extendBytes     扩展字段
     */
    public final static byte[] buildHeader(int contentLength, int cmd, int session, int serial, int requestType, int retryOrErrCode, int controlProperty, byte[] relationId, byte[] extendBytes) {
        byte[] headerBytes = new byte[ProtocolConstants.headerLength];
        BytesIO io = new BytesIO(headerBytes, false);
        io.put(BEGIN_END_CODE[0]);
        io.put(BEGIN_END_CODE[1]);
        // The length field covers the body plus the bufferMinLength overhead. For example, the
        // 160-byte body from buildOx00A3 is written as 160 + bufferMinLength.
        io.put((short) (contentLength + ProtocolConstants.bufferMinLength));
        io.put(PROTOC0L_VERSION_BYTES);
        io.put((short) cmd);
        io.put(session);
        io.put((short) serial);
        io.put((byte) requestType);
        io.put((byte) retryOrErrCode);
        io.put((short) controlProperty);
        // The relation slot is always six bytes. A null relation becomes six zero bytes, and a
        // four-byte id is followed by two padding bytes so later fields stay at fixed offsets.
        // ProtocolHeader.getIdFromRelationId reads back only the first four bytes.
        if (null == relationId) {

            relationId = new byte[6];
        }
        io.put(relationId);
        if (relationId.length == 4) {
            io.put(new byte[2]);
        }
        // The current time in seconds fills the timestamp slot, which ProtocolHeader reads with
        // getInt.
        io.put(ByteUtils.getCurrentSeconds());
        if (null == extendBytes) {
            extendBytes = EMPTY_BYTES;
        }
        io.put(extendBytes);
        io.put(BEGIN_END_CODE[2]);
        io.put(BEGIN_END_CODE[3]);
        return headerBytes;
    }

    /**
     * 构建数据报文
     *
     * @param headBytes   由 buildHeader方法构建
     * @param contentBuff 正文字节数组
     * @param secretKey   密钥，为空时使用32个字节的零数组
     */
    public final static byte[] buildDatagram(byte[] headBytes, byte[] contentBuff, byte[] secretKey) {
        byte[] result = new byte[headBytes.length + contentBuff.length + 4];// 末尾4个字节为两个CRC校验值
        System.arraycopy(headBytes, 0, result, 0, headBytes.length);
        System.arraycopy(contentBuff, 0, result, headBytes.length, contentBuff.length);
        // The first CRC covers header and body. The second is computed over the first CRC's two
        // bytes followed by the key, so it depends on both the frame content and the key.
        int crc16_1 = CrcUtils.calCrc16(headBytes, contentBuff, CrcUtils.CRC_FIRST_DATA);
        int crc16_2 = CrcUtils.calCrc16(ByteUtils.intToBytes(crc16_1, 2), secretKey != null ? secretKey : new byte[32], CrcUtils.CRC_FIRST_DATA);
        // The trailer holds the first CRC and then the second, each as the two bytes intToBytes
        // returns, kept in that index order.
        result[result.length - 1] = ByteUtils.intToBytes(crc16_2, 2)[1];
        result[result.length - 2] = ByteUtils.intToBytes(crc16_2, 2)[0];
        result[result.length - 3] = ByteUtils.intToBytes(crc16_1, 2)[1];
        result[result.length - 4] = ByteUtils.intToBytes(crc16_1, 2)[0];
        return result;
    }

    // 构建0x00A3报文：用户标识码、订单标识码、设备名称
    public final static byte[] buildOx00A3(int uid, String userMarking, String orderMarking, String deviceName) {
        byte[] dataBuff =new byte[160];
        BytesIO io = new BytesIO(dataBuff);
        io.put(userMarking, 64);
        io.put(orderMarking,64);
        io.put(deviceName, 32);
        byte[] headBytes = buildHeader(dataBuff.length, 0x00A3, 0, 0, REQUEST_TYPE, 0, 0, ByteUtils.intToBytes(uid,4), EMPTY_BYTES);
        return buildDatagram(headBytes, dataBuff, new byte[32]);
    }

}
