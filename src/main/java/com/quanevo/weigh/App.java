/*
 * JavaFX application class that builds the service layer once and then shows the weighbridge list
 * window. JavaFX calls init before start, so init creates the config, parse, bridge and update
 * services and stores this object in a static field. Controllers can then reach the services
 * through getInstance and the getters. The getters return null if they are called before init.
 * start loads the list view from FXML, applies the stylesheet, icon and minimum size, and routes
 * the window close to the controller. It then starts a background update check whose dialog is
 * shown on the FX thread.
 */
package com.quanevo.weigh;

import com.quanevo.weigh.exception.UpdateException;
import com.quanevo.weigh.model.VersionInfo;
import com.quanevo.weigh.service.BridgeService;
import com.quanevo.weigh.service.ConfigService;
import com.quanevo.weigh.service.IConfigService;
import com.quanevo.weigh.service.IParseService;
import com.quanevo.weigh.service.IUpdateService;
import com.quanevo.weigh.service.ParseService;
import com.quanevo.weigh.service.UpdateService;
import com.quanevo.weigh.ui.controller.BridgeListController;
import com.quanevo.weigh.ui.controller.UpdateDialogController;

import java.util.Locale;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX 应用入口
 *
 * <p>使用 JavaFX + FXML 构建桌面 UI。
 * init() 初始化服务层，start() 显示地磅列表窗口。</p>
 */
public class App extends Application {

    private static final Logger log = LoggerFactory.getLogger(App.class);

    /**
     * Set in init; stays null until JavaFX has created the application and called init.
     */
    private static App instance;

    /** 配置服务 */
    private IConfigService configService;

    /** 解析服务 */
    private IParseService parseService;

    /** 地磅业务服务 */
    private BridgeService bridgeService;

    /** 更新服务 */
    private IUpdateService updateService;

    @Override
    public void init() throws Exception {
        // Set before any service or view is created, so locale-sensitive formatting from then on
        // uses simplified Chinese.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);

        // 初始化服务层
        instance = this;
        configService = new ConfigService();
        parseService = new ParseService();
        // Gets the same config service the getter exposes, so bridges saved through it show up in
        // that service's in-memory list.
        bridgeService = new BridgeService(configService);
        updateService = new UpdateService();

        log.info("应用初始化完成");
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/fxml/bridge-list.fxml"));
        // The initial size is 700x500; the minimum size set below (600x400) keeps the user from
        // shrinking the window further.
        Scene scene = new Scene(loader.load(), 700, 500);
        scene.getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());

        BridgeListController controller =
                loader.getController();

        primaryStage.setTitle("示例地磅取重");
        primaryStage.setScene(scene);
        primaryStage.getIcons().add(new Image(
                getClass().getResourceAsStream("/logo/logo.png")));
        primaryStage.setMinWidth(600);
        primaryStage.setMinHeight(400);
        // The event is not consumed here, so the window still closes after the controller's
        // onAppClose has run.
        primaryStage.setOnCloseRequest(e -> controller.onAppClose());
        primaryStage.show();

        // 后台检查更新（不阻塞启动）
        checkForUpdate();
    }

    /**
     * 获取配置服务
     * @return 配置服务实例
     */
    public IConfigService getConfigService() {
        return configService;
    }

    /**
     * 获取解析服务
     * @return 解析服务实例
     */
    public IParseService getParseService() {
        return parseService;
    }

    /**
     * 获取地磅业务服务
     * @return 地磅服务实例
     */
    public BridgeService getBridgeService() {
        return bridgeService;
    }

    /**
     * 获取更新服务
     * @return 更新服务实例
     */
    public IUpdateService getUpdateService() {
        return updateService;
    }

    /**
     * 获取应用实例
     * @return App 单例
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * 后台检查版本更新（不阻塞应用启动）
     */
    private void checkForUpdate() {
        // Runs on its own thread so that waiting on the update check does not block the FX thread
        // that just showed the window.
        new Thread(() -> {
            try {
                Optional<VersionInfo> update = updateService.checkForUpdate();
                // A dialog is built only when a newer version is returned; runLater is needed
                // because JavaFX windows must be created and shown on the FX thread.
                update.ifPresent(version ->
                        Platform.runLater(() -> {
                            UpdateDialogController dialog = new UpdateDialogController(updateService);
                            dialog.showUpdateDialog(version);
                        })
                );
            } catch (UpdateException e) {
                // Only UpdateException is caught; the failure is logged as a warning and the app
                // keeps running without a dialog.
                log.warn("更新检查失败: {}", e.getMessage());
            }
        }, "update-check").start();
    }

    /**
     * 应用入口
     */
    public static void main(String[] args) {
        // launch creates the App instance and then runs init followed by start.
        launch(args);
    }
}
