/*
 * Maps file parse states to the string keys "0" to "4" and resolves a key back to its constant
 * through a lookup table filled once when the class loads; key() and getKey() return the same
 * value.
 */
package com.telvorix.common.dataReport.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件解析状态枚举类
 */
public enum FileParseStatsEnmu {

    待解析("0"),
    解析中("1"),
    解析成功("2"),
    解析失败("3"),
    文件不存在("4");

    private String key;

    private static final Map<String, FileParseStatsEnmu> lookup
            = new HashMap<String, FileParseStatsEnmu>();

    static {
        for (FileParseStatsEnmu s : EnumSet.allOf(FileParseStatsEnmu.class))
            lookup.put(s.getKey(), s);
    }

    FileParseStatsEnmu(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String key() {
        return key;
    }

    /**
     * Returns null for any key outside "0" to "4", including a null key.
     */
    public static FileParseStatsEnmu getByKey(String key) {
        return lookup.get(key);
    }
}
