/*
 * Mutable holder of statistics filters, read by DataSizeDaoImpl.conditions and
 * queryStorageQuantity; a null or empty field adds no filter.
 */
package com.telvorix.common.statisAnalyze.vo;

/**
 * 统计查询条件，由请求参数封装
 */
public class StatisticsCriteria {

	private String category; //分类
	private String tableName; //表名
	private String chartsType; //图表类型
	/**
	 * For both dates, conditions parses only the first 10 characters as yyyy-MM-dd, and
	 * queryStorageQuantity uses the first 7 as a month.
	 */
	private String startDate; //开始日期
	private String endDate; //结束日期

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getChartsType() {
		return chartsType;
	}

	public void setChartsType(String chartsType) {
		this.chartsType = chartsType;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

}
