/*
 * Data access for credit tracing. Relation rows that link repeated reports to their first report
 * come from DP_MULTI_REPORT_RELATION, while trace entries are written through DataTraceUtil and
 * read back from a search index through ESUtils. getPDataTrace chains the two: it first resolves a
 * repeated report to its first report, then loads that record's newest trace entry into the same
 * DataTraceVo.
 */
package com.telvorix.common.dataTrace.dao.impl;

import com.telvorix.common.dataTrace.dao.DataTraceDao;
import com.telvorix.common.dataTrace.util.DataTraceUtil;
import com.telvorix.common.dataTrace.vo.DataTraceVo;
import com.wa.framework.dao.BaseDaoImpl;
import com.wa.framework.elastic.ESUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class DataTraceDaoImpl extends BaseDaoImpl implements DataTraceDao {

	/**
	 * 多次上报关系：filedName 为 FIRST_RECORD_ID 或 MULTI_RECORD_ID（不分大小写），按创建时间倒序，最新上报的在前
	 */
	@Override
	public List<Map<String, Object>> getMultiReportRelation(String id, String filedName) {
		String column = StringUtils.upperCase(filedName);
		// The column name is concatenated into the SQL text rather than bound, so only these two
		// names get through; a null filedName upper-cases to null and is rejected as well.
		if (!"FIRST_RECORD_ID".equals(column) && !"MULTI_RECORD_ID".equals(column)) {
			throw new IllegalArgumentException("filedName: " + filedName);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		return findBySql("SELECT ID, FIRST_RECORD_ID, MULTI_RECORD_ID, CREATE_TIME FROM DP_MULTI_REPORT_RELATION WHERE "
				+ column + " = :id ORDER BY CREATE_TIME DESC", params);
	}

	/**
	 * 写入一条追溯记录
	 */
	@Override
	public void saveDataTrace(DataTraceVo dataTraceVo) {
		DataTraceUtil.dataTrace(dataTraceVo);
	}

	/**
	 * 按ID取该记录最新的追溯记录，填入dataTraceVo；没有时不变
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void getDataTrace(DataTraceVo dataTraceVo) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID", dataTraceVo.getId());
		map.put("stage", "w");
		// Entries must match both the ID and stage "w", and the descending inserttime order puts
		// the newest entry at index 0.
		List<Map<String, Object>> list = new ESUtils().getAllListOrder(map, "inserttime", "desc");
		if (list.isEmpty()) {
			return;
		}
		Map<String, Object> data = list.get(0);
		dataTraceVo.setContent((Map<String, Object>) data.get("content"));
		dataTraceVo.setTaskCode(MapUtils.getString(data, "taskcode"));
		dataTraceVo.setTableName(MapUtils.getString(data, "tablename"));
		dataTraceVo.setCreditSubjectId(MapUtils.getString(data, "creditsubjectid"));
		dataTraceVo.setItem(MapUtils.getString(data, "item"));
		dataTraceVo.setItemType(MapUtils.getString(data, "itemtype"));
		dataTraceVo.setServiceNo(MapUtils.getString(data, "serviceNo"));
	}

	/**
	 * 多次上报的记录改取首次上报记录（ID随之改为首次上报的ID）的最新追溯记录
	 */
	@Override
	public void getPDataTrace(DataTraceVo dataTraceVo) {
		List<Map<String, Object>> list = getMultiReportRelation(dataTraceVo.getId(), "MULTI_RECORD_ID");
		// With no relation row the ID is kept, so a first report loads its own trace; the ID is
		// changed on the caller's object.
		if (!list.isEmpty()) {
			dataTraceVo.setId(MapUtils.getString(list.get(0), "FIRST_RECORD_ID"));
		}
		getDataTrace(dataTraceVo);
	}
}
