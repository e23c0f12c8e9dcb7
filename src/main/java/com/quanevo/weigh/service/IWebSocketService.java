package com.quanevo.weigh.service;

import com.quanevo.weigh.util.EventDispatcher;

/**
 * WebSocket 服务接口
 *
 * <p>定义 WebSocket 通信的核心操作。</p>
 */
public interface IWebSocketService {

    /**
     * 连接到指定 WebSocket 地址
     * @param wsUrl WebSocket 地址
     */
    void connect(String wsUrl);

    /** 断开连接 */
    void disconnect();

    /** 关闭并释放资源 */
    void shutdown();

    /**
     * 更新重量值
     * @param weight 重量值
     */
    void updateWeight(double weight);

    /**
     * 启动重量数据推送
     */
    void startWeightSending();

    /** 是否已连接 */
    boolean isConnected();

    // ---- 事件监听 ----

    /** 连接状态变化事件 */
    EventDispatcher<Boolean> onConnection();

    /** 消息接收事件 */
    EventDispatcher<String> onMessage();

    /** 错误事件 */
    EventDispatcher<String> onError();
}
