/*
 * Holds one task's data-processing log figures for three stages: receiving, rule-check cleaning
 * and relation. Each stage has a start time, an end time, an elapsed time and several counts, and
 * every value is a String. The class is a plain bean that only stores values. Its setters do no
 * parsing, validation or conversion, and any field not yet set stays null. Callers fill it through
 * the setters and read it back through the getters, in any order.
 */
package com.telvorix.common.taskManage.vo;

public class DataProcessLogVo {
	
	private String taskCode;	//任务编码
	
	private String deptName;	// 部门名称
	
	private String tableName;	// 数据目录名称
	
	private String reportWay;	// 上报方式
	
	/**
	 * The elapsed time is stored as given. Nothing here derives it from the start and end times,
	 * so whoever fills the bean must keep the three values consistent.
	 */
	private String dataReportTime;	// 数据接收耗时
	
	private String dataReportStartTime;	// 数据接收开始时间
	
	private String dataReportEndTime;	// 数据接收截止时间
	
	/**
	 * Counts are kept as text, so a reader that adds or compares them must parse them first and
	 * handle null when a count was never set.
	 */
	private String dataReportSuccessCnt;	// 接收数据量(成功)
	
	private String dataReportFailCnt;	// 接收数据量(失败)
	
	/**
	 * This field has the same shape as the receiving group: an elapsed time beside a start time
	 * and an end time, with no link enforced between them.
	 */
	private String ruleCheckTime;	// 数据清洗耗时
	
	private String ruleCheckStartTime;	// 数据清洗开始时间
	
	private String ruleCheckEndTime;	// 数据清洗结束时间
	
	/**
	 * Rows added and rows updated are counted separately, so a total of cleaned rows means adding
	 * both (and the fail count, if wanted) after parsing.
	 */
	private String ruleCheckSuccessCnt;	// 清洗数据量(新增)
	
	private String ruleCheckUpdateCnt;	// 清洗数据量(修改)
	
	private String ruleCheckFailCnt;	// 清洗数据量(失败)
	
	/**
	 * The class keeps this value separate from ruleCheckTime and relates the two in no way.
	 */
	private String ruleCheckTookTime;	// 清洗数据量表单耗时
	
	private String relationTime;	// 数据关联耗时
	
	private String relationStartTime;	// 数据关联开始时间
	
	private String relationEndTime;		// 数据关联结束时间
	
	private String relationSuccessCnt;	// 关联数据量(新增)
	
	private String relationUpdateCnt;	// 关联数据量(更新)
	
	private String relationFailCnt;	// 关联数据量(失败)

	/**
	 * Each getter returns its field unchanged, including null for fields that were never set.
	 */
	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDataReportTime() {
		return dataReportTime;
	}

	public void setDataReportTime(String dataReportTime) {
		this.dataReportTime = dataReportTime;
	}

	public String getDataReportStartTime() {
		return dataReportStartTime;
	}

	public void setDataReportStartTime(String dataReportStartTime) {
		this.dataReportStartTime = dataReportStartTime;
	}

	public String getDataReportEndTime() {
		return dataReportEndTime;
	}

	public void setDataReportEndTime(String dataReportEndTime) {
		this.dataReportEndTime = dataReportEndTime;
	}

	public String getDataReportSuccessCnt() {
		return dataReportSuccessCnt;
	}

	public void setDataReportSuccessCnt(String dataReportSuccessCnt) {
		this.dataReportSuccessCnt = dataReportSuccessCnt;
	}

	public String getDataReportFailCnt() {
		return dataReportFailCnt;
	}

	public void setDataReportFailCnt(String dataReportFailCnt) {
		this.dataReportFailCnt = dataReportFailCnt;
	}

	public String getRuleCheckTime() {
		return ruleCheckTime;
	}

	public void setRuleCheckTime(String ruleCheckTime) {
		this.ruleCheckTime = ruleCheckTime;
	}

	public String getRuleCheckStartTime() {
		return ruleCheckStartTime;
	}

	public void setRuleCheckStartTime(String ruleCheckStartTime) {
		this.ruleCheckStartTime = ruleCheckStartTime;
	}

	public String getRuleCheckEndTime() {
		return ruleCheckEndTime;
	}

	public void setRuleCheckEndTime(String ruleCheckEndTime) {
		this.ruleCheckEndTime = ruleCheckEndTime;
	}

	public String getRuleCheckSuccessCnt() {
		return ruleCheckSuccessCnt;
	}

	public void setRuleCheckSuccessCnt(String ruleCheckSuccessCnt) {
		this.ruleCheckSuccessCnt = ruleCheckSuccessCnt;
	}

	public String getRuleCheckUpdateCnt() {
		return ruleCheckUpdateCnt;
	}

	public void setRuleCheckUpdateCnt(String ruleCheckUpdateCnt) {
		this.ruleCheckUpdateCnt = ruleCheckUpdateCnt;
	}

	public String getRuleCheckFailCnt() {
		return ruleCheckFailCnt;
	}

	public void setRuleCheckFailCnt(String ruleCheckFailCnt) {
		this.ruleCheckFailCnt = ruleCheckFailCnt;
	}

	public String getRuleCheckTookTime() {
		return ruleCheckTookTime;
	}

	public void setRuleCheckTookTime(String ruleCheckTookTime) {
		this.ruleCheckTookTime = ruleCheckTookTime;
	}

	public String getRelationTime() {
		return relationTime;
	}

	public void setRelationTime(String relationTime) {
		this.relationTime = relationTime;
	}

	public String getRelationStartTime() {
		return relationStartTime;
	}

	public void setRelationStartTime(String relationStartTime) {
		this.relationStartTime = relationStartTime;
	}

	public String getRelationEndTime() {
		return relationEndTime;
	}

	public void setRelationEndTime(String relationEndTime) {
		this.relationEndTime = relationEndTime;
	}

	public String getRelationSuccessCnt() {
		return relationSuccessCnt;
	}

	public void setRelationSuccessCnt(String relationSuccessCnt) {
		this.relationSuccessCnt = relationSuccessCnt;
	}

	public String getRelationUpdateCnt() {
		return relationUpdateCnt;
	}

	public void setRelationUpdateCnt(String relationUpdateCnt) {
		this.relationUpdateCnt = relationUpdateCnt;
	}

	public String getRelationFailCnt() {
		return relationFailCnt;
	}

	public void setRelationFailCnt(String relationFailCnt) {
		this.relationFailCnt = relationFailCnt;
	}

	/**
	 * The report-way accessors come last even though the field is declared fourth. Declaration
	 * order has no effect on bean-style property access.
	 */
	public String getReportWay() {
		return reportWay;
	}

	public void setReportWay(String reportWay) {
		this.reportWay = reportWay;
	}
	

}
