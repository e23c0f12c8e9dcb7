/*
 * Builds new weighbridge configurations filled with default values, checks that the id and name
 * are present, and saves them through the config service it is given. saveBridge always validates
 * first, so a bridge without an id or name never reaches storage.
 */
package com.quanevo.weigh.service;

import com.quanevo.weigh.model.WeighBridge;
import com.quanevo.weigh.util.AppConstants;

import java.util.UUID;

/**
 * 地磅业务服务
 *
 * <p>负责组装 WeighBridge 对象并委托 ConfigService 保存。</p>
 */
public class BridgeService {

    private final IConfigService configService;

    public BridgeService(IConfigService configService) {
        this.configService = configService;
    }

    /**
     * 创建默认地磅配置
     * @param name 地磅名称
     * @return 填充默认值的 WeighBridge
     */
    public WeighBridge createDefaultBridge(String name) {
        WeighBridge bridge = new WeighBridge();
        // The id is the first 8 characters of a random UUID; for "a1b2c3d4-..." the id is
        // "a1b2c3d4".
        bridge.setId(UUID.randomUUID().toString().substring(0, 8));
        bridge.setName(name);
        bridge.setBaudRate(AppConstants.DEFAULT_BAUD_RATE);
        bridge.setDelimiter(AppConstants.DEFAULT_DELIMITER);
        // Uses the static default script, so creating a bridge does not need a script engine.
        bridge.setParseCode(ParseService.getDefaultParseCode());
        bridge.setBackgroundColor(AppConstants.DEFAULT_BG_COLOR);
        bridge.setFontColor(AppConstants.DEFAULT_FONT_COLOR);
        bridge.setFontSize(AppConstants.DEFAULT_FONT_SIZE);
        return bridge;
    }

    /**
     * 校验地磅配置
     * @param bridge 待校验的地磅配置
     * @return 是否有效
     */
    public boolean validateBridge(WeighBridge bridge) {
        // Checks for null and for empty strings only: a name made of spaces passes.
        return bridge.getId() != null && !bridge.getId().isEmpty()
                && bridge.getName() != null && !bridge.getName().isEmpty();
    }

    /**
     * 保存地磅配置
     * @param bridge 地磅配置
     */
    public void saveBridge(WeighBridge bridge) {
        if (!validateBridge(bridge)) {
            throw new IllegalArgumentException("设备编号和名称不能为空");
        }
        // addBridge replaces any entry with the same id, so this call works both as an insert and
        // as an update.
        configService.addBridge(bridge);
    }
}
