package com.quanevo.weigh.service;

import com.quanevo.weigh.model.ServerConfig;
import com.quanevo.weigh.model.WeighBridge;

import java.util.List;
import java.util.Optional;

/**
 * 配置管理接口
 *
 * <p>定义地磅配置和服务器配置的 CRUD 操作。</p>
 */
public interface IConfigService {

    /** 获取全部地磅配置 */
    List<WeighBridge> getBridges();

    /**
     * 根据 ID 查找地磅
     * @param id 地磅ID
     * @return 地磅配置，未找到返回 Optional.empty()
     */
    Optional<WeighBridge> getById(String id);

    /**
     * 添加地磅配置
     * @param bridge 地磅配置
     */
    void addBridge(WeighBridge bridge);

    /**
     * 更新地磅配置
     * @param bridge 地磅配置
     */
    void updateBridge(WeighBridge bridge);

    /**
     * 删除地磅配置
     * @param id 地磅ID
     */
    void removeBridge(String id);

    /** 获取服务器配置 */
    ServerConfig getServerConfig();

    /** 保存服务器配置 */
    void saveServerConfig(ServerConfig config);
}
