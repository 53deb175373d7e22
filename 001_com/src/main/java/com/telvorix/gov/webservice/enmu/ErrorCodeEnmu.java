/*
 * Enumerates the web service's error codes, each constant carrying a numeric string key, with a
 * static map for finding a constant from its key.
 */
package com.telvorix.gov.webservice.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ErrorCodeEnmu {
    //统一错误信息
    操作成功("200"),
    服务器内部错误("500"),

    //json解析错误
    JSON解析失败("5001"),

    //目录编码相关错误
    目录编码不能为空("3001"),
    目录编码不存在("3002"),

    //部门编码相关错误,部门不存在(4002)
    部门编码不能为空("4001"),
    部门不存在("4002"),

    //报文json格式错误
    目录数据结构体不能为空("6001"),
    目录数据结构体JSON格式不正确("6002");

    private String key;
    /**
     * Filled once by the static block below with every constant; all keys are distinct, so no
     * entry overwrites another.
     */
    private static final Map<String, ErrorCodeEnmu> lookup = new HashMap<String, ErrorCodeEnmu>();
    static {
        for (ErrorCodeEnmu s : EnumSet.allOf(ErrorCodeEnmu.class)) {
            lookup.put(s.getKey(), s);
        }
    }
    ErrorCodeEnmu(String key) {
        this.key = key;
    }
    public String getKey() {
        return key;
    }
    /**
     * Returns null for a key no constant carries, including a null key.
     */
    public static ErrorCodeEnmu getByKey(String value) {
        return lookup.get(value);
    }
    public String key() {
        return key;
    }
}
