/*
 * Polling wait for the asynchronous tests: checks the condition every 50 ms and fails with an
 * AssertionError naming what was awaited after 15 seconds.
 */
package com.quanevo.weigh.testutil;

import java.util.function.BooleanSupplier;

/** 测试等待工具 */
public final class TestSupport {

    private TestSupport() {
    }

    /** 轮询直到条件成立，15 秒未成立则失败 */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("等待超时: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing so the caller can still see it.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
