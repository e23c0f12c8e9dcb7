/*
 * Test WebSocket endpoint at /weighbridgeput/{deviceId}. start clears the shared records and runs
 * a Tyrus server on localhost. Each text message is appended under the device id from its path,
 * and OPEN counts live connections.
 */
package com.quanevo.weigh.testutil;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.server.PathParam;
import jakarta.websocket.server.ServerEndpoint;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.glassfish.tyrus.server.Server;

/**
 * 测试用上报服务器：localhost 上的 Tyrus WebSocket 服务，按设备编号记录收到的文本与打开的连接数。
 */
@ServerEndpoint("/weighbridgeput/{deviceId}")
public class ReportSink {

    /**
     * Static because the container creates endpoint instances itself, so the results must be
     * shared across those instances and readable by tests.
     */
    public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
    public static final AtomicInteger OPEN = new AtomicInteger();

    @OnOpen
    public void onOpen() {
        OPEN.incrementAndGet();
    }

    @OnMessage
    public void onMessage(String text, @PathParam("deviceId") String deviceId) {
        RECEIVED.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(text);
    }

    @OnClose
    public void onClose() {
        OPEN.decrementAndGet();
    }

    public static int freePort() throws Exception {
        // The probe socket is closed on return, leaving the port free for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** 清空记录并在指定端口启动 */
    public static Server start(int port) throws Exception {
        // Clearing on every start means received only reflects messages sent after a restart,
        // which the resend-after-restart session test depends on.
        RECEIVED.clear();
        OPEN.set(0);
        Server server = new Server("localhost", port, "/", Map.of(), ReportSink.class);
        server.start();
        return server;
    }

    public static boolean received(String deviceId, String text) {
        return RECEIVED.getOrDefault(deviceId, List.of()).contains(text);
    }
}
