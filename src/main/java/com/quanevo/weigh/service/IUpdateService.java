package com.quanevo.weigh.service;

import com.quanevo.weigh.model.VersionInfo;

import java.util.Optional;

/**
 * 版本更新服务接口
 *
 * <p>定义版本检查和更新相关操作。</p>
 */
public interface IUpdateService {

    /**
     * 检查是否有新版本
     * @return 有新版本时返回 VersionInfo，否则 Optional.empty()
     */
    Optional<VersionInfo> checkForUpdate();

    /**
     * 检查版本
     * @param force 是否强制
     * @return 有新版本时返回 VersionInfo
     */
    Optional<VersionInfo> checkForUpdate(boolean force);

    /**
     * 获取当前应用版本号
     * @return 版本号字符串
     */
    String getCurrentVersion();

    /**
     * 跳过指定版本
     * @param version 要跳过的版本号
     */
    void skipVersion(String version);

    /**
     * 判断是否应该检查更新
     * @return 是否应检查更新
     */
    boolean shouldCheckUpdate();
}
