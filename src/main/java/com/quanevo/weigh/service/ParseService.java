/*
 * Runs user-supplied JavaScript with one Nashorn engine to turn a raw serial line into a weight.
 * parseOrThrow puts rawData into the engine as a global, evaluates the script and accepts only a
 * numeric result, which it returns as a double. parse wraps it, returning null for null input or
 * failure. validateScript only checks that a script runs on the text "test". All three are
 * synchronized because they share the engine and its rawData binding.
 */
package com.quanevo.weigh.service;

import com.quanevo.weigh.exception.ParseException;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaScript 解析脚本执行服务
 *
 * <p>使用 Nashorn JavaScript 引擎执行地磅原始数据的解析脚本。
 * 方法均为 synchronized，避免并发访问同一引擎。</p>
 *
 * <h3>脚本规范</h3>
 * <pre>
 * 输入：全局变量 rawData（原始串口数据字符串）
 * 输出：解析后的重量数值（double）
 * </pre>
 */
public class ParseService implements IParseService {

    private static final Logger log = LoggerFactory.getLogger(ParseService.class);

    /** 默认解析脚本 */
    private static final String DEFAULT_PARSE_CODE = """
            (function() {
                var trimmedLine = rawData.trim().replace(/^=|=$/g, '');
                var segments = trimmedLine.split('=').filter(Boolean);
                var latestData = segments[segments.length - 1].split('').reverse().join('');
                return parseFloat(parseFloat(latestData).toFixed(4));
            })()
            """;

    /** Nashorn 脚本引擎 */
    private final ScriptEngine engine;

    public ParseService() {
        NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
        // Each ParseService owns its own engine, so separate instances do not share globals.
        this.engine = factory.getScriptEngine();
    }

    /** 获取默认解析脚本 */
    public static String getDefaultParseCode() {
        // The default script trims the text, strips one leading and one trailing '=', splits on
        // '=', drops empty parts, reverses the last part and parses it to 4 decimals.
        // "=00.0001=05.21=" gives "05.21", reversed "12.50", so 12.5. Text with no parts fails
        // with a script error.
        return DEFAULT_PARSE_CODE;
    }

    /**
     * 执行 JS 解析脚本
     *
     * @param parseCode 解析脚本内容
     * @param rawData   串口收到的原始数据字符串
     * @return 解析后的重量值，解析失败返回 null
     */
    @Override
    public synchronized Double parse(String parseCode, String rawData) {
        // Null input returns null without touching the engine.
        if (parseCode == null || rawData == null) {
            return null;
        }

        try {
            return parseOrThrow(parseCode, rawData);
        } catch (ParseException e) {
            // Script failures are logged and become null; other runtime exceptions from the engine
            // are not caught here.
            log.error("解析脚本执行失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 执行 JS 解析脚本（抛异常版本）
     *
     * <p>执行失败时抛出 {@link ParseException}，调用方可获取详细错误信息。</p>
     *
     * @param parseCode 解析脚本内容
     * @param rawData  串口收到的原始数据字符串
     * @return 解析后的重量值
     * @throws ParseException 脚本执行失败或返回值不正确
     */
    public synchronized Double parseOrThrow(String parseCode, String rawData) throws ParseException {
        // rawData stays bound in the engine after the call; the next call overwrites it.
        try {
            // 向脚本注入全局变量 rawData
            engine.put("rawData", rawData);

            // 执行解析并返回结果
            Object result = engine.eval(parseCode);

            // Any Number type is accepted, so NaN from parseFloat on bad text comes back as NaN. A
            // string or undefined result becomes a ParseException.
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            } else {
                throw new ParseException("解析脚本返回值不是数字: " + result, parseCode);
            }
        } catch (ScriptException e) {
            // The ScriptException is kept as the cause, together with the script text.
            throw new ParseException("脚本执行失败: " + e.getMessage(), parseCode, e);
        }
    }

    /**
     * 验证解析脚本是否有效
     *
     * <p>注入测试数据执行一次，检查是否能正常执行。</p>
     *
     * @param parseCode 解析脚本内容
     * @return 脚本有效性
     */
    @Override
    public synchronized boolean validateScript(String parseCode) {
        if (parseCode == null) {
            return false;
        }

        try {
            // The return value is ignored: the script counts as valid whenever eval throws no
            // ScriptException. The default script on "test" returns NaN and still passes.
            engine.put("rawData", "test");
            engine.eval(parseCode);
            return true;
        } catch (ScriptException e) {
            log.error("脚本验证失败: {}", e.getMessage());
            return false;
        }
    }
}
