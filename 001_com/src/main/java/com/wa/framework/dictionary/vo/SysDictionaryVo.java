/*
 * Serializable pair of a dictionary entry's key and its display value.
 */
package com.wa.framework.dictionary.vo;

import java.io.Serializable;

/**
 * 字典项
 */
public class SysDictionaryVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dictKey;	//字典键
	private String dictValue;	//字典值

	public String getDictKey() {
		return dictKey;
	}

	public void setDictKey(String dictKey) {
		this.dictKey = dictKey;
	}

	public String getDictValue() {
		return dictValue;
	}

	public void setDictValue(String dictValue) {
		this.dictValue = dictValue;
	}
}
