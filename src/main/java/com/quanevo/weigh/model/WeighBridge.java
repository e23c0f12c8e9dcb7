/*
 * Configuration of one weighbridge as stored in bridges.json: serial port and baud rate, frame
 * delimiter, parse script, display colours and font size, plus optional own reporting domains and
 * device ids grouped by domain URL. It is a plain Jackson bean that ignores unknown keys, so extra
 * fields in the file do not stop loading. Getters return the stored references, so a caller that
 * edits a returned list or map changes this bridge directly.
 */
package com.quanevo.weigh.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * 地磅配置
 *
 * <p>每台地磅的串口、解析脚本、显示样式与各域名下的设备编号，保存在 bridges.json。</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeighBridge {

    /** 地磅ID */
    private String id;

    /** 地磅名称 */
    private String name;

    /** 串口名称 */
    private String portName;

    /** 波特率 */
    private int baudRate;

    /** 数据分隔符（十六进制文本，如 0x02） */
    private String delimiter;

    /** JS 解析脚本 */
    private String parseCode;

    /** 显示背景颜色 */
    private String backgroundColor;

    /** 显示字体颜色 */
    private String fontColor;

    /** 显示字体大小（px） */
    private int fontSize;

    /** 本磅独立上报域名；null 表示使用全局域名 */
    private List<DomainEntry> serverEntries;

    /** 各域名下的设备编号，键为域名的真实地址 */
    private Map<String, List<String>> deviceIds;

    /**
     * Leaves every field at its Java default: null references, and zero for baud rate and font
     * size.
     */
    public WeighBridge() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPortName() { return portName; }

    public void setPortName(String portName) { this.portName = portName; }

    public int getBaudRate() { return baudRate; }

    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

    /**
     * Hex text naming the delimiter byte; SerialPortServiceTest feeds both the 0D and the 0x0D
     * form.
     */
    public String getDelimiter() { return delimiter; }

    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }

    public String getParseCode() { return parseCode; }

    public void setParseCode(String parseCode) { this.parseCode = parseCode; }

    public String getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

    public String getFontColor() { return fontColor; }

    public void setFontColor(String fontColor) { this.fontColor = fontColor; }

    public int getFontSize() { return fontSize; }

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }

    /**
     * Null means the global domains apply; WeighSessionServiceTest shows that entries with blank
     * URLs in this list are skipped.
     */
    public List<DomainEntry> getServerEntries() { return serverEntries; }

    public void setServerEntries(List<DomainEntry> serverEntries) { this.serverEntries = serverEntries; }

    /**
     * Keys are domain URLs, which must match the URL of an entry in the effective domain list to
     * be used.
     */
    public Map<String, List<String>> getDeviceIds() { return deviceIds; }

    public void setDeviceIds(Map<String, List<String>> deviceIds) { this.deviceIds = deviceIds; }
}
