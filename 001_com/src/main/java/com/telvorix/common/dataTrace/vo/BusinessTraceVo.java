/*
 * Holds query settings for a business trace lookup as plain strings: a table name, an end time, a
 * credit subject id, a sort column name and a sort direction. The class does not parse or check
 * any of them. For example, endTime keeps whatever text the caller sets, and orderType takes any
 * string, not only ASC or DESC.
 */
package com.telvorix.common.dataTrace.vo;

public class BusinessTraceVo {

    private String tableName; //业务表名
    private String endTime; //结束时间
    private String creditSubjectId; //信用主体ID
    private String oderColName; //排序字段名称
    private String orderType; //排序方式（ASC/DESC）

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCreditSubjectId() {
        return creditSubjectId;
    }

    public void setCreditSubjectId(String creditSubjectId) {
        this.creditSubjectId = creditSubjectId;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getOderColName() {
        return oderColName;
    }

    public void setOderColName(String oderColName) {
        this.oderColName = oderColName;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

}
