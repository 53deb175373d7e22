/*
 * Lists the two report confirmation modes, manual and automatic. Each mode's key is the same text
 * as its constant name. getByKey looks up the mode from that text through a map that is built once
 * when the class loads.
 */
package com.telvorix.common.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReportConfirmStatusEnmu {
	
	手动确认("手动确认"),
	自动确认("自动确认")
	;

    private String key;

    private ReportConfirmStatusEnmu(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Filled from every constant; getByKey returns null for an unknown or null key instead of
     * throwing.
     */
    private static final Map<String, ReportConfirmStatusEnmu> lookup = new HashMap<String, ReportConfirmStatusEnmu>();
    static {
        for (ReportConfirmStatusEnmu s : EnumSet.allOf(ReportConfirmStatusEnmu.class))
            lookup.put(s.getKey(), s);
    }

    public static ReportConfirmStatusEnmu getByKey(String value) {
        return lookup.get(value);
    }

    /**
     * 获取对应的key值
     */
    public String key() {
        return this.key;
    }
}
