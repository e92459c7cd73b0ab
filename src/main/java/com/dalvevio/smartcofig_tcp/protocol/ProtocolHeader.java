/*
 * Holds the decoded fields of one frame header and converts in both directions. The byte-array
 * constructor parses a received header in the same field order that ProtocolFactory.buildHeader
 * writes. getByte rebuilds header bytes from the current fields through buildHeader. The relation
 * bytes can be read back either as a four-byte id or as a MAC string.
 */
package com.dalvevio.smartcofig_tcp.protocol;

import com.dalvevio.smartcofig_tcp.ProtocolConstants;

import java.util.Arrays;

public class ProtocolHeader {


    private int businessCode;// 协议ID
    private int protocolLength; // 协议数据长度
    private String protocolVersion; // 协议版本号
    private int session; // 会话id
    private int serial; // 分包序号
    private boolean request; // 是否为请求（类型字节为1）
    private int errcode; // 请求：重发次数；应答：错误码
    private int controlPreproty; // 控制属性
    private byte[] relationId;// 6字节 关联信息：id或mac
    private int timestamp;// 时间戳（秒）
    private byte[] extendBytes;//协议扩展字段

    public ProtocolHeader(int businessCode, int controlPreproty, int errcode, byte[] extendBytes, int protocolLength, String protocolVersion, byte[] relationId, boolean request, int serial, int session, int timestamp) {
        this.businessCode = businessCode;
        this.controlPreproty = controlPreproty;
        this.errcode = errcode;
        this.extendBytes = extendBytes;
        this.protocolLength = protocolLength;
        this.protocolVersion = protocolVersion;
        this.relationId = relationId;
        this.request = request;
        this.serial = serial;
        this.session = session;
        this.timestamp = timestamp;
    }

    /**
     * Expects aimBuff to start at the header's start code. It reads fields in the fixed wire order
     * and stops after the extension bytes, so the trailing end code and anything after it are not
     * consumed.
     */
    public ProtocolHeader(byte[] aimBuff) {

        BytesIO io = new BytesIO(aimBuff);
        io.getShort();//起始码，忽略
        // Masked to an unsigned 16-bit value, so a length written as 0x9000 reads as 36864 rather
        // than as a negative number.
        protocolLength=io.getShort()&0xffff;
        byte[] versionBytes=io.getBytes(2);
        // Each version byte is printed as an unsigned decimal, so the bytes 1 and 0 give "1.0".
        protocolVersion=(versionBytes[0]&0xff)+"."+(versionBytes[1]&0xff);
        businessCode=io.getShort();
        session=io.getInt();
        serial=io.getShort();
        // Any type byte other than 1, the request code, is treated as a response.
        request=io.get()==1;
        errcode=io.get()&0xff;
        controlPreproty=io.getShort();
        // Always six bytes, matching the slot that buildHeader pads a four-byte id or a null
        // relation out to.
        relationId=io.getBytes(6);
        timestamp=io.getInt();
        extendBytes=io.getBytes(ProtocolConstants.extendLength);

    }

    public int getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(int businessCode) {
        this.businessCode = businessCode;
    }

    public int getControlPreproty() {
        return controlPreproty;
    }

    public void setControlPreproty(int controlPreproty) {
        this.controlPreproty = controlPreproty;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public byte[] getExtendBytes() {
        return extendBytes;
    }

    public void setExtendBytes(byte[] extendBytes) {
        this.extendBytes = extendBytes;
    }

    public int getProtocolLength() {
        return protocolLength;
    }

    public void setProtocolLength(int protocolLength) {
        this.protocolLength = protocolLength;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public byte[] getRelationId() {
        return relationId;
    }

    /**
     * Reads the first four relation bytes as an id through ByteUtils.bytesToInt. The remaining two
     * bytes, which buildHeader fills with padding for an id, are ignored. A null relation gives 0.
     */
    public int getIdFromRelationId(){
        if (relationId == null)
            return 0;
        byte[] bytes = Arrays.copyOf(relationId, 4);
        return ByteUtils.bytesToInt(bytes);

    }
    /**
     * Formats the whole relation array as a MAC string with ByteUtils.getMacString. A null
     * relation yields a fixed placeholder of six zero groups.
     */
    public String getMacFromRelationId(){
        if (relationId == null)
            return "00:00:00:00:00:00";
        return ByteUtils.getMacString(relationId);

    }
    public void setRelationId(byte[] relationId) {
        this.relationId = relationId;
    }

    public boolean isRequest() {
        return request;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public int getSerial() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ProtocolHeader{" +
                "businessCode=" + businessCode +
                ", protocolLength=" + protocolLength +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", session=" + session +
                ", serial=" + serial +
                ", request=" + request +
                ", errcode=" + errcode +
                ", controlPreproty=" + controlPreproty +
                ", relationId=" + Arrays.toString(relationId) +
                ", timestamp=" + timestamp +
                ", extendBytes=" + Arrays.toString(extendBytes) +
                '}';
    }

    /**
     * Reverses the length conversion: protocolLength already includes bufferMinLength, which
     * buildHeader adds back, so a parsed header re-serialises with the same length field. The
     * stored timestamp is not reused, because buildHeader stamps the current time.
     */
    public byte[] getByte() {
        return ProtocolFactory.buildHeader(protocolLength - ProtocolConstants.bufferMinLength, businessCode, session, serial,
                request ? ProtocolFactory.REQUEST_TYPE : ProtocolFactory.RESPONSE_TYPE, errcode, controlPreproty, relationId, extendBytes);
    }
}
