/*
 * Delivers one event type to every registered listener, synchronously, on the thread that calls
 * dispatch.
 */
package com.quanevo.weigh.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 事件分发器
 *
 * <p>监听器在 FX 线程注册，事件在串口、WebSocket 与调度线程上分发，故监听器列表须线程安全。</p>
 *
 * @param <T> 事件数据类型
 */
public class EventDispatcher<T> {

    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    /**
     * 注册监听器
     * @param listener 监听器
     */
    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /**
     * 按注册顺序在调用线程上通知全部监听器
     * @param event 事件数据
     */
    public void dispatch(T event) {
        // The copy-on-write iterator walks a snapshot, so a listener added during dispatch only
        // sees the next event. An exception from one listener propagates and skips the listeners
        // after it.
        for (Consumer<T> listener : listeners) {
            listener.accept(event);
        }
    }
}
