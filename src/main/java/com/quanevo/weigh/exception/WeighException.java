/*
 * Unchecked base error for this app's own failures, so callers need not declare it.
 */
package com.quanevo.weigh.exception;

/**
 * 地磅系统基础异常
 *
 * <p>所有业务异常的基类。</p>
 */
public class WeighException extends RuntimeException {

    public WeighException(String message) {
        super(message);
    }

    public WeighException(String message, Throwable cause) {
        super(message, cause);
    }
}
