package com.quanevo.weigh.service;

import static com.quanevo.weigh.testutil.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.weigh.model.DomainEntry;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.testutil.ReportSink;
import com.quanevo.weigh.testutil.VirtualSerialPair;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeighSessionServiceTest {

    @TempDir
    Path dir;

    private static ServerConfig serverConfig(String... urls) {
        ServerConfig config = new ServerConfig();
        config.setServerEntries(Arrays.stream(urls).map(u -> new DomainEntry("域名", u)).toList());
        return config;
    }

    @Test
    void resolveUrlsPrefersBridgeDomainsAndDropsBlankAndRepeatedIds() {
        WeighSessionService session = new WeighSessionService(new SerialPortService(), new ConfigService(dir));
        WeighBridge bridge = new WeighBridge();
        bridge.setDeviceIds(Map.of(
                "ws://global", List.of("G1"),
                "ws://own", Arrays.asList(" A1", "A1", "", null, "A2"),
                "ws://other", List.of("X")));
        ServerConfig global = serverConfig("ws://global", "ws://unused");

        assertEquals(List.of("ws://global/weighbridgeput/G1"), session.resolveUrls(bridge, global));

        bridge.setServerEntries(List.of(new DomainEntry("本磅", "ws://own"), new DomainEntry("空", " ")));
        assertEquals(List.of("ws://own/weighbridgeput/A1", "ws://own/weighbridgeput/A2"),
                session.resolveUrls(bridge, global));
    }

    @Test
    void startFailsWithoutDeviceIdsOrPort() {
        SerialPortService serial = new SerialPortService();
        WeighSessionService session = new WeighSessionService(serial, new ConfigService(dir));
        WeighBridge bridge = new BridgeService(new ConfigService(dir)).createDefaultBridge("一号磅");
        ServerConfig config = serverConfig("ws://localhost:1");

        assertFalse(session.startSession(bridge, config, "ttyNoSuchPort", 9600, "0x02", bridge.getParseCode()));
        bridge.setDeviceIds(Map.of("ws://localhost:1", List.of("A1")));
        assertFalse(session.startSession(bridge, config, "ttyNoSuchPort", 9600, "0x02", bridge.getParseCode()));
        assertFalse(serial.isOpen());
        assertEquals(0, session.getServerCount());
        session.shutdown();
    }

    /** 按 TakeWeightController 的接法：串口数据交给会话，会话广播到各上报通道 */
    private WeighSessionService start(VirtualSerialPair pair, ServerConfig config, WeighBridge bridge,
                                      WeighSessionService session) {
        session.getSerialService().onData().addListener(session::handleWeighData);
        assertTrue(session.startSession(bridge, config, pair.portName(), 9600, "0x02",
                ParseService.getDefaultParseCode()));
        return session;
    }

    @Test
    void sessionReportsGramsOnEveryDeviceIdAndStopClosesAll() throws Exception {
        int port = ReportSink.freePort();
        String a = "ws://localhost:" + port;
        String b = "ws://127.0.0.1:" + port;
        Server server = ReportSink.start(port);
        SerialPortService serial = new SerialPortService();
        WeighBridge bridge = new WeighBridge();
        bridge.setId("b1");
        bridge.setDeviceIds(Map.of(a, List.of("A1", "A2"), b, List.of("B1")));
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            WeighSessionService session = start(pair, serverConfig(a, b), bridge,
                    new WeighSessionService(serial, new ConfigService(dir)));
            waitUntil("三个通道收到克数", () -> {
                pair.write("\u0002=05.21=");
                return ReportSink.received("A1", "12500") && ReportSink.received("A2", "12500")
                        && ReportSink.received("B1", "12500");
            });
            assertEquals(3, session.getConnectedServerCount());

            session.stopSession();
            assertFalse(serial.isOpen());
            assertEquals(0, session.getServerCount());
            waitUntil("通道全部关闭", () -> ReportSink.OPEN.get() == 0);
        } finally {
            server.stop();
        }
    }

    @Test
    void sendingResumesAfterServerRestart() throws Exception {
        int port = ReportSink.freePort();
        String url = "ws://localhost:" + port;
        Server server = ReportSink.start(port);
        WeighBridge bridge = new WeighBridge();
        bridge.setId("b1");
        bridge.setDeviceIds(Map.of(url, List.of("A1")));
        WeighSessionService session = new WeighSessionService(new SerialPortService(), new ConfigService(dir)) {
            @Override
            protected IWebSocketService createWebSocketService() {
                return new WebSocketService() {
                    @Override
                    protected long reconnectIntervalSeconds() {
                        return 1;
                    }
                };
            }
        };
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            start(pair, serverConfig(url), bridge, session);
            pair.write("\u0002=05.21=\u0002");
            waitUntil("首次收到", () -> ReportSink.received("A1", "12500"));
            server.stop();
            server = ReportSink.start(port);
            waitUntil("重启后继续收到", () -> ReportSink.received("A1", "12500"));
        } finally {
            session.shutdown();
            server.stop();
        }
    }
}
