/*
 * Service for report tasks. Most methods pass straight through to CollectionTaskDao.
 * collectionTaskNoData resolves the granted table version and then writes a report log, a
 * zero-count DataSize and a finished procedure log. addProcessLogData builds a batch's processing
 * timeline from procedure logs keyed by deal type, falls back to file-parse data for the receive
 * stage, and counts ETL results per stage.
 */
package com.telvorix.common.taskManage.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.telvorix.center.schema.model.DpLogicTableDept;
import com.telvorix.common.dao.CreditCommonDao;
import com.telvorix.common.dataReport.dao.DataReportDao;
import com.telvorix.common.enmu.DataProcessTypeEnmu;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.telvorix.common.service.CreditCommonService;
import com.telvorix.common.statisAnalyze.model.DataSize;
import com.telvorix.common.taskManage.dao.CollectionTaskDao;
import com.telvorix.common.taskManage.service.CollectionTaskService;
import com.telvorix.common.taskManage.vo.DataProcessLogVo;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.util.DateUtils;

/**
 * 数据上报任务Service实现
 */
@Service("collectionTaskService")
public class CollectionTaskServiceImpl implements CollectionTaskService {

	// 处理过程日志的清洗、关联环节（DP_PROCESS_PROCEDURE_LOG.DEAL_TYPE，由ETL写入）
	private static final String DEAL_TYPE_RULE_CHECK = "2";
	/**
	 * Together with DataProcessTypeEnmu.数据上报 ("1"), these are the keys of the stage map in
	 * addProcessLogData.
	 */
	private static final String DEAL_TYPE_RELATION = "3";

	// DP_PROCESS_RESULT.ETL_TYPE：0 原始库到有效库（清洗），1 有效库到业务库（关联）
	private static final String ETL_TYPE_RULE_CHECK = "0";
	/**
	 * Passed to getProcessRes along with a result type, so the same result codes are read once per
	 * stage.
	 */
	private static final String ETL_TYPE_RELATION = "1";

	@Autowired
	private CollectionTaskDao collectionTaskDao;

	@Autowired
	private CreditCommonService creditCommonService;

	@Autowired
	private CreditCommonDao creditCommonDao;

	@Autowired
	private DataReportDao dataReportDao;

	/**
	 * Delegates to the shared service, which sets the deptId and isCenterDept request attributes.
	 */
	public void checkDept(HttpServletRequest request) {
		creditCommonService.checkDept(request);
	}

	public List<Map<String, Object>> getVersionSelect() {
		return collectionTaskDao.getVersionSelect();
	}

	public Pageable<Map<String, Object>> findCurrentTaskList(Page page, Map<String, Object> params) {
		return collectionTaskDao.findCurrentTaskList(page, params);
	}

	public Pageable<Map<String, Object>> findHisTaskList(Page page, Map<String, Object> params) {
		return collectionTaskDao.findHisTaskList(page, params);
	}

	public List<Map<String, Object>> getReportLogDataCount(Map<String, Object> params) {
		return collectionTaskDao.getReportLogDataCount(params);
	}

	public Map<String, Object> getTaskStatusCount(String tableName, String status, String versionId, String deptId) {
		return collectionTaskDao.getTaskStatusCount(tableName, status, versionId, deptId);
	}

	/**
	 * 无数据上报：记一条上报日志、一条数据量为0的数据量记录和已结束的处理过程日志
	 */
	public void collectionTaskNoData(String taskCode, String logicTableId, String deptId, String tableStatus) {
		String versionId = getGrantVersionId(logicTableId, deptId);
		// Checked before any write, so an ungranted catalog leaves no partial records.
		if (versionId == null) {
			throw new IllegalArgumentException("数据目录未授权给该部门或所在版本未启用：" + logicTableId + "，" + deptId);
		}
		// One timestamp serves as the DataSize time and as both ends of the procedure log, so its
		// duration shows as 0秒.
		Date now = new Date();
		Map<String, Object> log = new HashMap<String, Object>();
		log.put("reportWay", ReportWayEnmu.手动录入.getKey());
		log.put("taskCode", taskCode);
		log.put("userId", CommonUtil.getCurrentUserId());
		log.put("confirmStatus", "");
		log.put("logicTableId", logicTableId);
		log.put("tableStatus", tableStatus);
		log.put("deptId", deptId);
		log.put("versionId", versionId);
		dataReportDao.addReportDataLog(log);

		DataSize size = new DataSize();
		size.setDeptId(deptId);
		size.setLogicTableId(logicTableId);
		// Zero counts still create a volume row, so statistics count this task in REPORT_COUNT
		// with nothing added to the sums.
		size.setSuccessSize(0);
		size.setFailSize(0);
		size.setAllSize(0);
		size.setTaskCode(taskCode);
		size.setCreateTime(now);
		size.setTableVersionId(versionId);
		collectionTaskDao.save(size);

		// Records deal type 1 with start and end both set to now; addProcessLogData reads this as
		// the receive stage.
		creditCommonDao.addDpProcessProcedureLog(DataProcessTypeEnmu.数据上报.getKey(), taskCode, now, now);
	}

	/**
	 * 目录授权给部门的版本中，启用且最新的一个（同上报版本下拉的顺序）；没有则为null
	 */
	private String getGrantVersionId(String logicTableId, String deptId) {
		List<DpLogicTableDept> grants = collectionTaskDao.find(DpLogicTableDept.class,
				QueryCondition.eq("logicTableId", logicTableId), QueryCondition.eq("deptId", deptId));
		// The first version in getVersionSelect's order that has a grant wins. For example,
		// versions [V3, V2, V1] with grants for V1 and V2 give V2, and a grant for a version not
		// in that list is never returned.
		for (Map<String, Object> version : collectionTaskDao.getVersionSelect()) {
			String versionId = MapUtils.getString(version, "ID");
			for (DpLogicTableDept grant : grants) {
				if (versionId.equals(grant.getVersionId())) {
					return versionId;
				}
			}
		}
		return null;
	}

	public List<Map<String, Object>> getNullStatusCollections(String days) {
		return collectionTaskDao.getNullStatusCollections(days);
	}

	public void updateConfirmStatus(String taskCode, String confirmStatus) {
		collectionTaskDao.updateConfirmStatus(taskCode, confirmStatus);
	}

	public Map<String, Object> getDataReportMsg(String taskCode) {
		return collectionTaskDao.getDataReportMsg(taskCode);
	}

	/**
	 * 批次的处理过程：接收（上报日志、文件解析、数据量），清洗与关联（处理过程日志、处理结果）
	 */
	public void addProcessLogData(DataProcessLogVo vo) {
		String taskCode = vo.getTaskCode();
		// MapUtils.getString tolerates a null map, so a missing batch only leaves these names
		// unset.
		Map<String, Object> report = collectionTaskDao.getDataReportMsg(taskCode);
		// Values the caller already set win; only blank ones are filled from the batch.
		if (StringUtils.isBlank(vo.getDeptName())) {
			vo.setDeptName(MapUtils.getString(report, "DEPARTMENT_NAME"));
		}
		if (StringUtils.isBlank(vo.getTableName())) {
			vo.setTableName(MapUtils.getString(report, "TABLE_NAME"));
		}
		if (StringUtils.isBlank(vo.getReportWay())) {
			vo.setReportWay(MapUtils.getString(report, "REPORT_WAY"));
		}
		ReportWayEnmu way = ReportWayEnmu.getByKey(vo.getReportWay());
		// A value that is a ReportWayEnmu key becomes that constant's name for display; any other
		// value is left as it is.
		if (way != null) {
			vo.setReportWay(way.name());
		}

		Map<String, Date[]> stages = new HashMap<String, Date[]>();
		for (Map<String, Object> log : collectionTaskDao.getProcessLog(taskCode)) {
			// One start/end pair per deal type; if a type has several rows, the one read last
			// replaces the others.
			stages.put(MapUtils.getString(log, "DEAL_TYPE"), new Date[] { (Date) log.get("START_TIME"), (Date) log.get("END_TIME") });
		}

		// 数据接收：上报日志的处理过程，没有则取文件解析的起止；数量取数据量记录，没有则取文件解析
		Map<String, Object> fileParse = collectionTaskDao.getFileParseMsg(taskCode);
		Date[] receive = stages.get(DataProcessTypeEnmu.数据上报.getKey());
		// The fallback needs getFileParseMsg to return a map, possibly empty, rather than null.
		if (receive == null && !fileParse.isEmpty()) {
			receive = new Date[] { (Date) fileParse.get("PARSE_TIME_START"), (Date) fileParse.get("PARSE_TIME_END") };
		}
		if (receive != null) {
			vo.setDataReportStartTime(DateUtils.format(receive[0]));
			vo.setDataReportEndTime(DateUtils.format(receive[1]));
			vo.setDataReportTime(duration(receive[0], receive[1]));
		}
		Map<String, Object> size = collectionTaskDao.getReportMsg(taskCode);
		// Counts come from the volume row when one exists, otherwise from the parse record; a
		// missing value reads as "0".
		if (!size.isEmpty()) {
			vo.setDataReportSuccessCnt(MapUtils.getString(size, "SUCCESS_SIZE", "0"));
			vo.setDataReportFailCnt(MapUtils.getString(size, "FAIL_SIZE", "0"));
		} else {
			vo.setDataReportSuccessCnt(MapUtils.getString(fileParse, "PARSE_CNT_SUCCESS", "0"));
			vo.setDataReportFailCnt(MapUtils.getString(fileParse, "PARSE_CNT_FAIL", "0"));
		}

		// 数据清洗：处理结果 类型1新增、3修改、2失败
		Date[] ruleCheck = stages.get(DEAL_TYPE_RULE_CHECK);
		if (ruleCheck != null) {
			vo.setRuleCheckStartTime(DateUtils.format(ruleCheck[0]));
			vo.setRuleCheckEndTime(DateUtils.format(ruleCheck[1]));
			vo.setRuleCheckTime(duration(ruleCheck[0], ruleCheck[1]));
		}
		// Counts are fetched even when no procedure log exists for the stage.
		vo.setRuleCheckSuccessCnt(collectionTaskDao.getProcessRes(taskCode, ETL_TYPE_RULE_CHECK, "1"));
		vo.setRuleCheckUpdateCnt(collectionTaskDao.getProcessRes(taskCode, ETL_TYPE_RULE_CHECK, "3"));
		vo.setRuleCheckFailCnt(collectionTaskDao.getProcessRes(taskCode, ETL_TYPE_RULE_CHECK, "2"));

		// 数据关联：处理结果 类型1新增、3更新、4未关联
		Date[] relation = stages.get(DEAL_TYPE_RELATION);
		if (relation != null) {
			vo.setRelationStartTime(DateUtils.format(relation[0]));
			vo.setRelationEndTime(DateUtils.format(relation[1]));
			vo.setRelationTime(duration(relation[0], relation[1]));
		}
		// Same result codes as cleansing, except that 4 counts unlinked records as failures.
		vo.setRelationSuccessCnt(collectionTaskDao.getProcessRes(taskCode, ETL_TYPE_RELATION, "1"));
		vo.setRelationUpdateCnt(collectionTaskDao.getProcessRes(taskCode, ETL_TYPE_RELATION, "3"));
		vo.setRelationFailCnt(collectionTaskDao.getProcessRes(taskCode, ETL_TYPE_RELATION, "4"));
	}

	/**
	 * 耗时，如 1小时2分3秒；未结束为null
	 */
	private static String duration(Date start, Date end) {
		// If either time is missing, the result is null.
		if (start == null || end == null) {
			return null;
		}
		// Whole seconds, truncated; a negative span counts as 0.
		long s = Math.max(0, (end.getTime() - start.getTime()) / 1000);
		// Hours appear only from 3600 s and minutes from 60 s: 3723 s gives 1小时 + 2分 (123 / 60) +
		// 3秒 = 1小时2分3秒, 3600 s gives 1小时0分0秒, and 45 s gives 45秒.
		return (s >= 3600 ? s / 3600 + "小时" : "") + (s >= 60 ? s % 3600 / 60 + "分" : "") + s % 60 + "秒";
	}
}
