package com.quanevo.weigh.service;

import com.quanevo.weigh.model.WeighData;
import com.quanevo.weigh.util.EventDispatcher;

import java.util.List;

/**
 * 串口服务接口
 *
 * <p>定义串口通信的核心操作。</p>
 */
public interface ISerialPortService {

    /**
     * 获取系统可用串口列表
     * @return 串口名称列表
     */
    List<String> getAvailablePorts();

    /**
     * 打开串口并开始监听数据
     *
     * @param portName 串口名称
     * @param baudRate 波特率
     * @param delimiterHex 数据分隔符（十六进制文本，如 0x02）
     * @param parseCode 解析脚本
     * @return 是否打开成功
     */
    boolean open(String portName, int baudRate, String delimiterHex, String parseCode);

    /**
     * 以原始模式打开串口
     *
     * @param portName 串口名称
     * @param baudRate 波特率
     * @return 是否打开成功
     */
    boolean openRawMode(String portName, int baudRate);

    /** 关闭串口 */
    void close();

    /** 关闭串口并释放资源 */
    void shutdown();

    /** 串口是否已打开 */
    boolean isOpen();

    // ---- 事件监听 ----

    /** 数据接收事件（监听此事件处理称重数据） */
    EventDispatcher<WeighData> onData();

    /** 错误事件 */
    EventDispatcher<String> onError();

    /** 连接状态变化事件（true=已打开, false=已关闭） */
    EventDispatcher<Boolean> onConnection();

    /** 原始字节事件 */
    EventDispatcher<byte[]> onRawData();
}
