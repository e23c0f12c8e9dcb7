/*
 * Keeps the bridge list and the server settings as JSON files in a config directory under the
 * user's home, or in a directory the caller gives. The constructor creates the directory and loads
 * both files into memory; after that, reads come from the cache. Each change rewrites the affected
 * file at once. Load and save failures are logged, not thrown: a missing or unreadable file leaves
 * defaults in memory. getBridges hands out a copy of the list, but getServerConfig returns the
 * live object, so changes to it reach disk only through saveServerConfig.
 */
package com.quanevo.weigh.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.util.AppConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置管理服务（JSON 持久化）
 *
 * <p>配置目录：{@code ~/.rft-weigh/}</p>
 *
 * <h3>存储结构</h3>
 * <pre>
 * ~/.rft-weigh/
 * ├── bridges.json          地磅列表（JSON 数组）
 * └── server.json           全局服务器配置
 * </pre>
 */
public class ConfigService implements IConfigService {

    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    /** JSON 序列化工具 */
    private final ObjectMapper mapper = new ObjectMapper();

    /** 地磅配置文件路径 */
    private final Path bridgeConfigPath;

    /** 服务器配置文件路径 */
    private final Path serverConfigPath;

    /** 内存缓存：地磅列表 */
    private List<WeighBridge> bridges = new ArrayList<>();

    /** 内存缓存：服务器配置 */
    private ServerConfig serverConfig = new ServerConfig();

    public ConfigService() {
        String userHome = System.getProperty("user.home");
        // initConfigDir runs once per path; the second call finds the directory already present
        // and does nothing.
        this.bridgeConfigPath = initConfigDir(userHome).resolve(AppConstants.BRIDGES_CONFIG_FILE);
        this.serverConfigPath = initConfigDir(userHome).resolve(AppConstants.SERVER_CONFIG_FILE);
        // Loading inside the constructor means the cache is filled before any getter can be
        // called.
        load();
    }

    /**
     * 指定配置目录
     *
     * @param configDir 配置目录路径
     */
    ConfigService(Path configDir) {
        // Package-private, so code in the same package can point storage at another directory.
        this.bridgeConfigPath = ensureDir(configDir).resolve(AppConstants.BRIDGES_CONFIG_FILE);
        this.serverConfigPath = ensureDir(configDir).resolve(AppConstants.SERVER_CONFIG_FILE);
        load();
    }

    private Path initConfigDir(String userHome) {
        return ensureDir(Path.of(userHome, AppConstants.CONFIG_DIR_NAME));
    }

    private Path ensureDir(Path dir) {
        if (!Files.exists(dir)) {
            try {
                // A failure is only logged and the path is still returned; later reads then find
                // no file, and later writes fail and are logged.
                Files.createDirectories(dir);
            } catch (IOException e) {
                log.error("创建配置目录失败", e);
            }
        }
        return dir;
    }

    // ---- 加载 ----

    private void load() {
        // The two loads do not depend on each other; a failure in one leaves the other unaffected.
        loadBridges();
        loadServerConfig();
    }

    @SuppressWarnings("unchecked")
    private void loadBridges() {
        // A missing file is the normal first-run case: an empty list, with no error logged.
        if (!Files.exists(bridgeConfigPath)) {
            bridges = new ArrayList<>();
            return;
        }
        try {
            CollectionType listType = mapper.getTypeFactory()
                    .constructCollectionType(List.class, WeighBridge.class);
            // Jackson builds a mutable ArrayList here, which the add, update and remove methods
            // rely on.
            bridges = mapper.readValue(bridgeConfigPath.toFile(), listType);
            log.info("已加载 {} 条地磅配置", bridges.size());
        } catch (Exception e) {
            log.error("加载地磅配置失败", e);
            // Any failure, including malformed JSON, gives an empty list; the bad file stays on
            // disk until the next bridge save overwrites it.
            bridges = new ArrayList<>();
        }
    }

    private void loadServerConfig() {
        if (!Files.exists(serverConfigPath)) {
            serverConfig = new ServerConfig();
            return;
        }
        try {
            serverConfig = mapper.readValue(serverConfigPath.toFile(), ServerConfig.class);
            // 触发懒迁移：旧格式自动转为 serverEntries
            serverConfig.setServerEntries(serverConfig.getServerEntries());
            log.info("已加载服务器配置: 域名数={}", serverConfig.getServerEntries().size());
        } catch (Exception e) {
            log.error("加载服务器配置失败", e);
            serverConfig = new ServerConfig();
        }
    }

    // ---- 保存 ----

    private void saveBridges() {
        try {
            // The whole list is rewritten, pretty-printed, on every change; if writing fails, the
            // change stays in memory only.
            mapper.writerWithDefaultPrettyPrinter()
                    .writeValue(bridgeConfigPath.toFile(), bridges);
        } catch (IOException e) {
            log.error("保存地磅配置失败", e);
        }
    }

    private void saveServerConfig() {
        try {
            mapper.writerWithDefaultPrettyPrinter()
                    .writeValue(serverConfigPath.toFile(), serverConfig);
        } catch (IOException e) {
            log.error("保存服务器配置失败", e);
        }
    }

    // ---- 地磅 CRUD ----

    /** 获取全部地磅配置 */
    @Override
    public List<WeighBridge> getBridges() {
        // A copy protects the cached list's order and size, but its elements are the same objects
        // as in the cache.
        return new ArrayList<>(bridges);
    }

    /**
     * 根据 ID 查找地磅
     * @param id 地磅ID
     * @return Optional 地磅配置
     */
    @Override
    public Optional<WeighBridge> getById(String id) {
        // Returns the first bridge whose id equals the given one; id must be non-null because
        // equals is called on it.
        return bridges.stream()
                .filter(b -> id.equals(b.getId()))
                .findFirst();
    }

    /**
     * 添加或更新地磅配置
     * @param bridge 地磅配置
     */
    @Override
    public void addBridge(WeighBridge bridge) {
        // The old entry is removed and the new one appended, so an update moves it to the end:
        // [A,B,C] with a new B becomes [A,C,B'].
        bridges.removeIf(b -> b.getId().equals(bridge.getId()));
        bridges.add(bridge);
        saveBridges();
    }

    /**
     * 更新地磅配置
     * @param bridge 地磅配置
     */
    @Override
    public void updateBridge(WeighBridge bridge) {
        // Unlike addBridge, this keeps the position; an unknown id changes nothing and writes
        // nothing.
        for (int i = 0; i < bridges.size(); i++) {
            if (bridges.get(i).getId().equals(bridge.getId())) {
                bridges.set(i, bridge);
                saveBridges();
                return;
            }
        }
    }

    /**
     * 删除地磅配置
     * @param id 地磅ID
     */
    @Override
    public void removeBridge(String id) {
        bridges.removeIf(b -> b.getId().equals(id));
        // The file is rewritten even when no bridge matched.
        saveBridges();
    }

    // ---- 服务器配置 ----

    /** 获取服务器配置 */
    @Override
    public ServerConfig getServerConfig() {
        // Returns the cached object itself; changes to it go to disk only via saveServerConfig.
        return serverConfig;
    }

    /**
     * 保存服务器配置
     * @param config 服务器配置
     */
    @Override
    public void saveServerConfig(ServerConfig config) {
        // The cache is replaced before writing, so a failed write still leaves the new settings in
        // memory.
        this.serverConfig = config;
        saveServerConfig();
    }
}
