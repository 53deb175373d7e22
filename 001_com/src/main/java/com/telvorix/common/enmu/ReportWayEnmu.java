/*
 * Maps report channels to single-digit string codes "0" to "4": manual entry, file upload,
 * database, FTP and interface. getByKey turns a stored code back into its constant through a
 * static map that is filled once from every value.
 */
package com.telvorix.common.enmu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReportWayEnmu {
	
	//0手动录入1文件上传2数据库上报3FTP上报4接口上传
	手动录入("0"),
	文件上传("1"),
	数据库上报("2"),
	FTP上报("3"),
	接口上传("4")
	;

    private String key;

    private ReportWayEnmu(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * For example, getByKey("3") gives FTP上报, while any code outside "0"–"4" gives null.
     */
    private static final Map<String, ReportWayEnmu> lookup = new HashMap<String, ReportWayEnmu>();
    static {
        for (ReportWayEnmu s : EnumSet.allOf(ReportWayEnmu.class))
            lookup.put(s.getKey(), s);
    }

    public static ReportWayEnmu getByKey(String value) {
        return lookup.get(value);
    }

    /**
     * 获取对应的key值
     */
    public String key() {
        return this.key;
    }

}
