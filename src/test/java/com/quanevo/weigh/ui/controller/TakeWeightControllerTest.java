package com.quanevo.weigh.ui.controller;

import static com.quanevo.weigh.testutil.Fx.buttons;
import static com.quanevo.weigh.testutil.Fx.call;
import static com.quanevo.weigh.testutil.Fx.dialog;
import static com.quanevo.weigh.testutil.Fx.open;
import static com.quanevo.weigh.testutil.Fx.press;
import static com.quanevo.weigh.testutil.Fx.run;
import static com.quanevo.weigh.testutil.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.weigh.App;
import com.quanevo.weigh.model.DomainEntry;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.service.ConfigService;
import com.quanevo.weigh.service.ParseService;
import com.quanevo.weigh.testutil.ReportSink;
import com.quanevo.weigh.testutil.VirtualSerialPair;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TakeWeightControllerTest {

    @TempDir
    Path home;

    private String oldHome;
    private App app;
    private Stage stage;
    private Parent root;
    private final AtomicInteger configSaved = new AtomicInteger();

    @BeforeEach
    void initApp() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        app = new App();
        app.init();
    }

    @AfterEach
    void closeWindow() throws Exception {
        System.setProperty("user.home", oldHome);
        if (stage != null) {
            run(stage::close);
        }
    }

    /** 与 BridgeListController.openWeighWindow 一样打开称重窗口 */
    private void openWeighWindow(String portName, String url) throws Exception {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.setServerEntries(List.of(new DomainEntry("甲系统", url)));
        app.getConfigService().saveServerConfig(serverConfig);
        WeighBridge bridge = app.getBridgeService().createDefaultBridge("一号磅");
        bridge.setPortName(portName);
        bridge.setDeviceIds(Map.of(url, List.of("A1", "A2")));
        app.getBridgeService().saveBridge(bridge);

        run(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/take-weight.fxml"));
                root = loader.load();
                stage = new Stage();
                stage.setScene(new Scene(root, 900, 670));
                stage.show();
                root.applyCss();
                TakeWeightController controller = loader.getController();
                controller.setOnConfigSaved(configSaved::incrementAndGet);
                controller.setWeighBridge(bridge, app.getConfigService().getServerConfig());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        return (T) root.lookup("#" + id);
    }

    private String text(String id) {
        return call(() -> ((Label) node(id)).getText());
    }

    private Text lcdText() {
        return (Text) ((Parent) node("lcdDisplay")).getChildrenUnmodifiable().get(0);
    }

    @Test
    void savedPortAutoStartsReportsShowsRawDataAndCloseEndsSession() throws Exception {
        int port = ReportSink.freePort();
        Server server = ReportSink.start(port);
        try (VirtualSerialPair pair = new VirtualSerialPair()) {
            openWeighWindow(pair.portName(), "ws://localhost:" + port);
            waitUntil("LCD 与两个通道收到重量", () -> {
                pair.write("\u0002=05.21=");
                return "12.500".equals(call(() -> lcdText().getText()))
                        && ReportSink.received("A1", "12500") && ReportSink.received("A2", "12500")
                        && "服务器已连接 2/2".equals(text("wsStatusLabel"));
            });
            assertEquals("一号磅", text("deviceNameLabel"));
            assertEquals("串口已连接", text("portStatusLabel"));
            assertTrue(call(() -> node("startBtn").isDisabled() && !node("stopBtn").isDisabled()));
            assertFalse(call(() -> node("settingsPanel").isVisible()));
            assertEquals(1, configSaved.get());

            run(() -> ((Button) node("rawModeBtn")).fire());
            assertEquals("停止采集", call(() -> ((Button) node("rawModeBtn")).getText()));
            waitUntil("原始数据以十六进制显示", () -> {
                pair.write("\u0002=05.21=");
                return text("rawDataLabel").matches("([0-9A-F]{2} )*3D( [0-9A-F]{2})*");
            });
            run(() -> ((Button) node("rawModeBtn")).fire());

            run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
            waitUntil("关闭窗口后上报通道全部断开", () -> ReportSink.OPEN.get() == 0);
        } finally {
            server.stop();
        }
    }

    @Test
    void missingPortOpensSettingsWhoseToolsWorkAndSave() throws Exception {
        String url = "ws://localhost:1";
        openWeighWindow("ttyNoSuchPort", url);
        assertTrue(call(() -> node("settingsPanel").isVisible()));
        VBox deviceRows = call(() -> node("deviceIdContainer"));
        assertEquals(1, call(() -> deviceRows.getChildren().size()));

        run(() -> {
            TextField bgColor = node("bgColorField");
            bgColor.clear();
            for (char c : "#112233".toCharArray()) {
                bgColor.appendText(String.valueOf(c));
            }
            ((ColorPicker) node("fontColorPicker")).setValue(Color.RED);
            ((Slider) node("fontSizeSlider")).setValue(100);
            ((TextArea) node("parseCodeArea")).setText("0");
            buttons(root, "恢复默认").get(0).fire();
        });
        assertTrue(call(() -> root.getStyle().contains("#112233")));
        assertEquals("#ff0000", call(() -> ((TextField) node("fontColorField")).getText()));
        assertEquals(Color.RED, call(() -> lcdText().getFill()));
        assertEquals(100.0, call(() -> lcdText().getFont().getSize()));
        assertEquals(call(() -> ((Region) node("lcdDisplay")).getHeight() / 2),
                call(() -> lcdText().getBoundsInParent().getCenterY()), 1);
        assertEquals(ParseService.getDefaultParseCode(), call(() -> ((TextArea) node("parseCodeArea")).getText()));

        open(() -> buttons(root, "示例").get(0).fire());
        DialogPane examples = dialog("解析脚本示例");
        List<Button> copyButtons = call(() -> buttons(examples, "复制"));
        assertEquals(4, copyButtons.size());
        run(() -> copyButtons.get(2).fire());
        assertTrue(call(() -> Clipboard.getSystemClipboard().getString()).contains("var sign = rawData[0];"));
        press(examples, "关闭");

        run(() -> ((TextField) deviceRows.lookup(".text-field")).setText("X9"));
        open(() -> ((Button) node("saveConfigBtn")).fire());
        DialogPane saved = dialog("保存");
        assertEquals("配置已保存", call(saved::getContentText));
        press(saved, "确定");
        assertEquals(1, configSaved.get());
        WeighBridge stored = new ConfigService().getBridges().get(0);
        assertEquals("#112233", stored.getBackgroundColor());
        assertEquals("#ff0000", stored.getFontColor());
        assertEquals(100, stored.getFontSize());
        assertEquals(Map.of(url, List.of("X9", "A2")), stored.getDeviceIds());
    }
}
