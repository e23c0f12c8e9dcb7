/*
 * JavaFX test helpers. The static block starts the toolkit once per JVM. call and run execute code
 * on the FX thread and wait for it. open queues an action that shows a modal dialog without
 * waiting. dialog, buttons and press find a showing dialog by window title and click its buttons,
 * so a test thread can drive a modal step by step.
 */
package com.quanevo.weigh.testutil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** JavaFX 测试工具：启动 FX 线程，在其上执行代码，并操作弹出的模态对话框 */
public final class Fx {

    static {
        try {
            // Throws IllegalStateException when the toolkit is already running, and the catch
            // absorbs it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // 同一 JVM 里别的测试类已启动
        }
        // Keeps the FX thread alive after the last window closes, so later tests in the same JVM
        // can still use it.
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /** 在 FX 线程上执行并等待结果，失败时以 AssertionError 抛出 */
    public static <T> T call(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // Must not be called on the FX thread: the queued task cannot run while get blocks
            // that thread, so the call ends in the 15-second timeout. ExecutionException is
            // unwrapped so the task's own failure appears.
            return result.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** 在 FX 线程上触发会弹出模态框的操作，不等待它返回 */
    public static void open(Runnable opener) {
        // Returns at once, because a modal dialog holds its FX task until it closes and call would
        // wait that long.
        Platform.runLater(opener);
    }

    /** 等待标题为 title 的对话框出现，返回其 DialogPane */
    public static DialogPane dialog(String title) {
        // Polls find on the FX thread every 50 ms until a showing stage with that title appears.
        TestSupport.waitUntil("对话框 " + title, () -> call(() -> find(title)) != null);
        return call(() -> find(title));
    }

    /** parent 之下文字为 text 的全部按钮（在 FX 线程上调用） */
    public static List<Button> buttons(Node parent, String text) {
        return parent.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).toList();
    }

    private static DialogPane find(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && title.equals(stage.getTitle()) && window.isShowing()) {
                // Assumes the stage's scene holds a node with the dialog-pane style class.
                return (DialogPane) stage.getScene().getRoot().lookup(".dialog-pane");
            }
        }
        return null;
    }

    /** 按下对话框中文字为 text 的按钮 */
    public static void press(DialogPane pane, String text) {
        run(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(text)) {
                    ((Button) pane.lookupButton(type)).fire();
                    return;
                }
            }
            // Thrown inside the FX task, so call rethrows it on the test thread.
            throw new AssertionError("没有按钮 " + text);
        });
        // 对话框关闭后其后续处理在 FX 线程上继续，排一个空任务等它完成
        run(() -> { });
    }
}
