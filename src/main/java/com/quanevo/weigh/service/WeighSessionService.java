/*
 * Runs one weighing session. It saves the chosen serial settings on the bridge, turns the bridge's
 * domain entries and per-domain device ids into WebSocket URLs, opens the serial port, then opens
 * one WebSocket channel per URL. handleWeighData fans each weight out to every open channel. Each
 * channel's connection callback records its state in connectedStates and fires an aggregate event
 * that is true only when every listed channel is connected, while channel errors are forwarded
 * unchanged. stopSession and shutdown close the port and tear down all channels, and a successful
 * startSession replaces any earlier channels.
 */
package com.quanevo.weigh.service;

import com.quanevo.weigh.model.DomainEntry;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.model.WeighData;
import com.quanevo.weigh.util.EventDispatcher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeighSessionService {

    private static final Logger log = LoggerFactory.getLogger(WeighSessionService.class);

    private final ISerialPortService serialService;
    private final IConfigService configService;

    /**
     * Channels of the current session; this list and connectedStates are filled together in
     * startSession and cleared together in stopWsChannels.
     */
    private final List<IWebSocketService> wsServices = new ArrayList<>();
    /**
     * Last connection state reported by each channel, keyed by the channel instance itself.
     */
    private final Map<IWebSocketService, Boolean> connectedStates = new ConcurrentHashMap<>();

    private final EventDispatcher<Boolean> connectionDispatcher = new EventDispatcher<>();
    private final EventDispatcher<String> errorDispatcher = new EventDispatcher<>();

    public WeighSessionService(ISerialPortService serialService, IConfigService configService) {
        this.serialService = serialService;
        this.configService = configService;
    }

    // ========== 核心逻辑 ==========

    /**
     * 解析磅的实际域名列表（本地优先 → 全局兜底）。
     */
    public List<DomainEntry> resolveDomainEntries(WeighBridge bridge, ServerConfig serverConfig) {
        // A null or empty local list falls back to the global entries, so a bridge with its own
        // entries never mixes in the global ones.
        if (bridge.getServerEntries() != null && !bridge.getServerEntries().isEmpty()) {
            return bridge.getServerEntries();
        }
        return serverConfig.getServerEntries();
    }

    /**
     * 解析磅的 WebSocket 地址列表。
     * 地址由"域名 + WebSocket Path + deviceId"在客户端拼接而成，
     * 每个域名的地址数量 = 该域名下配置的 deviceId 数量。
     * 无 deviceId 的域名跳过。
     * 同一域名下重复的设备编号只保留一份。
     */
    public List<String> resolveUrls(WeighBridge bridge, ServerConfig serverConfig) {
        List<String> urls = new ArrayList<>();
        Map<String, List<String>> deviceIds = bridge.getDeviceIds();

        for (DomainEntry entry : resolveDomainEntries(bridge, serverConfig)) {
            String base = entry.getUrl(); // 完整 URL，含协议+IP+端口，如 ws://203.0.113.1:6800
            if (base == null || base.isBlank()) {
                continue;
            }
            // deviceIds is keyed by the full base URL, not by the entry name, so an entry's ids
            // are found only under its exact URL string.
            List<String> ids = (deviceIds == null) ? null : deviceIds.get(base);
            if (ids == null || ids.isEmpty()) {
                log.debug("磅[{}]域名[{}]未配置设备编号，跳过", bridge.getId(), entry.getName());
                continue;
            }
            // 去重保序（同一域名下重复的设备编号不留两份）
            Set<String> seen = new LinkedHashSet<>();
            for (String deviceId : ids) {
                if (deviceId == null) {
                    continue;
                }
                String t = deviceId.trim();
                if (!t.isBlank() && seen.add(t)) {
                    urls.add(base + serverConfig.getWebSocketPath() + t);
                }
            }
        }
        return urls;
    }

    // ========== 会话生命周期 ==========

    public boolean startSession(WeighBridge bridge, ServerConfig serverConfig,
                               String portName, int baudRate, String delimiter, String parseCode) {
        // 保存本次会话的选择
        bridge.setPortName(portName);
        bridge.setBaudRate(baudRate);
        bridge.setDelimiter(delimiter);
        bridge.setParseCode(parseCode);
        // The settings are saved before the URLs and the port are checked, so they are kept even
        // when this method returns false.
        configService.updateBridge(bridge);

        List<String> urls = resolveUrls(bridge, serverConfig);
        if (urls.isEmpty()) {
            log.warn("磅[{}]无可上报通道（未配置设备编号）", bridge.getId());
            // Returning here leaves the serial port and any earlier channels as they were.
            return false;
        }

        boolean serialOk = serialService.open(portName, baudRate, delimiter, parseCode);
        if (!serialOk) {
            return false;
        }

        // 关闭旧通道，再为每个 URL 建立新通道
        stopWsChannels();
        // Channels connect on their own threads; holding the lock that the aggregate takes until
        // every channel is listed keeps an early connection from counting as all connected.
        synchronized (this) {
            for (String url : urls) {
                IWebSocketService ws = createWebSocketService();
                // 先为本实例注册各自的连接状态回调，再开始连接，避免丢失首次在线事件
                ws.onConnection().addListener(connected -> {
                    // Runs on the channel's callback thread; the aggregate is recomputed from the
                    // whole map rather than from this single value.
                    connectedStates.put(ws, connected);
                    fireAggregatedConnection();
                });
                ws.onError().addListener(errorDispatcher::dispatch);
                wsServices.add(ws);
                // Seeding false keeps the aggregate at false until this channel itself reports a
                // connection.
                connectedStates.put(ws, false);
                ws.connect(url);
                ws.startWeightSending();
                log.info("磅[{}]已启动上报通道: {}", bridge.getId(), url);
            }
        }
        return true;
    }

    public void stopSession() {
        serialService.close();
        stopWsChannels();
        // Sends false directly, because stopWsChannels clears the state without firing the
        // aggregate.
        connectionDispatcher.dispatch(false);
    }

    private void stopWsChannels() {
        // 先快照再逐个关闭，单个失败不影响其余
        List<IWebSocketService> snapshot = new ArrayList<>(wsServices);
        // Clearing before shutdown means a connection callback fired during shutdown finds a total
        // of 0, so the aggregate reports false.
        wsServices.clear();
        connectedStates.clear();
        for (IWebSocketService ws : snapshot) {
            try {
                ws.shutdown();
            } catch (Exception e) {
                log.warn("关闭上报通道失败", e);
            }
        }
    }

    // ========== 原串口模式 ==========

    public void startRawMode(String portName, int baudRate) {
        serialService.openRawMode(portName, baudRate);
    }

    public void stopRawMode() {
        serialService.close();
    }

    // ========== 生命周期 ==========

    public void shutdown() {
        serialService.shutdown();
        stopWsChannels();
    }

    // ========== 数据转发（广播到所有 WebSocket） ==========

    public void handleWeighData(WeighData data) {
        for (IWebSocketService ws : wsServices) {
            // Only the weight value is passed on to each channel.
            ws.updateWeight(data.getWeight());
        }
    }

    // ========== 状态查询 ==========

    public int getServerCount() {
        return wsServices.size();
    }

    public int getConnectedServerCount() {
        // Counts only true entries, so it can stay below getServerCount while channels are still
        // connecting.
        return (int) connectedStates.values().stream().filter(Boolean::booleanValue).count();
    }

    public EventDispatcher<Boolean> onConnection() { return connectionDispatcher; }
    public EventDispatcher<String> onError() { return errorDispatcher; }

    /**
     * 聚合连接事件：仅当存在上报通道且全部连接成功时触发 true，否则 false。
     * Synchronized so that, when channels report at once, the last event sent is the latest state.
     */
    private synchronized void fireAggregatedConnection() {
        int total = wsServices.size();
        long connected = connectedStates.values().stream().filter(Boolean::booleanValue).count();
        // For example, 3 channels with 2 connected dispatch false, and 0 channels also dispatch
        // false, so an empty session never reads as all connected.
        connectionDispatcher.dispatch(total > 0 && connected == total);
    }

    public ISerialPortService getSerialService() { return serialService; }

    // 可由子类覆写以替换 WebSocket 实现
    protected IWebSocketService createWebSocketService() { return new WebSocketService(); }
}
