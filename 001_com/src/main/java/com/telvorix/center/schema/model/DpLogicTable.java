/*
 * Bean for a data catalog, the logical table behind the physical tables that DDLDao creates,
 * holding stored attributes plus transient ones that carry state into DDL calls. saveTable sets
 * oldCode and operationType on the instance it passes to DDLDao. saveFieldList reassigns
 * logicColumns before each DDL call to pass one batch of columns, so what that list holds depends
 * on the call that follows. Integer sort and String status let saveTable treat null or blank as
 * keep current.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 数据目录(逻辑表)
 */
public class DpLogicTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	/**
	 * saveTable trims and upper-cases it before checking duplicates, and refuses to change it once
	 * the catalog has reported data.
	 */
	private String code;	//目录编码，原始库表名为JC_+编码
	private String name;	//目录名称
	private String classifyId;	//所属分类，0为未分类
	private Integer days;	//上报天数
	private String taskPeriod;	//上报周期(字典task_period)
	private String tableDesc;	//描述
	private Integer tableSort;	//排序号
	/**
	 * A new catalog with blank status gets "1".
	 */
	private String status;	//状态(1-启用，0-禁用)
	private String deptId;	//部门
	/**
	 * Read only when a catalog is created, where copyTemplateColumns copies that template's
	 * columns and rules; the update branch of saveTable does not copy it.
	 */
	private String templateId;	//行业模板
	private String dataCategory;	//数据类别(字典data_category)
	private String personType;	//主体类型
	private String createrId;	//创建人
	private Date createTime;	//创建时间
	private String updateId;	//修改人
	private Date updateTime;	//修改时间
	/**
	 * Set just before DDLDao.alterTableName, which gets the previous code here and the new one in
	 * code.
	 */
	private String oldCode;	//修改前的编码(不入库)
	/**
	 * saveTable sets "0" before each createErrorTable call.
	 */
	private String operationType;	//操作类型(不入库)
	/**
	 * Reused as an argument slot: saveFieldList fills it with the dropped, renamed,
	 * retyped-plus-added and commented columns in turn.
	 */
	private List<DpLogicColumn> logicColumns;	//字段(不入库)
	private String taskPeriodVo;	//上报周期名称(不入库)
	private String dataCategoryVo;	//数据类别名称(不入库)

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getClassifyId() {
		return classifyId;
	}

	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}

	public Integer getDays() {
		return days;
	}

	public void setDays(Integer days) {
		this.days = days;
	}

	public String getTaskPeriod() {
		return taskPeriod;
	}

	public void setTaskPeriod(String taskPeriod) {
		this.taskPeriod = taskPeriod;
	}

	public String getTableDesc() {
		return tableDesc;
	}

	public void setTableDesc(String tableDesc) {
		this.tableDesc = tableDesc;
	}

	public Integer getTableSort() {
		return tableSort;
	}

	public void setTableSort(Integer tableSort) {
		this.tableSort = tableSort;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getDataCategory() {
		return dataCategory;
	}

	public void setDataCategory(String dataCategory) {
		this.dataCategory = dataCategory;
	}

	public String getPersonType() {
		return personType;
	}

	public void setPersonType(String personType) {
		this.personType = personType;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateId() {
		return updateId;
	}

	public void setUpdateId(String updateId) {
		this.updateId = updateId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getOldCode() {
		return oldCode;
	}

	public void setOldCode(String oldCode) {
		this.oldCode = oldCode;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public List<DpLogicColumn> getLogicColumns() {
		return logicColumns;
	}

	public void setLogicColumns(List<DpLogicColumn> logicColumns) {
		this.logicColumns = logicColumns;
	}

	public String getTaskPeriodVo() {
		return taskPeriodVo;
	}

	public void setTaskPeriodVo(String taskPeriodVo) {
		this.taskPeriodVo = taskPeriodVo;
	}

	public String getDataCategoryVo() {
		return dataCategoryVo;
	}

	public void setDataCategoryVo(String dataCategoryVo) {
		this.dataCategoryVo = dataCategoryVo;
	}
}
