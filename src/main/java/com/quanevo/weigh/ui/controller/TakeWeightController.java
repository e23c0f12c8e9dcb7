/*
 * Drives the live weighing screen for one weigh bridge: it loads the bridge's saved settings into
 * the form, lists serial ports and builds one device-ID editor per server domain, then starts a
 * session as soon as a usable port is configured. Weight readings from the serial service go to
 * the LCD display and are handed to the session service, while connection, error and raw-byte
 * events update status dots and labels on the JavaFX thread. Start and Save both pass through
 * saveBridgeConfig, which copies every form value back into the bridge, persists it and fires the
 * optional saved callback. Raw mode, the example-script dialog and the colour and font controls
 * work beside the session, and closing the window shuts the session service down.
 */
package com.quanevo.weigh.ui.controller;

import com.quanevo.weigh.App;
import com.quanevo.weigh.model.DomainEntry;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.model.WeighData;
import com.quanevo.weigh.service.IConfigService;
import com.quanevo.weigh.service.IParseService;
import com.quanevo.weigh.service.ISerialPortService;
import com.quanevo.weigh.service.ParseService;
import com.quanevo.weigh.service.SerialPortService;
import com.quanevo.weigh.service.WeighSessionService;
import com.quanevo.weigh.ui.component.LCDDisplay;
import com.quanevo.weigh.ui.util.DialogTheme;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时称重界面控制器
 */
public class TakeWeightController implements Initializable {

    private static final Logger log =
            LoggerFactory.getLogger(TakeWeightController.class);

    /**
     * Injected by the FXML loader, so each name must match an fx:id in the view.
     */
    @FXML private BorderPane rootPane;
    @FXML private Label deviceNameLabel;
    @FXML private Circle portStatusDot;
    @FXML private Label portStatusLabel;
    @FXML private Circle wsStatusDot;
    @FXML private Label wsStatusLabel;
    @FXML private LCDDisplay lcdDisplay;
    @FXML private VBox settingsPanel;
    @FXML private VBox deviceIdContainer;
    @FXML private ComboBox<String> portCombo;
    @FXML private TextField baudRateField;
    @FXML private TextField delimiterField;
    @FXML private TextField bgColorField;
    @FXML private ColorPicker bgColorPicker;
    @FXML private TextField fontColorField;
    @FXML private ColorPicker fontColorPicker;
    @FXML private Slider fontSizeSlider;
    @FXML private Label rawDataLabel;
    @FXML private Button rawModeBtn;
    @FXML private TextArea parseCodeArea;
    @FXML private Button startBtn;
    @FXML private Button stopBtn;
    @FXML private Button saveConfigBtn;

    /**
     * Both stay null until setWeighBridge runs, and saveBridgeConfig does nothing while bridge is
     * null.
     */
    private WeighBridge bridge;
    private ServerConfig serverConfig;
    /**
     * The session service is built around this same instance, so listeners added here see the port
     * the session opens.
     */
    private final ISerialPortService serialService = new SerialPortService();
    private IConfigService configService;
    private IParseService parseService;
    private WeighSessionService sessionService;
    /**
     * Maps each domain URL to the text fields currently shown for it. Insertion order follows the
     * domain order, so the saved ID map keeps that order.
     */
    private final Map<String, List<TextField>> deviceIdFields = new LinkedHashMap<>();
    private Runnable onConfigSaved;
    /**
     * Volatile because serial callbacks may run off the JavaFX thread; it only tracks whether the
     * raw-mode button is in its stop state.
     */
    private volatile boolean rawMode = false;
    /** Set while the background picker follows its text field. */
    private boolean bgColorFollowing = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The config and parse services come from the shared App instance, while the session
        // service is made per controller and owns the connections for this screen.
        App app = App.getInstance();
        this.configService = app.getConfigService();
        this.parseService = app.getParseService();
        this.sessionService = new WeighSessionService(serialService, configService);

        // 注册回调
        serialService.onData().addListener(this::onWeighData);
        // Serial errors turn the port dot red and show a modal alert. runLater moves both onto the
        // JavaFX thread whatever thread raised the error.
        serialService.onError().addListener(msg ->
                Platform.runLater(() -> {
                    setPortStatus(false, msg);
                    showAlert(Alert.AlertType.ERROR, "串口异常", msg);
                })
        );
        serialService.onConnection().addListener(connected ->
                Platform.runLater(() -> setPortStatus(connected, connected ? "串口已连接" : "串口已断开"))
        );
        // Raw frames are shown as spaced hex in the raw-data label. For example, bytes 0x02 0x3D
        // display as "02 3D".
        serialService.onRawData().addListener(bytes ->
                Platform.runLater(() -> rawDataLabel.setText(bytesToHex(bytes)))
        );
        sessionService.onConnection().addListener(connected ->
                Platform.runLater(() -> setWsStatus(connected))
        );
        // A server error does not show an alert. It only recolours and recounts the server status,
        // as if the servers were not all connected.
        sessionService.onError().addListener(msg ->
                Platform.runLater(() -> setWsStatus(false))
        );

        // 颜色联动
        bgColorField.textProperty().addListener((obs, old, val) -> {
            // Half-typed text does not parse as a colour, so the picker only follows once the text
            // is valid. The background is still updated on every keystroke. While the picker
            // follows the field it writes nothing back, so text such as "#203" stays as typed.
            bgColorFollowing = true;
            try { bgColorPicker.setValue(Color.web(val)); } catch (Exception ignored) {}
            bgColorFollowing = false;
            updateBackground();
        });
        bgColorPicker.valueProperty().addListener((obs, old, val) -> {
            if (!bgColorFollowing) {
                // The picker value is written back as six-digit lowercase hex, which then
                // re-enters the field listener above and repaints the background.
                bgColorField.setText(toHexString(val));
            }
            updateBackground();
        });
        fontColorField.textProperty().addListener((obs, old, val) -> {
            // Any exception from the display for text it cannot take is swallowed, so typing a
            // half-finished colour leaves the last good colour shown.
            try { lcdDisplay.setFontColor(val); } catch (Exception ignored) {}
        });
        fontColorPicker.valueProperty().addListener((obs, old, val) -> {
            // Setting the field already fires its listener, which sets the font colour; the direct
            // call here applies the same value again.
            fontColorField.setText(toHexString(val));
            lcdDisplay.setFontColor(toHexString(val));
        });

        // 字号滑块
        fontSizeSlider.valueProperty().addListener((obs, old, val) ->
                lcdDisplay.setFontSize(val.intValue())
        );

        // 设置窗口关闭事件
        Platform.runLater(() -> {
            // Deferred with runLater so the scene and its window are read after initialize has
            // returned. The close request then runs cleanup, which shuts the session service down.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            if (stage != null) {
                stage.setOnCloseRequest(e -> cleanup());
            }
        });
    }

    /**
     * Must be called once after FXML loading. Setting the text fields fires the colour listeners,
     * so the picker and the background follow the saved colours before the explicit display calls
     * below.
     */
    public void setWeighBridge(WeighBridge bridge, ServerConfig serverConfig) {
        this.bridge = bridge;
        this.serverConfig = serverConfig;

        // 加载数据
        deviceNameLabel.setText(bridge.getName());
        baudRateField.setText(String.valueOf(bridge.getBaudRate()));
        delimiterField.setText(bridge.getDelimiter());
        bgColorField.setText(bridge.getBackgroundColor());
        fontColorField.setText(bridge.getFontColor());
        fontSizeSlider.setValue(bridge.getFontSize());

        // A bridge with no saved script shows the default parse script. A saved empty string is
        // kept as is, since only null falls back.
        if (bridge.getParseCode() != null) {
            parseCodeArea.setText(bridge.getParseCode());
        } else {
            parseCodeArea.setText(ParseService.getDefaultParseCode());
        }

        // The order below matters. Ports are refreshed before the auto-start, which checks the
        // saved port against the combo list, and the device-ID rows are built first because
        // starting saves the config. With no rows built, collectDeviceIds would write null over
        // the bridge's saved IDs.
        updateBackground();
        lcdDisplay.setFontColor(bridge.getFontColor());
        lcdDisplay.setFontSize(bridge.getFontSize());

        // 刷新串口列表
        onRefreshPorts();

        // 动态渲染每域名的设备编号输入框
        rebuildDeviceIdRows();

        // 已配置时一打开就自动连串口与服务器；否则展开配置面板引导填写
        autoStartIfNeeded();
    }

    /** 按当前 bridge 解析出的各域名，重绘设备编号输入框（支持多编号的 chip 行） */
    private void rebuildDeviceIdRows() {
        // Old rows and fields are dropped first, so calling this again does not duplicate rows.
        // With no session service the container is left empty.
        deviceIdFields.clear();
        deviceIdContainer.getChildren().clear();
        if (sessionService == null) {
            return;
        }
        // 取已保存的全量映射
        Map<String, List<String>> existing = bridge.getDeviceIds();

        // Entries with a blank URL get no row, because the URL is the key under which IDs are
        // saved.
        for (DomainEntry entry : sessionService.resolveDomainEntries(bridge, serverConfig)) {
            String url = entry.getUrl();
            if (url == null || url.isBlank()) {
                continue;
            }
            List<TextField> fields = new ArrayList<>();
            deviceIdFields.put(url, fields);

            String displayName = (entry.getName() == null || entry.getName().isBlank())
                    ? "服务器" : entry.getName();
            Label nameLabel = new Label(displayName);
            nameLabel.getStyleClass().add("field-label");
            nameLabel.setWrapText(true);
            nameLabel.setMaxWidth(180);

            VBox rowsBox = new VBox(6);
            // Saved IDs for this URL each get a prefilled row, and one empty row is always added
            // after them. A domain with IDs A1 and A2 shows three rows: A1, A2 and an empty one.
            List<String> saved = existing == null ? null : existing.get(url);
            if (saved != null) {
                for (String id : saved) {
                    rowsBox.getChildren().add(makeIdRow(rowsBox, fields, id));
                }
            }
            // 始终保留至少一行输入框，方便新增；再带一个 + 按钮追加更多
            rowsBox.getChildren().add(makeIdRow(rowsBox, fields, null));

            Button addBtn = new Button("+");
            addBtn.getStyleClass().add("btn-small");
            addBtn.setMinWidth(Region.USE_PREF_SIZE);
            // Each click appends another empty row that shares this domain's field list, so its
            // text is collected on save.
            addBtn.setOnAction(e -> rowsBox.getChildren().add(makeIdRow(rowsBox, fields, null)));

            HBox row = new HBox(8, nameLabel, rowsBox, addBtn);
            row.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(rowsBox, Priority.ALWAYS);
            deviceIdContainer.getChildren().add(row);
        }

        // The placeholder label is not a field, so collectDeviceIds finds no domains and saves
        // null IDs.
        if (deviceIdFields.isEmpty()) {
            Label empty = new Label("无可用域名（请先在全局配置中添加）");
            empty.getStyleClass().add("field-label");
            deviceIdContainer.getChildren().add(empty);
        }
    }

    /** 构造一行「设备编号输入 + 删除」，value 为初始值（null 则空） */
    private HBox makeIdRow(VBox rowsBox, List<TextField> fields, String value) {
        TextField tf = new TextField();
        tf.setPromptText("该系统中的设备编号");
        tf.getStyleClass().add("field-input");
        tf.setPrefWidth(150);
        // Null or blank values give an empty field, so only the prompt text shows.
        if (value != null && !value.isBlank()) {
            tf.setText(value);
        }
        // The field is registered in the domain's list at creation, so it is collected even if
        // never edited.
        fields.add(tf);

        Button removeBtn = new Button("−");
        removeBtn.getStyleClass().add("btn-small");
        removeBtn.setMinWidth(Region.USE_PREF_SIZE);
        // The row is found through the HBox that holds this field, and the field is also dropped
        // from the list. Removing every row of a domain is allowed, and the + button can add new
        // ones.
        removeBtn.setOnAction(e -> {
            // 同时剔除对应输入框，避免其内容进入保存
            rowsBox.getChildren().removeIf(node ->
                    node instanceof HBox hb && hb.getChildren().contains(tf));
            fields.remove(tf);
        });

        HBox row = new HBox(6, tf, removeBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** 从动态输入框收集各域名设备编号列表，写回 bridge.deviceIds（去空去重） */
    private void collectDeviceIds() {
        // Per domain, text is trimmed, blanks are skipped and duplicates keep their first place.
        // Fields " A1", "A1", "" and "B2" give [A1, B2]. Domains left with no IDs are omitted, and
        // if none remain the bridge gets null instead of an empty map.
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<TextField>> entry : deviceIdFields.entrySet()) {
            List<String> ids = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (TextField tf : entry.getValue()) {
                String v = tf.getText().trim();
                if (!v.isBlank() && seen.add(v)) {
                    ids.add(v);
                }
            }
            if (!ids.isEmpty()) {
                map.put(entry.getKey(), ids);
            }
        }
        bridge.setDeviceIds(map.isEmpty() ? null : map);
    }

    @FXML
    private void onToggleSettings() {
        setSettingsPanelVisible(!settingsPanel.isVisible(), true);
    }

    /**
     * 设置配置面板的显隐：同步置 visible 与 managed（隐藏时不占布局空间），并在展开时淡入
     */
    private void setSettingsPanelVisible(boolean visible, boolean animate) {
        // managed follows visible so a hidden panel takes no layout space.
        settingsPanel.setVisible(visible);
        settingsPanel.setManaged(visible);
        // Only the toggle button animates. Programmatic opens pass animate=false and, like
        // closing, reset opacity to 1 so an interrupted fade cannot leave the panel transparent.
        if (visible && animate) {
            settingsPanel.setOpacity(0);
            FadeTransition fade = new FadeTransition(Duration.millis(150), settingsPanel);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.play();
        } else {
            settingsPanel.setOpacity(1);
        }
    }

    @FXML
    private void onRefreshPorts() {
        portCombo.getItems().clear();
        // The list is rebuilt from the port scan, and the bridge's saved port is reselected even
        // when it is no longer present. autoStartIfNeeded relies on that to detect a missing port.
        portCombo.getItems().addAll(sessionService.getSerialService().getAvailablePorts());
        if (bridge != null && bridge.getPortName() != null) {
            portCombo.setValue(bridge.getPortName());
        }
    }

    /**
     * 手动开始：连接串口 + 服务器。为用户主动点击，连接失败给出明确提示。
     */
    @FXML
    private void onStart() {
        String portName = portCombo.getValue();
        if (portName == null || portName.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "提示", "请选择串口");
            return;
        }
        int baudRate;
        try {
            baudRate = Integer.parseInt(baudRateField.getText());
        } catch (NumberFormatException e) {
            showAlert(Alert.AlertType.ERROR, "错误", "波特率格式错误");
            return;
        }

        // On failure the URL list is checked again. An empty list means no domain has any device
        // ID, so the panel is opened; otherwise the failure is reported as the port not opening.
        if (!startSession(portName, baudRate)) {
            // 分清两种原因：已配置却开不了串口 vs 压根没填任何域名设备编号
            if (sessionService.resolveUrls(bridge, serverConfig).isEmpty()) {
                setSettingsPanelVisible(true, false);
                showAlert(Alert.AlertType.WARNING, "提示", "请先在配置面板填写至少一个域名的设备编号");
            } else {
                showAlert(Alert.AlertType.ERROR, "错误", "串口打开失败");
            }
        }
    }

    /**
     * 启动串口与各服务器上报会话。仅在会话启动成功时禁用「开始」按钮，
     * 失败时按钮保持可用，便于重试。
     *
     * @return true=已启动会话；false=未启动
     */
    private boolean startSession(String portName, int baudRate) {
        // Saving comes first so the session starts from the values just shown, and every start
        // also runs the saved callback. Start stays enabled on failure so the user can retry.
        saveBridgeConfig();
        boolean opened = sessionService.startSession(bridge, serverConfig,
                portName, baudRate, delimiterField.getText(), parseCodeArea.getText());
        if (opened) {
            startBtn.setDisable(true);
            stopBtn.setDisable(false);
        }
        return opened;
    }

    @FXML
    private void onSaveConfig() {
        saveBridgeConfig();
        showAlert(Alert.AlertType.INFORMATION, "保存", "配置已保存");
    }

    /**
     * 把当前界面配置落盘到 bridge 并写回全局 config（开始/保存复用）。
     * 这里不改动连接状态显示。
     */
    private void saveBridgeConfig() {
        // Without a bridge nothing is written, and neither persistence nor the callback happens.
        if (bridge == null) {
            return;
        }
        bridge.setPortName(portCombo.getValue());
        try {
            // An unparsable baud rate keeps the bridge's previous rate while all other fields are
            // still saved.
            bridge.setBaudRate(Integer.parseInt(baudRateField.getText().trim()));
        } catch (NumberFormatException ignored) {}
        bridge.setDelimiter(delimiterField.getText());
        bridge.setParseCode(parseCodeArea.getText());
        bridge.setBackgroundColor(bgColorField.getText());
        bridge.setFontColor(fontColorField.getText());
        bridge.setFontSize((int) fontSizeSlider.getValue());
        // Device IDs are gathered last, just before the bridge is handed to the config service.
        collectDeviceIds();

        configService.updateBridge(bridge);
        // 配置落盘后通知回调
        if (onConfigSaved != null) {
            onConfigSaved.run();
        }
    }

    /** 注入「配置保存后的回调」 */
    public void setOnConfigSaved(Runnable onConfigSaved) {
        this.onConfigSaved = onConfigSaved;
    }

    /**
     * 进入实时称重页时自动连接：已配置的设备一打开就连串口与服务器（无需手动点「开始」）；
     * 未配置、串口不存在或打不开时展开配置面板。
     * 串口下拉在进入前已由 setWeighBridge 刷新，据此判断所配串口是否仍存在。
     */
    private void autoStartIfNeeded() {
        String portName = portCombo.getValue();
        // The port must be both set and present in the freshly scanned list. A saved COM3 that is
        // missing from the scan opens the panel and no connection is tried.
        if (portName == null || portName.isEmpty() || !portCombo.getItems().contains(portName)) {
            // 未配置或串口不存在：展开面板引导配置
            setSettingsPanelVisible(true, false);
            return;
        }
        int baudRate;
        try {
            baudRate = Integer.parseInt(baudRateField.getText());
        } catch (NumberFormatException e) {
            setSettingsPanelVisible(true, false);
            return;
        }
        // 连接失败 → 展开面板待用户处理；成功则面板保持不变
        if (!startSession(portName, baudRate)) {
            setSettingsPanelVisible(true, false);
        }
    }

    @FXML
    private void onStop() {
        // Stopping always re-enables Start, even if no session was running.
        sessionService.stopSession();
        startBtn.setDisable(false);
        stopBtn.setDisable(true);
    }

    @FXML
    private void onToggleRawMode() {
        // Entering raw mode needs a port and a numeric baud rate. On a bad rate the flag and
        // button text stay unchanged.
        if (!rawMode) {
            String portName = portCombo.getValue();
            if (portName == null) {
                showAlert(Alert.AlertType.WARNING, "提示", "请选择串口");
                return;
            }
            int baudRate;
            try {
                baudRate = Integer.parseInt(baudRateField.getText());
            } catch (NumberFormatException e) {
                showAlert(Alert.AlertType.ERROR, "错误", "波特率格式错误");
                return;
            }
            // The flag and label change before the service call, so a second click always runs the
            // stop branch.
            rawMode = true;
            rawModeBtn.setText("停止采集");
            sessionService.startRawMode(portName, baudRate);
        } else {
            rawMode = false;
            rawModeBtn.setText("获取原始文本数据");
            sessionService.stopRawMode();
        }
    }

    @FXML
    private void onResetScript() {
        // Only the text area is reset. The bridge keeps its old script until the next save or
        // start.
        parseCodeArea.setText(ParseService.getDefaultParseCode());
    }

    @FXML
    private void onShowExamples() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("解析脚本示例");
        dialog.setHeaderText("点击复制按钮可复制脚本到剪贴板");
        DialogTheme.apply(dialog.getDialogPane());
        dialog.getDialogPane().getButtonTypes().add(DialogTheme.CLOSE);

        VBox content = new VBox(12);
        content.setPadding(new Insets(12));

        // Each example reads a string named rawData. Here, for the frame "=00.0521=00.0521", the
        // outer '=' are stripped, the last segment "00.0521" is reversed to "1250.00" and 1250 is
        // returned.
        addExample(content, "XK3190-A27E（公司模拟地磅） — 分隔符 0x3d",
                """
                (function() {
                    var trimmed = rawData.trim().replace(/^=|=$/g, '');
                    var segments = trimmed.split('=').filter(Boolean);
                    var latest = segments[segments.length - 1].split('').reverse().join('');
                    return parseFloat(parseFloat(latest).toFixed(4));
                })()""");

        // For a line such as "ST,GS, 12.50 kg", the split on commas and spaces keeps "12.50 kg",
        // the unit is removed and 12.5 is returned.
        addExample(content, "HTW-300（公司蓝牙秤） — 分隔符 0x0a",
                """
                (function() {
                    var trimmed = rawData.trim();
                    var parts = trimmed.split(/,\\s*/);
                    var weightPart = parts[parts.length - 1];
                    var weightStr = weightPart.replace(/ kg/, '');
                    return parseFloat(parseFloat(weightStr).toFixed(4));
                })()""");

        // The first character is the sign, the next seven are digits and the ninth holds the
        // decimal-place count. "+00123452" gives "00123" + "." + "45", which is 123.45.
        addExample(content, "XK3190-A9（货场大磅） — 分隔符 0x02",
                """
                (function() {
                    var sign = rawData[0];
                    var weightData = rawData.slice(1, 8);
                    var decimalPosition = parseInt(rawData[8], 10);
                    var weightStr = weightData.slice(0, weightData.length - decimalPosition) + '.' + weightData.slice(weightData.length - decimalPosition);
                    var weight = parseFloat(weightStr);
                    if (sign === '-') { weight = -weight; }
                    return weight;
                })()""");

        // Same frame layout as the large scale, then 0.1 is subtracted and the result divided by
        // 10. A parsed 100.1 returns 10.
        addExample(content, "XK3190-A9（货场小磅） — 分隔符 0x02",
                """
                (function() {
                    var sign = rawData[0];
                    var weightData = rawData.slice(1, 8);
                    var decimalPosition = parseInt(rawData[8], 10);
                    var weightStr = weightData.slice(0, weightData.length - decimalPosition) + '.' + weightData.slice(weightData.length - decimalPosition);
                    var weight = parseFloat(weightStr);
                    if (sign === '-') { weight = -weight; }
                    return parseFloat(((weight - 0.1) / 10).toFixed(2));
                })()""");

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(500);
        scroll.getStyleClass().add("scroll-list");
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(550);

        // Blocks until closed, because showAndWait keeps the dialog modal.
        dialog.showAndWait();
    }

    private void addExample(VBox container, String title, String code) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        box.getStyleClass().add("example-card");

        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("example-title");

        Button copyBtn = new Button("复制");
        copyBtn.getStyleClass().add("btn-small");
        // The button shows a copied state for 1.5 seconds and then restores its text and clears
        // its inline style. Each click starts its own pause.
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(code);
            Clipboard.getSystemClipboard().setContent(cc);
            copyBtn.setText("已复制");
            copyBtn.setStyle("-fx-text-fill: -success;");
            PauseTransition pause = new PauseTransition(Duration.seconds(1.5));
            pause.setOnFinished(ev -> {
                copyBtn.setText("复制");
                copyBtn.setStyle(null);
            });
            pause.play();
        });

        header.getChildren().addAll(titleLabel, new Region(), copyBtn);
        // The empty Region at index 1 grows to fill the row, pushing the copy button to the right
        // edge.
        HBox.setHgrow(header.getChildren().get(1), Priority.ALWAYS);

        TextArea codeArea = new TextArea(code);
        codeArea.setEditable(false);
        codeArea.setPrefRowCount(5);
        codeArea.setWrapText(true);
        codeArea.getStyleClass().add("code-area");

        box.getChildren().addAll(header, codeArea);
        container.getChildren().add(box);
    }

    /**
     * Only the display update is posted to the JavaFX thread. The reading is forwarded to the
     * session on the caller's thread.
     */
    private void onWeighData(WeighData data) {
        Platform.runLater(() -> lcdDisplay.setValue(data.getWeight()));
        sessionService.handleWeighData(data);
    }

    private void setPortStatus(boolean connected, String text) {
        Color color = connected ?
                Color.web("#10B981") :
                Color.web("#EF4444");
        portStatusDot.setFill(color);
        applyDotGlow(portStatusDot, color);
        portStatusLabel.setText(text);
    }

    /**
     * Colour follows only the flag passed in, while the text uses the service's counts. With 3
     * servers and 1 connected, a false flag reads "连接中 1/3", 0 connected reads "未连接 0/3", and zero
     * servers reads "未配置设备编号".
     */
    private void setWsStatus(boolean allConnected) {
        int total = sessionService.getServerCount();
        int connected = sessionService.getConnectedServerCount();
        Color color = allConnected ?
                Color.web("#10B981") :
                Color.web("#EF4444");
        wsStatusDot.setFill(color);
        applyDotGlow(wsStatusDot, color);
        if (total == 0) {
            wsStatusLabel.setText("未配置设备编号");
        } else if (allConnected) {
            wsStatusLabel.setText("服务器已连接 " + connected + "/" + total);
        } else if (connected == 0) {
            wsStatusLabel.setText("服务器未连接 " + connected + "/" + total);
        } else {
            wsStatusLabel.setText("服务器连接中 " + connected + "/" + total);
        }
    }

    private void applyDotGlow(Circle dot, Color color) {
        // A new shadow replaces the previous effect each time, so the glow always matches the
        // current fill.
        DropShadow glow = new DropShadow(10, color);
        glow.setSpread(0.6);
        dot.setEffect(glow);
    }

    private void updateBackground() {
        try {
            // The field text is inserted into the inline style as typed, so "#203" becomes
            // "-fx-background-color: #203;".
            rootPane.setStyle("-fx-background-color: " + bgColorField.getText() + ";");
        } catch (Exception ignored) {}
    }

    private void cleanup() {
        sessionService.shutdown();
    }

    /**
     * Channels are scaled by 255 and truncated, not rounded. A red of 0.5 gives 127, written as
     * "7f".
     */
    private String toHexString(Color color) {
        return String.format("#%02x%02x%02x",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a negative byte as its unsigned value, so -1 shows as "FF". The trailing
            // space is trimmed at the end, and an empty array gives "".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * The alert blocks until dismissed and offers only the themed OK button.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getButtonTypes().setAll(DialogTheme.OK);
        DialogTheme.apply(alert.getDialogPane());
        alert.showAndWait();
    }
}
