/*
 * Runs the weighbridge list screen. On FXML initialization it takes the config and bridge services
 * from the App singleton and builds a column of cards, one per configured bridge, each with weigh,
 * edit and delete actions. Add, edit and delete go through modal dialogs whose results are written
 * back through the services. After each change refreshCards rebuilds the whole list from
 * configService instead of patching single cards. Enough quick clicks on the top area open a
 * global server configuration dialog, and the manual update check runs on a daemon thread that
 * hands its outcome back to the FX thread. The inner BridgeForm and DomainListEditor build dialog
 * contents and turn text fields into model values.
 */
package com.quanevo.weigh.ui.controller;

import com.quanevo.weigh.App;
import com.quanevo.weigh.exception.UpdateException;
import com.quanevo.weigh.model.DomainEntry;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.VersionInfo;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.service.BridgeService;
import com.quanevo.weigh.service.IConfigService;
import com.quanevo.weigh.service.IUpdateService;
import com.quanevo.weigh.ui.util.DialogTheme;
import com.quanevo.weigh.util.AppConstants;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地磅列表控制器
 * 卡片式布局，支持新增/编辑/删除地磅设备
 */
public class BridgeListController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(BridgeListController.class);

    /**
     * The card container that refreshCards empties and refills; it holds either one card per
     * bridge or a single empty-state label.
     */
    @FXML private VBox cardList;
    @FXML private HBox topBar;

    // 检查更新按钮
    @FXML private Button btnCheckUpdate;

    /**
     * These are set only in initialize, so every handler and helper that reads them relies on
     * initialize having run first.
     */
    private IConfigService configService;
    private BridgeService bridgeService;

    // 顶栏连续点击检测
    private int secretClickCount = 0;
    /**
     * Click-sequence state for onSecretAreaClick; it is read and written only from FX event
     * handlers, so it needs no synchronization.
     */
    private long lastSecretClickTime = 0;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The services must be assigned before refreshCards, which reads configService to build
        // the first set of cards.
        App app = App.getInstance();
        this.configService = app.getConfigService();
        this.bridgeService = app.getBridgeService();
        refreshCards();
    }

    // region 顶栏连续点击

    /**
     * 顶栏点击事件 - 连续点击进入配置
     */
    @FXML
    private void onSecretAreaClick(MouseEvent event) {
        // The window is measured from the previous click, not from the first one, so clicks that
        // each come within SECRET_CLICK_WINDOW_MS of the last keep counting. If the threshold were
        // five, clicks 300 ms apart would open the dialog on the fifth click, and a long pause
        // before that click would restart the count at one.
        long now = System.currentTimeMillis();

        // 如果距上次点击超过窗口时间，重置计数
        if (now - lastSecretClickTime > AppConstants.SECRET_CLICK_WINDOW_MS) {
            secretClickCount = 0;
        }

        lastSecretClickTime = now;
        secretClickCount++;

        if (secretClickCount >= AppConstants.SECRET_CLICK_COUNT) {
            // The count is reset before the blocking dialog opens, so a new sequence of clicks has
            // to start from zero.
            secretClickCount = 0;
            showServerConfigDialog();
        }
    }

    /**
     * 弹出服务器配置对话框（多域名管理）
     */
    private void showServerConfigDialog() {
        // The dialog is filled from the current server config. Only the Save button yields a fresh
        // ServerConfig, so Cancel or closing the window saves nothing.
        Dialog<ServerConfig> dialog = new Dialog<>();
        dialog.setTitle("全局服务器配置");
        dialog.setHeaderText("配置上报域名（可多个，同时推送）");
        DialogTheme.apply(dialog.getDialogPane());

        ButtonType saveType = new ButtonType("保存", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, DialogTheme.CANCEL);

        ServerConfig current = configService.getServerConfig();

        VBox content = new VBox(14);
        content.setPadding(new Insets(16));

        Label domainsTitle = fieldLabel("上报域名列表（别名用于界面展示，真实地址用于连接）:");
        // The editor shows one row per existing entry, or a single blank row when there are none.
        DomainListEditor domains = new DomainListEditor(current.getServerEntries());

        CheckBox perBridgeCheck = new CheckBox("允许单磅独立配置域名");
        perBridgeCheck.setSelected(current.isPerBridgeOverrideEnabled());

        content.getChildren().addAll(domainsTitle, domains.getRoot(), perBridgeCheck);
        dialog.getDialogPane().setContent(content);

        // The converter reads the editor's fields when the dialog closes, so rows added or deleted
        // while it was open are included.
        dialog.setResultConverter(btn -> {
            if (btn == saveType) {
                ServerConfig config = new ServerConfig();
                config.setServerEntries(domains.getEntries());
                config.setPerBridgeOverrideEnabled(perBridgeCheck.isSelected());
                return config;
            }
            return null;
        });

        dialog.showAndWait().ifPresent(config -> {
            // The check runs after the dialog has closed. A list with no non-blank URL is not
            // saved, and the previous configuration stays in effect. The editor's rows are checked,
            // because getServerEntries() falls back to the defaults for an empty list.
            if (domains.getEntries().isEmpty()) {
                showAlert("错误", "至少配置一个上报域名");
                return;
            }
            configService.saveServerConfig(config);
            log.info("服务器配置已更新: 域名数={}, 单磅独立配置={}", config.getServerEntries().size(), config.isPerBridgeOverrideEnabled());
        });
    }

    // endregion

    // region 卡片列表

    /** 刷新地磅卡片列表 */
    private void refreshCards() {
        // Clearing first means each refresh replaces every card. Handlers on old cards point to
        // bridge objects from the previous getBridges call.
        cardList.getChildren().clear();

        List<WeighBridge> bridges = configService.getBridges();
        if (bridges.isEmpty()) {
            Label empty = new Label("暂无地磅设备，请点击上方 [新增地磅] 按钮添加");
            empty.getStyleClass().add("empty-state");
            cardList.getChildren().add(empty);
            return;
        }

        // Cards appear in the order configService returns the bridges.
        for (WeighBridge bridge : bridges) {
            cardList.getChildren().add(createCard(bridge));
        }
    }

    /** 创建地磅卡片 */
    private VBox createCard(WeighBridge bridge) {
        // Every button handler captures this bridge instance, so the edit dialog changes the same
        // object that the card was built from.
        VBox card = new VBox(8);
        card.setPadding(new Insets(15));
        card.getStyleClass().add("bridge-card");

        Label nameLabel = new Label(bridge.getName());
        nameLabel.getStyleClass().add("bridge-name");

        // 聚合显示该地磅所有设备编号
        String idSummary = summarizeDeviceIds(bridge);
        Label idLabel = new Label("设备编号: " + idSummary);
        idLabel.getStyleClass().add("bridge-id");

        HBox buttonBar = new HBox(8);

        Button startBtn = new Button("开始称重");
        startBtn.getStyleClass().add("btn-success");
        startBtn.setOnAction(e -> openWeighWindow(bridge));

        Button editBtn = new Button("编辑");
        editBtn.getStyleClass().add("btn-primary");
        editBtn.setOnAction(e -> showEditDialog(bridge));

        Button deleteBtn = new Button("删除");
        deleteBtn.getStyleClass().add("btn-danger");
        deleteBtn.setOnAction(e -> confirmDelete(bridge));

        buttonBar.getChildren().addAll(startBtn, editBtn, deleteBtn);
        card.getChildren().addAll(nameLabel, idLabel, buttonBar);

        return card;
    }

    /**
     * 将地磅下所有设备编号拼接成可读字符串（去空、去空白）
     */
    private String summarizeDeviceIds(WeighBridge bridge) {
        // Flattens every list in the map, in the map's iteration order, skipping null lists and
        // null or blank ids and trimming the rest. For example, {a: [" X1 ", ""], b: null} gives
        // "X1", and a map whose ids are all blank gives "未配置".
        Map<String, List<String>> ids = bridge.getDeviceIds();
        if (ids == null || ids.isEmpty()) return "未配置";
        List<String> values = new ArrayList<>();
        for (List<String> list : ids.values()) {
            if (list == null) continue;
            for (String v : list) {
                if (v != null && !v.isBlank()) values.add(v.trim());
            }
        }
        return values.isEmpty() ? "未配置" : String.join(", ", values);
    }

    /** 打开称重窗口 */
    private void openWeighWindow(WeighBridge bridge) {
        try {
            // Each click opens a new, non-modal Stage, so several weigh windows can be open at
            // once, even for the same bridge. Any exception during loading, styling or setup is
            // logged and shown in an error alert.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/take-weight.fxml"));
            Scene scene = new Scene(loader.load(), 900, 670);
            scene.getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());

            TakeWeightController controller = loader.getController();
            // 称重窗口保存配置后刷新卡片列表
            controller.setOnConfigSaved(this::refreshCards);
            controller.setWeighBridge(bridge, configService.getServerConfig());

            Stage stage = new Stage();
            stage.setTitle("称重 - " + bridge.getName());
            stage.setScene(scene);
            stage.setMinWidth(800);
            stage.setMinHeight(600);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/logo/logo.png")));
            stage.show();

        } catch (Exception e) {
            log.error("打开称重窗口失败", e);
            showAlert("错误", "打开称重窗口失败: " + e.getMessage());
        }
    }

    // endregion

    // region 顶栏按钮

    /** 新增地磅 */
    @FXML
    private void onAddBridge() {
        showAddDialog();
    }

    /** 检查更新（手动触发，有结果即弹窗） */
    @FXML
    private void onCheckUpdate() {
        // The volatile flag together with the disabled button blocks a second check while one is
        // running. Both are set here on the FX thread and cleared only inside the
        // Platform.runLater callback.
        if (updateChecking) {
            return;
        }
        updateChecking = true;
        btnCheckUpdate.setDisable(true);
        String originalText = btnCheckUpdate.getText();
        btnCheckUpdate.setText("检查中...");

        IUpdateService updateService = App.getInstance().getUpdateService();

        // The background thread ends in one of three outcomes: a newer version, an "already
        // latest" message with the current version, or an UpdateException turned into an error
        // message.
        Thread thread = new Thread(() -> {
            String errorMessage = null;
            boolean networkError = false;
            VersionInfo newVersion = null;

            try {
                Optional<VersionInfo> result = updateService.checkForUpdate(true);
                if (result.isPresent()) {
                    newVersion = result.get();
                } else {
                    errorMessage = "当前已是最新版本（v" + updateService.getCurrentVersion() + "）";
                }
            } catch (UpdateException e) {
                networkError = true;
                errorMessage = "检查更新失败：" + e.getMessage();
                log.warn("手动检查更新失败: {}", e.getMessage());
            }

            // Effectively final copies are needed because the runLater lambda cannot capture the
            // reassigned locals.
            final String resultMessage = errorMessage;
            final boolean isError = networkError;
            final VersionInfo finalVersion = newVersion;

            Platform.runLater(() -> {
                // The button and the flag are restored before any dialog is shown, so the check is
                // usable again even while the result dialog stays open.
                btnCheckUpdate.setDisable(false);
                btnCheckUpdate.setText(originalText);
                updateChecking = false;

                if (finalVersion != null) {
                    // 有新版本，打开更新弹窗
                    UpdateDialogController dialog = new UpdateDialogController(updateService);
                    dialog.showUpdateDialog(finalVersion);
                } else if (resultMessage != null) {
                    Alert alert = new Alert(isError ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
                    alert.setTitle(isError ? "检查更新" : "已是最新版本");
                    alert.setHeaderText(null);
                    alert.setContentText(resultMessage);
                    alert.getButtonTypes().setAll(DialogTheme.OK);
                    DialogTheme.apply(alert.getDialogPane());
                    alert.showAndWait();
                }
            });
        }, "manual-update-check");
        // As a daemon, the thread does not keep the JVM running if the application exits during a
        // slow check.
        thread.setDaemon(true);
        thread.start();
    }

    // 更新检查防重复标志
    private volatile boolean updateChecking = false;

    // endregion

    // region 对话框

    /** 新增地磅对话框 */
    private void showAddDialog() {
        // The default bridge here only seeds the form. Because isNew is true the name field starts
        // blank, and the domain editor, when shown, starts from the template's entries. On Save a
        // second default bridge is created and filled by the form.
        Dialog<WeighBridge> dialog = new Dialog<>();
        dialog.setTitle("新增地磅");
        dialog.setHeaderText("填写地磅信息");
        DialogTheme.apply(dialog.getDialogPane());

        ButtonType saveType = new ButtonType("保存", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, DialogTheme.CANCEL);

        WeighBridge template = bridgeService.createDefaultBridge("");
        BridgeForm form = new BridgeForm(template, true);

        dialog.getDialogPane().setContent(form.getContent());

        dialog.setResultConverter(btn -> {
            if (btn == saveType) {
                WeighBridge b = bridgeService.createDefaultBridge("");
                form.applyTo(b);
                return b;
            }
            return null;
        });

        dialog.showAndWait().ifPresent(b -> {
            // Validation runs after the dialog has closed, so a rejected bridge is not saved and
            // the user's input is lost, unlike the edit dialog.
            if (!bridgeService.validateBridge(b)) {
                showAlert("错误", "地磅名称不能为空");
                return;
            }
            bridgeService.saveBridge(b);
            refreshCards();
        });
    }

    /** 编辑地磅对话框 */
    private void showEditDialog(WeighBridge bridge) {
        // Editing works in place: applyTo writes into the bridge object shown on the card, and
        // updateBridge then persists it.
        Dialog<WeighBridge> dialog = new Dialog<>();
        dialog.setTitle("编辑地磅");
        dialog.setHeaderText(bridge.getName());
        DialogTheme.apply(dialog.getDialogPane());

        ButtonType saveType = new ButtonType("保存", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, DialogTheme.CANCEL);

        BridgeForm form = new BridgeForm(bridge, false);
        dialog.getDialogPane().setContent(form.getContent());
        // An empty name is refused as in the add dialog, before the form writes into the bridge,
        // and the dialog stays open.
        dialog.getDialogPane().lookupButton(saveType).addEventFilter(ActionEvent.ACTION, e -> {
            // Because of trim, a name of only spaces is refused too. Consuming the event in this
            // filter stops the button's default close action.
            if (form.nameField.getText().trim().isEmpty()) {
                showAlert("错误", "地磅名称不能为空");
                e.consume();
            }
        });

        dialog.setResultConverter(btn -> {
            if (btn == saveType) {
                // The passed bridge is changed only on Save. Cancel returns null and leaves its
                // fields as they were.
                form.applyTo(bridge);
                return bridge;
            }
            return null;
        });

        dialog.showAndWait().ifPresent(b -> {
            configService.updateBridge(b);
            refreshCards();
        });
    }

    /** 删除确认 */
    private void confirmDelete(WeighBridge bridge) {
        // Only a button whose data is OK_DONE removes the bridge. Cancelling or closing the alert
        // leaves the list as it is.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("确认删除");
        alert.setHeaderText("删除地磅设备");
        alert.setContentText("确定要删除 " + bridge.getName() + " 吗?");
        alert.getButtonTypes().setAll(DialogTheme.OK, DialogTheme.CANCEL);
        DialogTheme.apply(alert.getDialogPane());

        alert.showAndWait().ifPresent(type -> {
            if (type.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                // The removal is by id, and the list is then rebuilt from the remaining bridges.
                configService.removeBridge(bridge.getId());
                refreshCards();
            }
        });
    }

    // endregion

    // region 辅助

    private void showAlert(String title, String message) {
        // Every use of this helper shows an ERROR alert, including validation messages.
        // showAndWait blocks the calling handler until the user dismisses it.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(DialogTheme.OK);
        DialogTheme.apply(alert.getDialogPane());
        alert.showAndWait();
    }

    /**
     * Applies the shared field-label style class that both dialogs use for their captions.
     */
    private Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return label;
    }

    /**
     * 应用关闭事件处理：退出 JavaFX 应用
     */
    public void onAppClose() {
        // Platform.exit ends the JavaFX runtime, which closes every window, including open weigh
        // windows.
        Platform.exit();
    }

    // endregion

    /**
     * 新增/编辑地磅表单
     */
    private class BridgeForm {
        /**
         * BridgeForm is a non-static inner class because it reads the outer controller's
         * configService and uses its fieldLabel helper.
         */
        private final TextField nameField = new TextField();
        private final DomainListEditor domainEditor;

        private final VBox content = new VBox(12);

        BridgeForm(WeighBridge bridge, boolean isNew) {
            // 地磅名称
            nameField.setPromptText("地磅名称");
            nameField.getStyleClass().add("field-input");
            if (!isNew) nameField.setText(bridge.getName());

            content.setPadding(new Insets(16));
            content.getChildren().addAll(fieldLabel("地磅名称:"), nameField);

            // 仅在全局允许单磅独立配置时显示域名编辑
            boolean perBridge = configService.getServerConfig().isPerBridgeOverrideEnabled();
            if (perBridge) {
                List<DomainEntry> existingEntries = bridge.getServerEntries();
                domainEditor = new DomainListEditor(existingEntries);
                content.getChildren().addAll(
                        fieldLabel("上报域名（留空则用全局）:"), domainEditor.getRoot());
            } else {
                domainEditor = null;
            }
        }

        VBox getContent() { return content; }

        /**
         * The name is stored trimmed. With the domain editor shown, an editor with no non-blank
         * URL stores null for the server entries, which the field label presents as using the
         * global domains. Without the editor, the bridge's existing server entries are left as
         * they are.
         */
        void applyTo(WeighBridge bridge) {
            bridge.setName(nameField.getText().trim());
            if (domainEditor != null) {
                List<DomainEntry> entries = domainEditor.getEntries();
                bridge.setServerEntries(entries.isEmpty() ? null : entries);
            }
        }
    }

    /**
     * 域名列表编辑器
     * 每行：别名 TextField + 真实地址 TextField + 删除按钮；顶部工具栏：添加 + 生产/测试 预设快捷按钮
     */
    private static class DomainListEditor {
        /**
         * nameFields, urlFields and rows are parallel lists kept index-aligned: addRow appends to
         * all three, and a row's delete button removes its own objects from each. rowsBox
         * additionally holds the header as its first child.
         */
        private final VBox root = new VBox(8);
        private final VBox rowsBox = new VBox(6);
        private final List<TextField> nameFields = new ArrayList<>();
        private final List<TextField> urlFields = new ArrayList<>();
        private final List<HBox> rows = new ArrayList<>();

        DomainListEditor(List<DomainEntry> initial) {
            // 工具栏
            Button addBtn = new Button("+ 添加域名");
            addBtn.getStyleClass().add("btn-small");
            // The plain add button appends an empty row. The two preset buttons below append the
            // production or test default URL with a fixed alias.
            addBtn.setOnAction(e -> addRow("", ""));

            Button prodBtn = new Button("+ 生产");
            prodBtn.getStyleClass().add("btn-small");
            prodBtn.setOnAction(e -> addRow("生产环境", ServerConfig.ServerEnv.PRODUCTION.getDefaultUrl()));
            Button devBtn = new Button("+ 测试");
            devBtn.getStyleClass().add("btn-small");
            devBtn.setOnAction(e -> addRow("测试环境", ServerConfig.ServerEnv.DEV.getDefaultUrl()));

            HBox toolbar = new HBox(6, addBtn, prodBtn, devBtn);
            root.getChildren().add(toolbar);

            // 行容器用 ScrollPane 包裹：域名加多后列表滚动，弹窗不再被撑得过长
            ScrollPane scroll = new ScrollPane(rowsBox);
            scroll.setFitToWidth(true);
            scroll.setPrefHeight(160);   // 默认可见约两三行
            scroll.setMaxHeight(220);    // 内容再多也封顶，多余靠滚动浏览
            scroll.setMinHeight(60);     // 空/少行时不会被压没
            scroll.getStyleClass().add("scroll-list");
            root.getChildren().add(scroll);

            // 表头：别名列 + 真实地址列对齐
            HBox header = new HBox(6,
                    sizedLabel("别名", 110),   // 与别名输入框同宽
                    sizedLabel("真实地址 (wss://...)", 300));
            rowsBox.getChildren().add(header);

            // 既有行（或一行空白）
            if (initial != null && !initial.isEmpty()) {
                // Existing entries become rows in list order. A null or empty list still gets one
                // blank row so that there is something to type into.
                for (DomainEntry e : initial) addRow(e.getName(), e.getUrl());
            } else {
                addRow("", "");
            }
        }

        private static Label sizedLabel(String text, double width) {
            Label l = new Label(text);
            l.getStyleClass().add("field-label");
            l.setPrefWidth(width);
            return l;
        }

        VBox getRoot() { return root; }

        void addRow(String name, String url) {
            // 别名输入框固定窄宽
            TextField nameTf = new TextField(name == null ? "" : name);
            nameTf.setPromptText("别名（如：A系统）");
            nameTf.getStyleClass().add("field-input");
            nameTf.setPrefWidth(110);
            nameTf.setMinWidth(80);
            nameTf.setMaxWidth(110);

            // 真实地址是主要输入，随行宽伸展
            TextField urlTf = new TextField(url == null ? "" : url);
            urlTf.setPromptText("wss://your-server.com");
            urlTf.getStyleClass().add("field-input");
            urlTf.setPrefWidth(300);
            HBox.setHgrow(urlTf, Priority.ALWAYS);

            nameFields.add(nameTf);
            urlFields.add(urlTf);

            Button del = new Button("删除");
            del.getStyleClass().add("btn-small");
            del.setMinWidth(Region.USE_PREF_SIZE);
            del.setMaxWidth(Region.USE_PREF_SIZE);

            HBox row = new HBox(6, nameTf, urlTf, del);
            rows.add(row);

            // Removal goes by object identity in all four collections, which keeps the parallel
            // lists aligned no matter which row is deleted.
            del.setOnAction(e -> {
                rowsBox.getChildren().remove(row);
                rows.remove(row);
                nameFields.remove(nameTf);
                urlFields.remove(urlTf);
            });

            rowsBox.getChildren().add(row);
        }

        /** 收集非空行 -> 域名列表（name/url）；name 留空时取 URL 的 host 作为默认名称 */
        List<DomainEntry> getEntries() {
            List<DomainEntry> entries = new ArrayList<>();
            // Using the smaller size guards the loop against the two field lists ever differing in
            // length.
            int n = Math.min(nameFields.size(), urlFields.size());
            for (int i = 0; i < n; i++) {
                // Rows are read in display order. A row with a blank URL is skipped even if its
                // alias is filled in.
                String url = urlFields.get(i).getText().trim();
                if (url.isBlank()) continue;
                String name = nameFields.get(i).getText().trim();
                if (name.isBlank()) {
                    try {
                        String host = URI.create(url).getHost();
                        name = (host != null && !host.isBlank()) ? host : ("服务器 " + (i + 1));
                    } catch (Exception e) {
                        name = "服务器 " + (i + 1);
                    }
                }
                entries.add(new DomainEntry(name, url));
            }
            return entries;
        }
    }
}
