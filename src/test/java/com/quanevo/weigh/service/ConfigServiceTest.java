/*
 * Checks that ConfigService persists bridges and server configuration under a temporary directory.
 * Data saved through one instance must read back identically in a fresh instance on the same
 * directory. A bridge with an empty name must be refused before anything is written. Legacy
 * server.json shapes must convert into named domain entries. BridgeService creates and saves
 * bridges, while ConfigService handles server config and removal.
 */
package com.quanevo.weigh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.weigh.model.DomainEntry;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigServiceTest {

    @TempDir
    Path dir;

    @Test
    void bridgesAndServerConfigSurviveReload() {
        ConfigService config = new ConfigService(dir);
        // createDefaultBridge is expected to fill in ParseService's default script, which is
        // checked after the reload.
        WeighBridge bridge = new BridgeService(config).createDefaultBridge("一号磅");
        bridge.setServerEntries(List.of(new DomainEntry("本磅", "ws://localhost:1")));
        bridge.setDeviceIds(Map.of("ws://localhost:1", List.of("A1")));
        new BridgeService(config).saveBridge(bridge);
        ServerConfig server = new ServerConfig();
        server.setServerEntries(List.of(new DomainEntry("甲系统", "ws://localhost:2")));
        server.setPerBridgeOverrideEnabled(true);
        config.saveServerConfig(server);

        // A new instance forces a reread from disk instead of reusing in-memory state.
        ConfigService reloaded = new ConfigService(dir);
        WeighBridge loaded = reloaded.getById(bridge.getId()).orElseThrow();
        assertEquals("一号磅", loaded.getName());
        assertEquals(ParseService.getDefaultParseCode(), loaded.getParseCode());
        assertEquals("ws://localhost:1", loaded.getServerEntries().get(0).getUrl());
        assertEquals(List.of("A1"), loaded.getDeviceIds().get("ws://localhost:1"));
        assertEquals("甲系统", reloaded.getServerConfig().getServerEntries().get(0).getName());
        assertTrue(reloaded.getServerConfig().isPerBridgeOverrideEnabled());

        // Removal must also reach disk, which a third instance confirms by finding no bridges.
        reloaded.removeBridge(bridge.getId());
        assertTrue(new ConfigService(dir).getBridges().isEmpty());
    }

    @Test
    void saveBridgeRefusesEmptyName() {
        ConfigService config = new ConfigService(dir);
        BridgeService bridges = new BridgeService(config);
        assertThrows(IllegalArgumentException.class, () -> bridges.saveBridge(bridges.createDefaultBridge("")));
        assertTrue(config.getBridges().isEmpty());
        // The refused save must not create bridges.json at all.
        assertFalse(Files.exists(dir.resolve("bridges.json")));
    }

    @Test
    void oldServerJsonLoadsAsEntries() throws Exception {
        // In the legacy serverUrls list, the blank item is dropped and a URL is named after its
        // host. The unparsable text keeps its value under a fallback name numbered 3, its 1-based
        // position in the original array.
        Files.writeString(dir.resolve("server.json"), "{\"serverUrls\": [\"\", \"ws://old-a:1\", \"not a url\"]}");
        List<DomainEntry> fromList = new ConfigService(dir).getServerConfig().getServerEntries();
        assertEquals(List.of("old-a", "服务器 3"), fromList.stream().map(DomainEntry::getName).toList());
        assertEquals(List.of("ws://old-a:1", "not a url"), fromList.stream().map(DomainEntry::getUrl).toList());

        // The legacy single serverUrl key becomes one entry, and the unknown retired key must not
        // break loading.
        Files.writeString(dir.resolve("server.json"), "{\"serverUrl\": \"ws://old-b:2\", \"retired\": 1}");
        List<DomainEntry> fromSingle = new ConfigService(dir).getServerConfig().getServerEntries();
        assertEquals(1, fromSingle.size());
        assertEquals("old-b", fromSingle.get(0).getName());
        assertEquals("ws://old-b:2", fromSingle.get(0).getUrl());
    }
}
