/*
 * UI tests for the bridge list window. Each test seeds a temporary user home with one bridge named
 * 一号磅, initialises App against it, and loads bridge-list.fxml with the app stylesheet on the FX
 * thread. Modal dialogs are driven through Fx: open fires the button that shows a dialog, dialog
 * waits for it by title, and press clicks a button by its text. Results are checked both in the
 * card labels and in a fresh ConfigService that rereads disk.
 */
package com.quanevo.weigh.ui.controller;

import static com.quanevo.weigh.testutil.Fx.buttons;
import static com.quanevo.weigh.testutil.Fx.call;
import static com.quanevo.weigh.testutil.Fx.dialog;
import static com.quanevo.weigh.testutil.Fx.open;
import static com.quanevo.weigh.testutil.Fx.press;
import static com.quanevo.weigh.testutil.Fx.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanevo.weigh.App;
import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.service.ConfigService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridgeListControllerTest {

    @TempDir
    Path home;

    private String oldHome;
    private App app;
    private Parent root;

    @BeforeEach
    void loadMainWindow() throws Exception {
        Files.createDirectories(home.resolve(".rft-weigh"));
        // A minimal bridge with only an id and a name, so the card must cope with missing device
        // ids.
        Files.writeString(home.resolve(".rft-weigh/bridges.json"), "[{\"id\":\"b1\",\"name\":\"一号磅\"}]");
        oldHome = System.getProperty("user.home");
        // Set before App.init so the services built there read the temporary home; restored after
        // each test.
        System.setProperty("user.home", home.toString());
        app = new App();
        app.init();
        root = call(() -> {
            Parent parent = new FXMLLoader(App.class.getResource("/fxml/bridge-list.fxml")).load();
            // The Scene exists only to carry the stylesheet for the CSS pass below.
            new Scene(parent).getStylesheets().add(App.class.getResource("/css/app.css").toExternalForm());
            // 皮肤建好后 ScrollPane 里的 cardList 才能被 lookup 到
            parent.applyCss();
            return parent;
        });
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /**
     * Texts of all labels inside the card list, read on the FX thread.
     */
    private List<String> labels() throws Exception {
        return call(() -> ((VBox) root.lookup("#cardList")).lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).toList());
    }

    /**
     * Text fields in scene-graph order; tests index into this list, so reordering the dialog's
     * fields breaks them (index 0 is the name).
     */
    private static List<TextField> fields(DialogPane pane) {
        return pane.lookupAll(".text-field").stream().map(TextField.class::cast).toList();
    }

    /** 新的 ConfigService 从磁盘重新读取 */
    private List<WeighBridge> savedBridges() {
        // Reads the same temporary home, as shown by its list including the seeded 一号磅.
        return new ConfigService().getBridges();
    }

    @Test
    void startShowsCardOfSavedBridge() throws Exception {
        assertTrue(labels().contains("一号磅"));
        // The seeded bridge has no device ids, so its card shows the not-configured text.
        assertTrue(labels().contains("设备编号: 未配置"));
    }

    @Test
    void addBridgeRefusesEmptyNameThenSaves() throws Exception {
        // open is used because the click shows a modal dialog that would hold a waiting call.
        open(() -> buttons(root, "新增地磅").get(0).fire());
        press(dialog("新增地磅"), "保存");
        // Saving with an empty name must raise this error; the final saved list later shows that
        // no unnamed bridge was stored.
        DialogPane error = dialog("错误");
        assertEquals("地磅名称不能为空", call(error::getContentText));
        press(error, "确定");

        open(() -> buttons(root, "新增地磅").get(0).fire());
        DialogPane add = dialog("新增地磅");
        run(() -> fields(add).get(0).setText("二号磅"));
        press(add, "保存");
        assertTrue(labels().contains("二号磅"));
        // New bridges are appended after the existing ones in the saved file.
        assertEquals(List.of("一号磅", "二号磅"), savedBridges().stream().map(WeighBridge::getName).toList());
    }

    @Test
    void editBridgeSavesNameAndOwnDomains() throws Exception {
        ServerConfig config = app.getConfigService().getServerConfig();
        // The per-bridge override is switched on and saved first; with it enabled, the edit
        // dialog's third text field holds the bridge's own domain URL.
        config.setPerBridgeOverrideEnabled(true);
        app.getConfigService().saveServerConfig(config);

        open(() -> buttons(root, "编辑").get(0).fire());
        DialogPane edit = dialog("编辑地磅");
        run(() -> {
            fields(edit).get(0).setText("一号磅（东）");
            fields(edit).get(2).setText("ws://localhost:7001");
        });
        press(edit, "保存");
        assertTrue(labels().contains("一号磅（东）"));
        WeighBridge saved = savedBridges().get(0);
        assertEquals("一号磅（东）", saved.getName());
        // With only a URL typed, the saved entry's name comes from its host.
        assertEquals("localhost", saved.getServerEntries().get(0).getName());
        assertEquals("ws://localhost:7001", saved.getServerEntries().get(0).getUrl());
    }

    @Test
    void deleteAsksFirstAndCancelKeeps() throws Exception {
        open(() -> buttons(root, "删除").get(0).fire());
        press(dialog("确认删除"), "取消");
        // Cancelling the confirmation leaves the file untouched. Confirming empties it, and the
        // list then shows only its empty-state label.
        assertEquals(1, savedBridges().size());

        open(() -> buttons(root, "删除").get(0).fire());
        press(dialog("确认删除"), "确定");
        assertTrue(savedBridges().isEmpty());
        assertEquals(List.of("暂无地磅设备，请点击上方 [新增地磅] 按钮添加"), labels());
    }

    @Test
    void tenQuickClicksOpenServerConfig() throws Exception {
        Node topBar = call(() -> root.lookup("#topBar"));
        Runnable tenClicks = () -> {
            for (int i = 0; i < 10; i++) {
                // Each synthetic event is one primary click with click count 1; ten of them in one
                // FX task count as quick successive clicks on the top bar.
                Event.fireEvent(topBar, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
            }
        };
        open(tenClicks);
        DialogPane first = dialog("全局服务器配置");
        // Clearing every field leaves no domain, so saving must be rejected with this error.
        run(() -> fields(first).forEach(f -> f.setText("")));
        press(first, "保存");
        DialogPane error = dialog("错误");
        assertEquals("至少配置一个上报域名", call(error::getContentText));
        press(error, "确定");

        open(tenClicks);
        DialogPane second = dialog("全局服务器配置");
        run(() -> {
            // Adds the test-environment entry and ticks the first check box in the dialog, the
            // per-bridge override.
            buttons(second, "+ 测试").get(0).fire();
            ((CheckBox) second.lookup(".check-box")).setSelected(true);
        });
        press(second, "保存");
        ServerConfig saved = new ConfigService().getServerConfig();
        // Expected order is the production default first, then the added test entry named 测试环境,
        // with the override flag persisted.
        assertEquals(List.of(ServerConfig.ServerEnv.PRODUCTION.getDefaultUrl(), ServerConfig.ServerEnv.DEV.getDefaultUrl()),
                saved.getServerUrls());
        assertEquals("测试环境", saved.getServerEntries().get(1).getName());
        assertTrue(saved.isPerBridgeOverrideEnabled());
    }
}
