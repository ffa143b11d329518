/*
 * 替身（stand-in）：中电财 OFD 验签插件的验签结果，原插件无法获得。
 */
package com.dianju;

/**
 * 单个文件的验签结果，code 为 0 表示通过
 */
public class Result {
    private final int code;
    private final String msg;

    public Result(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", msg=" + msg + "}";
    }
}
