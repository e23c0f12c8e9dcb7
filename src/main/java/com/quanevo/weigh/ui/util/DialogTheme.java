package com.quanevo.weigh.ui.util;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

/** 弹窗统一样式：注入应用样式表。 */
public final class DialogTheme {

    /**
     * Resolved once at class load. The stylesheet must be on the classpath, or initialising this
     * class fails.
     */
    private static final String CSS = DialogTheme.class.getResource("/css/app.css").toExternalForm();

    public static final ButtonType OK = new ButtonType("确定", ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType CANCEL = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
    public static final ButtonType CLOSE = new ButtonType("关闭", ButtonBar.ButtonData.CANCEL_CLOSE);

    private DialogTheme() {}

    public static void apply(DialogPane pane) {
        if (pane == null) {
            return;
        }
        // The contains check lets apply run repeatedly on one pane without stacking the
        // stylesheet.
        if (!pane.getStylesheets().contains(CSS)) {
            pane.getStylesheets().add(CSS);
        }
        pane.getStyleClass().add("dialog-pane");
    }
}
