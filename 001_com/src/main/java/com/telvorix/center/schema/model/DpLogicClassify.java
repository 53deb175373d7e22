/*
 * Bean for a node in the tree of data classifications, with pid pointing to the parent and
 * classifySort ordering siblings. SchemaServiceImpl.saveClassify copies name, remark, parent and
 * update fields onto the stored instance but changes classifySort only when it is non-null, so the
 * Integer type lets null mean not supplied. schemaSort sets classifySort and, when non-blank, pid
 * after drag-and-drop.
 */
package com.telvorix.center.schema.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据分类
 */
public class DpLogicClassify implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;	//主键
	private String pid;	//上级分类，0为根
	private String classifyName;	//分类名称
	private String classifyRemark;	//备注
	private Integer classifySort;	//排序号
	private String createUser;	//创建人
	private Date createTime;	//创建时间
	private String updateUser;	//修改人
	private Date updateTime;	//修改时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getClassifyName() {
		return classifyName;
	}

	public void setClassifyName(String classifyName) {
		this.classifyName = classifyName;
	}

	public String getClassifyRemark() {
		return classifyRemark;
	}

	public void setClassifyRemark(String classifyRemark) {
		this.classifyRemark = classifyRemark;
	}

	public Integer getClassifySort() {
		return classifySort;
	}

	public void setClassifySort(Integer classifySort) {
		this.classifySort = classifySort;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
