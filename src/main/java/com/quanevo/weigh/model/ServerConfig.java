/*
 * Server settings bound to JSON by Jackson: environment, WebSocket path, and a list of named
 * server entries. Older files that hold only a single serverUrl or a plain serverUrls list are
 * converted on read: getServerEntries builds named DomainEntry items from them when no entries are
 * stored. getServerUrls and buildWebSocketUrls derive plain address lists from those entries, and
 * buildWebSocketUrl picks the first one. A fallback keeps the result non-empty.
 */
package com.quanevo.weigh.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quanevo.weigh.util.AppConstants;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are skipped, so a file with fields this class lacks still loads instead
 * of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerConfig {

    public enum ServerEnv {
        PRODUCTION("wss://api.weigh-vendor.example"),
        DEV("wss://api-dev.weigh-vendor.example"),
        /**
         * CUSTOM has an empty default, so its address must come from serverUrl or the entry list.
         */
        CUSTOM("");

        private final String defaultUrl;

        ServerEnv(String defaultUrl) {
            this.defaultUrl = defaultUrl;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    /** 当前主服务器地址（兼容旧版 server.json） */
    private String serverUrl = ServerEnv.PRODUCTION.getDefaultUrl();

    /**
     * Defaults to PRODUCTION, matching the default serverUrl above.
     */
    private ServerEnv env = ServerEnv.PRODUCTION;

    private String webSocketPath = AppConstants.DEFAULT_WS_PATH;

    /** 旧版多服务器地址（向后兼容，读取时迁移为 serverEntries） */
    private List<String> serverUrls;

    /** 新版多服务器：域名+名称列表 */
    private List<DomainEntry> serverEntries;

    /** 是否启用每地磅服务器配置 */
    private boolean perBridgeOverrideEnabled = false;

    public ServerConfig() {
    }

    public String getServerUrl() { return serverUrl; }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public ServerEnv getEnv() { return env; }

    public void setEnv(ServerEnv env) { this.env = env; }

    public String getWebSocketPath() { return webSocketPath; }

    public void setWebSocketPath(String webSocketPath) {
        this.webSocketPath = webSocketPath;
    }

    /** 新版多服务器地址（带名称，不含路径）。 */
    public List<DomainEntry> getServerEntries() {
        // Stored entries win only when non-empty; a null or empty list falls back to migration,
        // which is recomputed on every call and not stored here.
        if (serverEntries != null && !serverEntries.isEmpty()) return serverEntries;
        return migrateFromOld();
    }

    public void setServerEntries(List<DomainEntry> serverEntries) {
        this.serverEntries = serverEntries;
    }

    /** 是否启用每地磅服务器配置（默认关闭） */
    public boolean isPerBridgeOverrideEnabled() {
        return perBridgeOverrideEnabled;
    }

    public void setPerBridgeOverrideEnabled(boolean perBridgeOverrideEnabled) {
        this.perBridgeOverrideEnabled = perBridgeOverrideEnabled;
    }

    /** 旧版多服务器地址（仅地址部分，向后兼容） */
    public List<String> getServerUrls() {
        // Builds a new list on each call, skipping null or blank addresses, so changes to it never
        // reach the entries.
        List<String> urls = new ArrayList<>();
        for (DomainEntry e : getServerEntries()) {
            if (e.getUrl() != null && !e.getUrl().isBlank()) {
                urls.add(e.getUrl());
            }
        }
        return urls;
    }

    /** 写入旧版 serverUrls 字段 */
    public void setServerUrls(List<String> serverUrls) {
        // Affects results only while serverEntries is null or empty, because only then does
        // migrateFromOld read this list.
        this.serverUrls = serverUrls;
    }

    /** 将旧版格式（serverUrls / serverUrl）迁移为新版 DomainEntry 列表 */
    private List<DomainEntry> migrateFromOld() {
        List<DomainEntry> result = new ArrayList<>();
        if (serverUrls != null) {
            // The index counts every position, including skipped blanks. For a list whose first
            // item is blank and whose second has no host, the name becomes "服务器 2".
            int i = 1;
            for (String u : serverUrls) {
                if (u != null && !u.isBlank()) {
                    result.add(new DomainEntry(deriveName(u, i), u));
                }
                i++;
            }
        }
        // The single serverUrl is used only when the old list gave no usable address.
        if (result.isEmpty() && serverUrl != null && !serverUrl.isBlank()) {
            result.add(new DomainEntry(deriveName(serverUrl, 1), serverUrl));
        }
        if (result.isEmpty()) {
            // The last fallback, so the method never returns an empty list.
            result.add(new DomainEntry("生产环境", ServerEnv.PRODUCTION.getDefaultUrl()));
        }
        return result;
    }

    private static String deriveName(String url, int index) {
        try {
            // URI.create throws on malformed text; that is caught, and a missing host also falls
            // through to the numbered name.
            String host = URI.create(url).getHost();
            if (host != null && !host.isBlank()) return host;
        } catch (Exception ignored) {
        }
        return "服务器 " + index;
    }

    public List<String> buildWebSocketUrls(String deviceId) {
        List<String> urls = new ArrayList<>();
        for (String base : getServerUrls()) {
            // Plain concatenation with no separator added: with path "/ws/" and device "D1", base
            // X becomes X + "/ws/D1".
            urls.add(base + webSocketPath + deviceId);
        }
        return urls;
    }

    public String buildWebSocketUrl(String deviceId) {
        List<String> urls = buildWebSocketUrls(deviceId);
        // The serverUrl fallback applies only when every entry has a blank address, since
        // getServerEntries itself is never empty.
        return urls.isEmpty() ? (serverUrl + webSocketPath + deviceId) : urls.get(0);
    }
}
