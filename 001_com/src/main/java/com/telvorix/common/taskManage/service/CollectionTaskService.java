package com.telvorix.common.taskManage.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.telvorix.common.taskManage.vo.DataProcessLogVo;
import com.wa.framework.Page;
import com.wa.framework.Pageable;

/**
 * 数据上报任务Service
 */
public interface CollectionTaskService {

	/**
	 * 当前用户的部门放入请求属性 deptId，是否中心部门放入 isCenterDept
	 */
	void checkDept(HttpServletRequest request);

	/**
	 * 上报版本下拉（ID、VERSION）
	 */
	List<Map<String, Object>> getVersionSelect();

	/**
	 * 本期上报任务列表
	 */
	Pageable<Map<String, Object>> findCurrentTaskList(Page page, Map<String, Object> params);

	/**
	 * 上报历史（批次）列表
	 */
	Pageable<Map<String, Object>> findHisTaskList(Page page, Map<String, Object> params);

	/**
	 * 上报历史的数据量汇总
	 */
	List<Map<String, Object>> getReportLogDataCount(Map<String, Object> params);

	/**
	 * 各上报状态的目录数
	 */
	Map<String, Object> getTaskStatusCount(String tableName, String status, String versionId, String deptId);

	/**
	 * 无数据上报
	 */
	void collectionTaskNoData(String taskCode, String logicTableId, String deptId, String tableStatus);

	/**
	 * 批次的上报信息（DEPARTMENT_NAME、TABLE_NAME、LOGIC_TABLE_ID、TABLE_CODE）
	 */
	Map<String, Object> getDataReportMsg(String taskCode);

	/**
	 * 填充批次的数据处理过程（接收、清洗、关联各阶段的时间与数量）
	 */
	void addProcessLogData(DataProcessLogVo dataProcessLogVo);

	/**
	 * 超过指定天数仍未核实的上报批次（TASK_CODE）
	 */
	List<Map<String, Object>> getNullStatusCollections(String days);

	/**
	 * 更新批次的上报核实状态
	 */
	void updateConfirmStatus(String taskCode, String confirmStatus);
}
