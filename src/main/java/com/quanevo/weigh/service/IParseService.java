package com.quanevo.weigh.service;

/**
 * 解析脚本服务接口
 *
 * <p>定义 JavaScript 解析脚本的执行与验证操作。</p>
 */
public interface IParseService {

    /**
     * 执行解析脚本
     * @param parseCode 解析脚本
     * @param rawData 原始数据
     * @return 解析后的重量值，失败返回 null
     */
    Double parse(String parseCode, String rawData);

    /**
     * 验证解析脚本
     * @param parseCode 解析脚本
     * @return 是否有效
     */
    boolean validateScript(String parseCode);
}
