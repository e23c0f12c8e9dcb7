/*
 * Mutable holder for one weighing reading: raw text, raw bytes, parsed weight, port name and
 * capture time. Only the three-argument constructor stamps the time; with the no-argument
 * constructor the time stays null until setTimestamp is called.
 */
package com.quanevo.weigh.model;

import java.time.LocalDateTime;

/**
 * 称重数据
 *
 * <p>串口收到原始数据后，经过 JS 解析脚本处理得到的称重数据。</p>
 */
public class WeighData {

    /** 原始串口数据字符串 */
    private String rawData;

    /** 原始字节码 */
    private byte[] bytecode;

    /** 解析后的重量值 */
    private double weight;

    /** 串口名称 */
    private String portName;

    /** 采集时间戳 */
    private LocalDateTime timestamp;

    public WeighData() {
    }

    public WeighData(String rawData, double weight, String portName) {
        this.rawData = rawData;
        this.weight = weight;
        this.portName = portName;
        // Local wall-clock time with no zone, taken when the object is created, not when the bytes
        // arrived.
        this.timestamp = LocalDateTime.now();
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /** 原始字节码 */
    public byte[] getBytecode() { return bytecode; }

    /**
     * Stores the caller's array itself, so later changes to that array show through getBytecode.
     */
    public void setBytecode(byte[] bytecode) { this.bytecode = bytecode; }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }
}
