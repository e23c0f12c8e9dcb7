/*
 * Signals a failed version-update check, keeping the message and, when given, the underlying
 * cause.
 */
package com.quanevo.weigh.exception;

/**
 * 版本更新检查失败异常
 *
 * <p>版本接口不可达、返回非 200 或地址无效时抛出。</p>
 */
public class UpdateException extends WeighException {

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
