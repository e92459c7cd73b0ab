/*
 * Holds one device record as plain mutable state: hardware identity reported by the device (type,
 * company, protocol and firmware markers, MAC, model, batch, counters, user and order markers),
 * extra binding data (bind date, IP, low-power flag, uid) and goods display fields. Every field is
 * read and written only through its getter and setter, with no validation. Until a caller fills
 * them, strings stay null and numbers stay zero. Identity for equals and hashCode is the did field
 * alone, while toString dumps every field for logging.
 */
package com.dalvevio.smartcofig_tcp.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class EGetDevice implements Serializable {

    public static final int EGT_VERSION = 9;
    public static final String EGT_VERSION_STR = "0902";
    /**
     * Separate from did. Id takes no part in equals or hashCode, so two records with different id
     * but the same did compare equal.
     */
    private int id;
    /**
     * The sole identity key: equals compares it and hashCode returns it directly. Changing it on
     * an instance already stored in a HashSet, or used as a HashMap key, leaves that entry
     * unreachable under the new hash.
     */
    private int did;
    private String deviceType; // 设备类型
    private String companyCode; // 公司代码
    private String protocolVersion;// 协议版本号
    private String firmwareMarking;// 固件标识
    private String firmwareVersion;// 固件版本
    private String dmac; // 设备 MAC 地址
    private String deviceName;// 设备名称
    private int configFlag; // 配置标识
    private String productionBatch;// 生产批次
    /**
     * Raw bytes kept by reference: the setter stores and the getter returns the caller's own
     * array, so later edits to that array show up in this record. toString prints it element by
     * element.
     */
    private byte[] deviceSpecial;
    private String deviceModel;
    private String companySerialNum;
    private String customModel;
    private int useTimes;
    private int successTimes;//设备累计操作成功的次数。
    private String userMarking;// 用户标识码
    private String orderMarking;// 订单标识码
    private int recoverVersion;//出厂设置标识

    //补充
    private Date bindDate;
    private String ip;
    /**
     * Read through isLowPower and written through setLowPower, the boolean accessor pattern,
     * rather than getIsLowPower.
     */
    private boolean isLowPower;
    private int uid;

    private String goodsPrice;
    private String goodsPictureURL;
    private String goodsName;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareMarking() {
        return firmwareMarking;
    }

    public void setFirmwareMarking(String firmwareMarking) {
        this.firmwareMarking = firmwareMarking;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getCompanySerialNum() {
        return companySerialNum;
    }

    public void setCompanySerialNum(String companySerialNum) {
        this.companySerialNum = companySerialNum;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getCustomModel() {
        return customModel;
    }

    public void setCustomModel(String customModel) {
        this.customModel = customModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getConfigFlag() {
        return configFlag;
    }

    public void setConfigFlag(int configFlag) {
        this.configFlag = configFlag;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsPictureURL() {
        return goodsPictureURL;
    }

    public void setGoodsPictureURL(String goodsPictureURL) {
        this.goodsPictureURL = goodsPictureURL;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }


    public byte[] getDeviceSpecial() {
        return deviceSpecial;
    }

    public void setDeviceSpecial(byte[] deviceSpecial) {
        this.deviceSpecial = deviceSpecial;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLowPower() {
        return isLowPower;
    }

    public void setLowPower(boolean lowPower) {
        isLowPower = lowPower;
    }

    public Date getBindDate() {
        return bindDate;
    }

    public void setBindDate(Date bindDate) {
        this.bindDate = bindDate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDmac() {
        return dmac;
    }

    public void setDmac(String dmac) {
        this.dmac = dmac;
    }

    public String getOrderMarking() {
        return orderMarking;
    }

    public void setOrderMarking(String orderMarking) {
        this.orderMarking = orderMarking;
    }

    public int getRecoverVersion() {
        return recoverVersion;
    }

    public void setRecoverVersion(int recoverVersion) {
        this.recoverVersion = recoverVersion;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUserMarking() {
        return userMarking;
    }

    public void setUserMarking(String userMarking) {
        this.userMarking = userMarking;
    }

    public String getProductionBatch() {
        return productionBatch;
    }

    public void setProductionBatch(String productionBatch) {
        this.productionBatch = productionBatch;
    }

    public int getUseTimes() {
        return useTimes;
    }

    public void setUseTimes(int useTimes) {
        this.useTimes = useTimes;
    }

    public int getSuccessTimes() {
        return successTimes;
    }

    public void setSuccessTimes(int successTimes) {
        this.successTimes = successTimes;
    }

    @Override
    public String toString() {
        // Prints every field, including the supplementary and goods fields. String fields are
        // wrapped in single quotes, so a null string shows up as 'null' inside the quotes.
        return "EGetDevice{" +
                "bindDate=" + bindDate +
                ", ip='" + ip + '\'' +
                ", id=" + id +
                ", did=" + did +
                ", deviceType='" + deviceType + '\'' +
                ", companyCode='" + companyCode + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", firmwareMarking='" + firmwareMarking + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", dmac='" + dmac + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", configFlag=" + configFlag +
                ", productionBatch='" + productionBatch + '\'' +
                ", deviceSpecial=" + Arrays.toString(deviceSpecial) +
                ", deviceModel='" + deviceModel + '\'' +
                ", companySerialNum='" + companySerialNum + '\'' +
                ", customModel='" + customModel + '\'' +
                ", useTimes=" + useTimes +
                ", successTimes=" + successTimes +
                ", userMarking='" + userMarking + '\'' +
                ", orderMarking='" + orderMarking + '\'' +
                ", recoverVersion=" + recoverVersion +
                ", isLowPower=" + isLowPower +
                ", uid=" + uid +
                ", goodsPrice='" + goodsPrice + '\'' +
                ", goodsPictureURL='" + goodsPictureURL + '\'' +
                ", goodsName='" + goodsName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // EGetDevice, even when both have the same did.
        if (o == null || getClass() != o.getClass()) return false;

        EGetDevice that = (EGetDevice) o;

        // Only did is compared. For example, two records with did 7 but different ip, names or
        // counters are equal, and a HashSet keeps only the first one added.
        return did == that.did;
    }

    @Override
    public int hashCode() {
        // Returns did itself, which keeps hashCode consistent with equals: equal records always
        // share the same did and therefore the same hash.
        return did;
    }
}
