/*
 * Holds one industry template column with the same fields as DpLogicColumn, minus oldCode, status,
 * add, commonFieldId and tableVersionId, as plain get/set properties. The one exception is
 * getRuleIdList. It rebuilds the rule-id list from the JSON text ruleIdListJson whenever that text
 * is not blank, replacing any list set directly.
 */
package com.telvorix.center.schema.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 行业逻辑字段模板
 */
public class DpLogicColumnTemplate {
	private String id;        //主键
	private String logicTableId; //所属逻辑表
	private String code;      //字段编码
	private String name;      //字段名称
	private String type;      //字段类型
	/**
	 * An Integer, so it stays null until set, while the int flags below read as 0 (否 by their
	 * comments) when unset.
	 */
	private Integer len;        //字段长度
	private String mappedCode;    //映射编码
	private int isCore;        //是否核心字段(0-否，1-是)
	private int isNullable;        //是否允许为空(0-否，1-是)
	private int isRepeat;        //是否可重复(0-否，1-是)
	private int isUpdate;        //是否需要更新
	private int isSearch;        //是否作为查询条件(0-否，1-是)
	/**
	 * Expected to be a JSON array of strings, for example ["r1","r2"], parsed by getRuleIdList
	 * into a two-element list.
	 */
	private String ruleIdListJson;
	private List<String> ruleIdList;
	private String requiredGroup; //是否必填组，1 必填组1，2 必填组2
	private String postil; //批注
	private Integer fieldSort;//字段排序号

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogicTableId() {
		return logicTableId;
	}

	public void setLogicTableId(String logicTableId) {
		this.logicTableId = logicTableId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMappedCode() {
		return mappedCode;
	}

	public void setMappedCode(String mappedCode) {
		this.mappedCode = mappedCode;
	}

	public Integer getLen() {
		return len;
	}

	public void setLen(Integer len) {
		this.len = len;
	}

	public int getIsCore() {
		return isCore;
	}

	public void setIsCore(int isCore) {
		this.isCore = isCore;
	}

	public int getIsNullable() {
		return isNullable;
	}

	public void setIsNullable(int isNullable) {
		this.isNullable = isNullable;
	}

	public int getIsRepeat() {
		return isRepeat;
	}

	public void setIsRepeat(int isRepeat) {
		this.isRepeat = isRepeat;
	}

	public int getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public int getIsSearch() {
		return isSearch;
	}

	public void setIsSearch(int isSearch) {
		this.isSearch = isSearch;
	}

	public String getRuleIdListJson() {
		return ruleIdListJson;
	}

	public void setRuleIdListJson(String ruleIdListJson) {
		this.ruleIdListJson = ruleIdListJson;
	}

	/**
	 * Parses only when ruleIdListJson is not blank. For null, empty or whitespace JSON it returns
	 * the list from setRuleIdList, which may be null.
	 */
	public List<String> getRuleIdList() {
		if (StringUtils.isNotBlank(ruleIdListJson)) {
			Type type = new TypeToken<List<String>>() {
			}.getType();
			// A fresh list is produced on every call, so edits to an earlier returned list are not
			// kept. Malformed JSON makes Gson throw.
			this.ruleIdList = new Gson().fromJson(ruleIdListJson, type);
		}
		return ruleIdList;
	}

	/**
	 * Leaves ruleIdListJson untouched, so this list is returned only while that JSON is blank.
	 */
	public void setRuleIdList(List<String> ruleIdList) {
		this.ruleIdList = ruleIdList;
	}

	public String getRequiredGroup() {
		return requiredGroup;
	}

	public void setRequiredGroup(String requiredGroup) {
		this.requiredGroup = requiredGroup;
	}

	public String getPostil() {
		return postil;
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	public Integer getFieldSort() {
		return fieldSort;
	}

	public void setFieldSort(Integer fieldSort) {
		this.fieldSort = fieldSort;
	}
}
