/*
 * Keeps a client WebSocket session open to one URL and pushes the latest weight over it at a fixed
 * rate. connect stores the URL and runs connectInternal on a two-thread scheduler, which also runs
 * the delayed reconnects and the periodic send task. Connect failures, server closes, endpoint
 * errors and failed sends all end in scheduleReconnect, directly or through forceReconnect, and
 * each reconnect rechecks userClosed and running, which disconnect sets to stop the cycle.
 * updateWeight only stores a value; startWeightSending must be called for anything to be sent.
 */
package com.quanevo.weigh.service;

import com.quanevo.weigh.util.AppConstants;
import com.quanevo.weigh.util.EventDispatcher;

import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketService implements IWebSocketService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketService.class);
    private static final long WEIGHT_SEND_INTERVAL_MS = 250;

    private volatile Session session;
    private volatile String url;
    private volatile boolean running = false;
    private volatile boolean userClosed = false;

    /**
     * Two threads let the send task keep running while a connect is blocked in connectToServer.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "ws-scheduler");
        t.setDaemon(true);
        return t;
    });

    private final Object reconnectLock = new Object();
    private volatile ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> weightSendTask;
    /**
     * NaN means no weight yet; the send task skips its run until updateWeight supplies one.
     */
    private volatile double currentWeight = Double.NaN;

    private final EventDispatcher<Boolean> connectionDispatcher = new EventDispatcher<>();
    private final EventDispatcher<String> messageDispatcher = new EventDispatcher<>();
    private final EventDispatcher<String> errorDispatcher = new EventDispatcher<>();

    @Override
    public void connect(String url) {
        this.url = url;
        this.userClosed = false;
        this.running = true;
        connectInternal();
    }

    private void connectInternal() {
        if (session != null && session.isOpen()) {
            return;
        }

        // The connect runs on the scheduler, so connect returns at once and the outcome arrives
        // through the connection and error dispatchers.
        scheduler.execute(() -> {
            try {
                WebSocketContainer container = resolveContainer();
                container.setDefaultMaxSessionIdleTimeout(AppConstants.WS_MAX_SESSION_IDLE_TIMEOUT_MS);
                // A malformed url throws here and takes the failure path like any connect error,
                // so it is retried each interval.
                session = container.connectToServer(new WeighEndpoint(), URI.create(url));
                log.info("WebSocket 已连接: {}", url);
                connectionDispatcher.dispatch(true);
                cancelReconnect();
            } catch (Exception e) {
                log.error("WebSocket 连接失败: {}", e.getMessage());
                errorDispatcher.dispatch("WebSocket 连接失败: " + e.getMessage());
                connectionDispatcher.dispatch(false);
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        if (userClosed) return;
        synchronized (reconnectLock) {
            // A reconnect still waiting absorbs this request, so concurrent failures leave at most
            // one pending.
            if (reconnectTask != null && !reconnectTask.isDone()) {
                return;
            }
            reconnectTask = scheduler.schedule(() -> {
                // Flags are read again when the delay ends, since disconnect may have run in
                // between.
                if (!userClosed && running) {
                    log.info("尝试重连 WebSocket...");
                    connectInternal();
                }
            }, reconnectIntervalSeconds(), TimeUnit.SECONDS);
        }
    }

    private void cancelReconnect() {
        synchronized (reconnectLock) {
            if (reconnectTask != null && !reconnectTask.isDone()) {
                reconnectTask.cancel(false);
            }
        }
    }

    private void forceReconnect() {
        if (userClosed || !running) return;
        // The field is cleared before closing so the send task and isConnected stop using the
        // broken session at once; an onClose that follows calls scheduleReconnect, which the lock
        // reduces to one pending reconnect.
        Session stale = session;
        session = null;
        if (stale != null) {
            try {
                stale.close();
            } catch (Exception ignored) {
            }
        }
        connectionDispatcher.dispatch(false);
        scheduleReconnect();
    }

    @Override
    public void updateWeight(double weight) {
        this.currentWeight = weight;
    }

    @Override
    public void startWeightSending() {
        if (weightSendTask != null && !weightSendTask.isDone()) {
            return;
        }

        weightSendTask = scheduler.scheduleAtFixedRate(() -> {
            Session s = session;
            if (s == null || !s.isOpen()) return;
            if (Double.isNaN(currentWeight)) return;
            try {
                // Example: 0.1234 times 1000 is 123.4, rounded to 123 and sent as the text "123".
                long weightInGrams = Math.round(currentWeight * 1000.0);
                s.getBasicRemote().sendText(String.valueOf(weightInGrams));
                log.debug("发送重量: {}g", weightInGrams);
            } catch (Exception e) {
                log.warn("重量发送失败，尝试重连: {}", e.getMessage());
                forceReconnect();
            }
        }, weightSendIntervalMs(), weightSendIntervalMs(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void disconnect() {
        // userClosed is set before the session is closed so the onClose this may trigger schedules
        // no reconnect.
        userClosed = true;
        running = false;
        cancelReconnect();
        if (weightSendTask != null && !weightSendTask.isDone()) {
            weightSendTask.cancel(false);
        }
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
        session = null;
        connectionDispatcher.dispatch(false);
        log.info("WebSocket 已断开");
    }

    @Override
    public void shutdown() {
        disconnect();
        // A later connect would throw when it submits work to the stopped scheduler.
        scheduler.shutdownNow();
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isOpen();
    }

    @Override
    public EventDispatcher<Boolean> onConnection() { return connectionDispatcher; }

    @Override
    public EventDispatcher<String> onMessage() { return messageDispatcher; }

    @Override
    public EventDispatcher<String> onError() { return errorDispatcher; }

    protected WebSocketContainer resolveContainer() {
        return ContainerProvider.getWebSocketContainer();
    }

    protected long weightSendIntervalMs() {
        return WEIGHT_SEND_INTERVAL_MS;
    }

    protected long reconnectIntervalSeconds() {
        return AppConstants.WS_RECONNECT_INTERVAL_SECONDS;
    }

    private class WeighEndpoint extends Endpoint {

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            // Text equal to ping or pong in any letter case is dropped; all other text goes to
            // onMessage listeners.
            session.addMessageHandler(String.class, msg -> {
                if ("ping".equalsIgnoreCase(msg) || "pong".equalsIgnoreCase(msg)) {
                    return;
                }
                messageDispatcher.dispatch(msg);
            });
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            log.info("WebSocket 关闭: {}", closeReason.getReasonPhrase());
            connectionDispatcher.dispatch(false);
            // The parameter shadows the field, hence the qualified name; clearing it lets
            // connectInternal start a fresh connect instead of returning early.
            WebSocketService.this.session = null;
            if (!userClosed) {
                scheduleReconnect();
            }
        }

        @Override
        public void onError(Session session, Throwable thr) {
            log.error("WebSocket 错误: {}", thr.getMessage());
            errorDispatcher.dispatch("WebSocket 错误: " + thr.getMessage());
            if (!userClosed && running) {
                forceReconnect();
            }
        }
    }
}
