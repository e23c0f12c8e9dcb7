package com.quanevo.weigh.ui.controller;

import com.quanevo.weigh.model.VersionInfo;
import com.quanevo.weigh.service.IUpdateService;
import com.quanevo.weigh.ui.util.DialogTheme;
import com.quanevo.weigh.util.VersionComparator;

import java.awt.Desktop;
import java.net.URI;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDialogController {

    private static final Logger log = LoggerFactory.getLogger(UpdateDialogController.class);

    private final IUpdateService updateService;

    public UpdateDialogController(IUpdateService updateService) {
        this.updateService = updateService;
    }

    /**
     * Blocks in showAndWait until the user closes the dialog, so it must be called on the JavaFX
     * application thread. versionInfo must be non-null because its version is read for the header.
     */
    public void showUpdateDialog(VersionInfo versionInfo) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("发现新版本");
        dialog.setHeaderText("版本 " + versionInfo.getVersion() + " 已发布");
        DialogTheme.apply(dialog.getDialogPane());
        dialog.getDialogPane().setPrefWidth(450);

        VBox content = new VBox(12);
        content.setPadding(new Insets(16));

        Label currentLabel = new Label("当前版本: " + updateService.getCurrentVersion());
        currentLabel.getStyleClass().add("field-label");
        content.getChildren().add(currentLabel);

        Label latestLabel = new Label("最新版本: " + versionInfo.getVersion());
        latestLabel.getStyleClass().add("field-label");
        content.getChildren().add(latestLabel);

        if (versionInfo.getReleaseDate() != null) {
            Label dateLabel = new Label("发布日期: " + versionInfo.getReleaseDate());
            dateLabel.getStyleClass().add("field-label");
            content.getChildren().add(dateLabel);
        }

        if (versionInfo.getReleaseNotes() != null && !versionInfo.getReleaseNotes().isEmpty()) {
            Label notesLabel = new Label("更新说明:");
            notesLabel.getStyleClass().add("settings-panel-title");
            content.getChildren().add(notesLabel);

            Text notesText = new Text(versionInfo.getReleaseNotes());
            notesText.setWrappingWidth(400);
            notesText.setStyle("-fx-fill: -text-primary; -fx-font-size: 13;");
            content.getChildren().add(notesText);
        }

        // A null minimum version never makes the update mandatory. Otherwise the update is
        // mandatory only when VersionComparator ranks the current version below the minimum.
        boolean mandatory = versionInfo.getMinimumVersion() != null
                && VersionComparator.compare(updateService.getCurrentVersion(), versionInfo.getMinimumVersion()) < 0;

        if (mandatory) {
            Label warning = new Label("当前版本过低，必须更新才能继续使用");
            warning.setStyle("-fx-text-fill: -danger; -fx-font-weight: bold;");
            content.getChildren().add(warning);
        }

        dialog.getDialogPane().setContent(content);

        ButtonType downloadBtn = new ButtonType("下载更新", ButtonBar.ButtonData.OK_DONE);
        ButtonType skipBtn = new ButtonType("跳过此版本", ButtonBar.ButtonData.NO);
        ButtonType laterBtn = new ButtonType("稍后提醒", ButtonBar.ButtonData.CANCEL_CLOSE);

        // A mandatory update drops the skip button so that version cannot be recorded as skipped.
        // "Later" still just closes the dialog, with no further action.
        if (mandatory) {
            dialog.getDialogPane().getButtonTypes().addAll(downloadBtn, laterBtn);
        } else {
            dialog.getDialogPane().getButtonTypes().addAll(downloadBtn, skipBtn, laterBtn);
        }

        // ButtonTypes are new on every call, so identity comparison matches only this dialog's
        // buttons. "Later", or an empty result, does nothing.
        dialog.showAndWait().ifPresent(btn -> {
            if (btn == downloadBtn) {
                openDownloadUrl(versionInfo);
            } else if (btn == skipBtn) {
                updateService.skipVersion(versionInfo.getVersion());
            }
        });
    }

    /**
     * When Desktop is unsupported and the OS name matches neither mac nor win, nothing opens and
     * no fallback dialog appears.
     */
    private void openDownloadUrl(VersionInfo versionInfo) {
        String url = versionInfo.getDownloadUrlForCurrentOS();
        try {
            if (Desktop.isDesktopSupported()) {
                // A null or malformed URL throws here and ends in the copy dialog below.
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                String os = System.getProperty("os.name", "").toLowerCase();
                // Pass the URL as a single argument so it cannot inject extra command arguments
                if (os.contains("mac")) {
                    Runtime.getRuntime().exec(new String[]{"open", url});
                } else if (os.contains("win")) {
                    Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
                }
            }
        } catch (Exception e) {
            log.warn("无法打开浏览器下载链接", e);
            showUrlCopyDialog(url);
        }
    }

    private void showUrlCopyDialog(String url) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("下载链接");
        alert.setHeaderText("请复制以下链接到浏览器下载:");
        // A read-only TextArea keeps the URL selectable for copying while preventing edits.
        TextArea area = new TextArea(url);
        area.setEditable(false);
        area.setWrapText(true);
        area.getStyleClass().add("code-area");
        alert.getDialogPane().setContent(area);
        // Replaces the alert's default buttons with the shared themed OK.
        alert.getButtonTypes().setAll(DialogTheme.OK);
        DialogTheme.apply(alert.getDialogPane());
        alert.showAndWait();
    }
}
