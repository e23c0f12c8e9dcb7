/*
 * Unchecked error for a parse script that fails or returns a non-number; it keeps the script text
 * so callers can report which script failed.
 */
package com.quanevo.weigh.exception;

/**
 * 解析脚本执行失败异常
 *
 * <p>JS 解析脚本执行错误或返回值不是数字时抛出。</p>
 */
public class ParseException extends WeighException {

    /** 解析脚本内容 */
    private final String parseCode;

    public ParseException(String message, String parseCode) {
        super(message);
        this.parseCode = parseCode;
    }

    public ParseException(String message, String parseCode, Throwable cause) {
        super(message, cause);
        this.parseCode = parseCode;
    }

    public String getParseCode() {
        return parseCode;
    }
}
