/*
 * Not Serializable, unlike the entity beans. schemaSort applies an item of type "1" to a
 * classification and "2" to a catalog and skips other types; fieldSort reads only id and sort.
 */
package com.telvorix.center.schema.model;

/**
 * 拖拽排序后页面提交的一项：节点id、父节点id、类型（1分类 2数据目录，字段排序时不用）、新的顺序号
 */
public class SchemaSort {

	private String id; //节点ID
	private String pid; //父节点ID
	private String type; //1分类 2数据目录
	private Integer sort; //顺序号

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

}
