/*
 * Holds the settings one column gets inside one table version configuration: it pairs a
 * tableVersionConfigId with a logicColumnId and carries that column's nullability, required group,
 * annotation and sort number as plain get/set properties with no logic of their own.
 */
package com.telvorix.center.schema.model;

/**
  * @Description：报表-标准字段配置
  */
public class DpColumnVersionConfig {

    //主键id
    private String id;
    //数据表报表配置文件id
    private String tableVersionConfigId;
    //字段id
    private String logicColumnId;
    //是否允许为空 0-非空 1-可空
    private String isNullable;
    //是否必填组  1-必填组1 2-必填组2
    private String requiredGroup;
    //批注
    private String postil;
    //字段排序号
    private Integer fieldSort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableVersionConfigId() {
        return tableVersionConfigId;
    }

    public void setTableVersionConfigId(String tableVersionConfigId) {
        this.tableVersionConfigId = tableVersionConfigId;
    }

    public String getLogicColumnId() {
        return logicColumnId;
    }

    public void setLogicColumnId(String logicColumnId) {
        this.logicColumnId = logicColumnId;
    }

    /**
     * isNullable is a String here ("0" or "1" per its field comment), while DpLogicColumn keeps
     * the same flag as an int, so values copied between the two need converting.
     */
    public String getIsNullable() {
        return isNullable;
    }

    public void setIsNullable(String isNullable) {
        this.isNullable = isNullable;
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

    /**
     * fieldSort is an Integer, so it stays null until set and any ordering by it has to allow for
     * that.
     */
    public Integer getFieldSort() {
        return fieldSort;
    }

    public void setFieldSort(Integer fieldSort) {
        this.fieldSort = fieldSort;
    }
}
