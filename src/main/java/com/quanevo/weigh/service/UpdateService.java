/*
 * Checks a remote JSON version document and returns it only when the user should be told about it.
 * checkForUpdate first applies the interval test in shouldCheckUpdate, then fetches and parses
 * VersionInfo over HTTP, honours the version stored by skipVersion, and compares versions with
 * VersionComparator. The skipped version and the last successful check time both live in the
 * Preferences node, so they persist between runs.
 */
package com.quanevo.weigh.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quanevo.weigh.exception.UpdateException;
import com.quanevo.weigh.model.VersionInfo;
import com.quanevo.weigh.util.AppConstants;
import com.quanevo.weigh.util.VersionComparator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateService implements IUpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);
    private static final String SKIPPED_VERSION_KEY = "skippedVersion";
    private static final String LAST_CHECK_KEY = "lastCheckTimestamp";

    private final ObjectMapper mapper = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .build();
    private final HttpClient httpClient;

    private final String versionCheckUrl;
    private final String currentVersion;
    private final Preferences prefs;

    /** 版本检查地址可由环境变量 WEIGH_UPDATE_URL 指定 */
    public UpdateService() {
        this(System.getenv().getOrDefault("WEIGH_UPDATE_URL", "https://updates.example/versioninfo"), AppConstants.APP_VERSION);
    }

    UpdateService(String versionCheckUrl, String currentVersion) {
        this(versionCheckUrl, currentVersion, Preferences.userNodeForPackage(UpdateService.class));
    }

    /** 允许注入独立的 Preferences 的构造函数 */
    UpdateService(String versionCheckUrl, String currentVersion, Preferences prefs) {
        this.versionCheckUrl = versionCheckUrl;
        this.currentVersion = currentVersion;
        this.prefs = prefs;
        // Connection setup is capped at 10 seconds; each request also has its own 15 second limit.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    @Override
    public Optional<VersionInfo> checkForUpdate() {
        return checkForUpdate(false);
    }

    @Override
    public Optional<VersionInfo> checkForUpdate(boolean force) {
        // force bypasses only the interval test; the skipped-version and comparison rules still
        // apply.
        if (!force && !shouldCheckUpdate()) {
            log.debug("跳过更新检查");
            return Optional.empty();
        }

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(versionCheckUrl))
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Throwing here leaves the timestamp unrecorded, so the next unforced call checks
            // again; network, JSON and URL failures below behave the same way.
            if (response.statusCode() != 200) {
                throw new UpdateException("版本检查返回状态: " + response.statusCode());
            }

            VersionInfo latest = mapper.readValue(response.body(), VersionInfo.class);
            log.info("最新版本: {}, 当前版本: {}", latest.getVersion(), currentVersion);

            // 检查是否被跳过
            String skipped = prefs.get(SKIPPED_VERSION_KEY, "");
            if (skipped.equals(latest.getVersion())) {
                log.debug("版本 {} 已被跳过", latest.getVersion());
                // 即使被跳过，如果当前版本低于 minimumVersion，仍然强制提示
                if (latest.getMinimumVersion() != null
                        && VersionComparator.compare(currentVersion, latest.getMinimumVersion()) < 0) {
                    log.warn("当前版本 {} 低于最低要求 {}，强制提示更新", currentVersion, latest.getMinimumVersion());
                    // 不 return，继续走下面的比较逻辑
                } else {
                    recordCheckTimestamp();
                    return Optional.empty();
                }
            }

            // The timestamp is recorded whether or not a newer version was found, so every parsed
            // response starts a new interval.
            if (VersionComparator.isNewer(latest.getVersion(), currentVersion)) {
                recordCheckTimestamp();
                return Optional.of(latest);
            }

            recordCheckTimestamp();
            return Optional.empty();

        } catch (IOException | InterruptedException e) {
            throw new UpdateException("更新检查失败", e);
        } catch (IllegalArgumentException e) {
            // URI.create rejects a malformed address with IllegalArgumentException, reported with
            // the configured URL.
            throw new UpdateException("无效的版本检查URL: " + versionCheckUrl, e);
        }
    }

    @Override
    public String getCurrentVersion() {
        return currentVersion;
    }

    @Override
    public void skipVersion(String version) {
        // Only one skipped version is stored; skipping another replaces it.
        prefs.put(SKIPPED_VERSION_KEY, version);
        log.info("跳过版本: {}", version);
    }

    @Override
    public boolean shouldCheckUpdate() {
        // Example: with stored time t, an unforced check proceeds once now reaches t plus
        // UPDATE_CHECK_INTERVAL_MS, both in epoch milliseconds.
        long lastCheck = prefs.getLong(LAST_CHECK_KEY, 0);
        long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first call always checks.
        return (now - lastCheck) >= AppConstants.UPDATE_CHECK_INTERVAL_MS;
    }

    private void recordCheckTimestamp() {
        prefs.putLong(LAST_CHECK_KEY, System.currentTimeMillis());
    }
}
