/*
 * Carries the version-check response: latest and minimum versions as strings, the release date and
 * notes, and a download map keyed by OS. Unknown JSON keys are ignored. The map has only a setter,
 * so the per-OS lookup below is the only way it is read.
 */
package com.quanevo.weigh.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.Map;

/**
 * 版本信息
 *
 * <p>版本检查接口返回的 JSON，下载地址按操作系统区分（键为 windows / mac / linux）。</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionInfo {

    /** 最新版本号 */
    private String version;

    /** 最低可用版本号，低于此版本必须更新 */
    private String minimumVersion;

    /** 发布日期 */
    private LocalDate releaseDate;

    /** 更新说明 */
    private String releaseNotes;

    /** 各操作系统的下载地址 */
    private Map<String, String> downloadUrls;

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getMinimumVersion() { return minimumVersion; }

    public void setMinimumVersion(String minimumVersion) { this.minimumVersion = minimumVersion; }

    public LocalDate getReleaseDate() { return releaseDate; }

    public void setReleaseDate(LocalDate releaseDate) { this.releaseDate = releaseDate; }

    public String getReleaseNotes() { return releaseNotes; }

    public void setReleaseNotes(String releaseNotes) { this.releaseNotes = releaseNotes; }

    public void setDownloadUrls(Map<String, String> downloadUrls) { this.downloadUrls = downloadUrls; }

    /** 按当前操作系统取下载地址，未配置时返回 null */
    public String getDownloadUrlForCurrentOS() {
        // Covers a response that had no downloadUrls object.
        if (downloadUrls == null) return null;
        String os = System.getProperty("os.name", "").toLowerCase();
        // Picks the key by substring and falls back to linux: "Windows 10" gives windows, "Mac OS
        // X" gives mac, and any name matching neither gives linux. A map without that key makes
        // get return null.
        String key = os.contains("win") ? "windows" : (os.contains("mac") ? "mac" : "linux");
        return downloadUrls.get(key);
    }
}
