/*
 * Describes one logic column: its owning logic table, current and old code, name, type, length,
 * status and a set of 0/1 flags, plus rule ids, required group, annotation, sort number and links
 * to a common field and a table version. Every member except getRuleIdList is a plain property.
 * Rule ids are kept in two forms, the JSON text ruleIdListJson and the list ruleIdList. Whenever
 * the JSON is not blank, reading the list parses the JSON again and replaces whatever list was set
 * directly.
 */
package com.telvorix.center.schema.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 逻辑字段
 */
public class DpLogicColumn {
	private String id;        //主键
	private String logicTableId; //所属逻辑表
	private String code;      //字段编码
	private String oldCode;
	private String name;      //字段名称
	private String type;      //字段类型
	/**
	 * len is an Integer and stays null until set, unlike status and the flags below, which are
	 * ints.
	 */
	private Integer len;        //字段长度
	/**
	 * An int, so a column whose status is never set reads as 0.
	 */
	private int status;    //状态
	private String mappedCode;	//映射编码
	/**
	 * The int flags from here to isSearch read as 0, which their comments define as 否, when never
	 * set.
	 */
	private int isCore;		//是否核心字段(0-否，1-是)
	private int isNullable;		//是否允许为空(0-否，1-是)
	private int isRepeat;		//是否可重复(0-否，1-是)
	private int isUpdate;		//是否需要更新
	private int isSearch;		//是否作为查询条件(0-否，1-是)
	/**
	 * An Integer, so unset reads as null rather than 0.
	 */
	private Integer add;                  //添加字段，0:否；1:是
	/**
	 * Expected to be a JSON array of strings, for example ["r1","r2"], which getRuleIdList turns
	 * into a two-element list.
	 */
	private String ruleIdListJson;
	/**
	 * Cache for the parsed rule ids. It is overwritten by getRuleIdList whenever ruleIdListJson is
	 * not blank.
	 */
	private List<String> ruleIdList;
	private String requiredGroup; //是否必填组，1 必填组1，2 必填组2
	private String postil; //批注
	private Integer fieldSort;//字段排序号
	private String commonFieldId; //关联公用字段id
	private String tableVersionId; //关联版本号id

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public Integer getAdd() {
		return add;
	}

	public void setAdd(Integer add) {
		this.add = add;
	}

	public String getOldCode() {
		return oldCode;
	}

	public void setOldCode(String oldCode) {
		this.oldCode = oldCode;
	}

	public String getRuleIdListJson() {
		return ruleIdListJson;
	}

	public void setRuleIdListJson(String ruleIdListJson) {
		this.ruleIdListJson = ruleIdListJson;
	}

	/**
	 * Parses ruleIdListJson only when StringUtils.isNotBlank is true. For null, "" or "  " the
	 * list last passed to setRuleIdList is returned instead, and that list may be null.
	 */
	public List<String> getRuleIdList() {
		if (StringUtils.isNotBlank(ruleIdListJson)) {
			Type type = new TypeToken<List<String>>() {
			}.getType();
			// Builds a new list on each call, so changes made to a list returned earlier are lost
			// on the next call. JSON that Gson cannot read makes Gson throw.
			this.ruleIdList = new Gson().fromJson(ruleIdListJson, type);
		}
		return ruleIdList;
	}

	/**
	 * Does not update ruleIdListJson, so the list set here is only what getRuleIdList returns
	 * while the JSON is blank.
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

	public String getCommonFieldId() {
		return commonFieldId;
	}

	public void setCommonFieldId(String commonFieldId) {
		this.commonFieldId = commonFieldId;
	}


	public String getTableVersionId() {
		return tableVersionId;
	}

	public void setTableVersionId(String tableVersionId) {
		this.tableVersionId = tableVersionId;
	}
}
