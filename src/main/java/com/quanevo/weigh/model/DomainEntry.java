/*
 * Holds one reporting domain as a display alias plus the real connection address; Jackson fills it
 * through the no-arg constructor and setters and skips unknown JSON keys.
 */
package com.quanevo.weigh.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 上报域名：别名（界面展示）+ 真实地址（连接用，含协议、主机和端口，不含路径）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainEntry {

    /** 别名 */
    private String name;

    /** 真实地址，如 wss://your-server.com */
    private String url;

    /** JSON 反序列化用 */
    public DomainEntry() {
    }

    /**
     * Builds an entry directly from code; neither argument is checked.
     */
    public DomainEntry(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
