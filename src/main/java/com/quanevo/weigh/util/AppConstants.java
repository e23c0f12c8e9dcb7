package com.quanevo.weigh.util;

/**
 * Units follow each name's suffix, seconds or milliseconds, so convert before mixing them.
 */
public final class AppConstants {

    /**
     * 配置文件目录名
     */
    public static final String CONFIG_DIR_NAME = ".rft-weigh";
    public static final String BRIDGES_CONFIG_FILE = "bridges.json";
    public static final String SERVER_CONFIG_FILE = "server.json";

    /**
     * 串口重连延迟（秒）
     */
    public static final int SERIAL_RECONNECT_DELAY_SECONDS = 5;
    /**
     * 串口打开超时（毫秒）
     */
    public static final int SERIAL_OPEN_TIMEOUT_MS = 10;
    /**
     * 1000 ms is 1 s, a hundred times SERIAL_OPEN_TIMEOUT_MS.
     */
    public static final int SERIAL_READ_TIMEOUT_MS = 1000;
    public static final int SERIAL_READ_BUFFER_SIZE = 256;
    /**
     * 串口断开等待时间（秒）
     */
    public static final int SERIAL_CLOSE_WAIT_SECONDS = 2;

    /**
     * 30 s equals 30,000 ms, not the 30 that the *_MS constants would suggest.
     */
    public static final long WS_HEARTBEAT_INTERVAL_SECONDS = 30;

    public static final long WS_RECONNECT_INTERVAL_SECONDS = 10;
    /**
     * WebSocket 发送重量数据的频率（毫秒）
     */
    public static final long WS_WEIGHT_SEND_INTERVAL_MS = 500;
    /**
     * 60,000 ms is 60 s, two heartbeat intervals of WS_HEARTBEAT_INTERVAL_SECONDS.
     */
    public static final long WS_MAX_SESSION_IDLE_TIMEOUT_MS = 60000;

    /**
     * 默认波特率
     */
    public static final int DEFAULT_BAUD_RATE = 9600;
    /**
     * 默认数据分隔符 (ASCII 0x02)
     */
    public static final String DEFAULT_DELIMITER = "0x02";
    /**
     * 默认背景颜色（黑色）
     */
    public static final String DEFAULT_BG_COLOR = "#000000";
    /**
     * 默认字体颜色（绿色）
     */
    public static final String DEFAULT_FONT_COLOR = "#00ff00";
    /**
     * 默认字体大小（px）
     */
    public static final int DEFAULT_FONT_SIZE = 160;
    /**
     * 默认 WebSocket 路径前缀
     */
    public static final String DEFAULT_WS_PATH = "/weighbridgeput/";
    /**
     * 隐藏入口：连续点击次数
     */
    public static final int SECRET_CLICK_COUNT = 10;
    /**
     * 隐藏入口：点击时间窗口（毫秒）
     */
    public static final long SECRET_CLICK_WINDOW_MS = 3000;

    /** 当前应用版本号 */
    public static final String APP_VERSION = "1.0.4";

    /** 版本检查接口地址 */
    public static final String VERSION_CHECK_URL = "https://weigh-module.vendor.example/versioninfo";

    /** 自动检查间隔（毫秒）— 24小时 */
    public static final long UPDATE_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000;

    private AppConstants() {
        // 工具类不可实例化
    }
}
