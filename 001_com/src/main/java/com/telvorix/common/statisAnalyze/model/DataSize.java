/*
 * Serializable bean holding one report task's record counts. collectionTaskNoData fills every
 * field except id and saves it. getReceiptsByCategory fills only logicTableId and the three sizes
 * through aliasToBean, so these property names must stay matched with that query's SQL aliases.
 */
package com.telvorix.common.statisAnalyze.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 上报数据量
 */
public class DataSize implements Serializable {

	/**
	 * A fixed serialVersionUID means field changes alone do not break reading earlier serialized
	 * objects.
	 */
	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String deptId;	//部门
	private String logicTableId;	//数据目录
	/**
	 * Boxed Integers, so a size that was never set is null, while the no-data report stores 0.
	 */
	private Integer successSize;	//成功条数
	private Integer failSize;	//失败条数
	private Integer allSize;	//总条数
	private String taskCode;	//任务编号
	/**
	 * Stored and returned as the same mutable Date object.
	 */
	private Date createTime;	//上报时间
	private String tableVersionId;	//版本

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getLogicTableId() {
		return logicTableId;
	}

	public void setLogicTableId(String logicTableId) {
		this.logicTableId = logicTableId;
	}

	public Integer getSuccessSize() {
		return successSize;
	}

	public void setSuccessSize(Integer successSize) {
		this.successSize = successSize;
	}

	public Integer getFailSize() {
		return failSize;
	}

	public void setFailSize(Integer failSize) {
		this.failSize = failSize;
	}

	public Integer getAllSize() {
		return allSize;
	}

	public void setAllSize(Integer allSize) {
		this.allSize = allSize;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getTableVersionId() {
		return tableVersionId;
	}

	public void setTableVersionId(String tableVersionId) {
		this.tableVersionId = tableVersionId;
	}
}
