/*
 * Builds the lineage data for a report table. getStepInfo reads the cached type 1 and type 2
 * transformation names from DP_DATA_REPROT_CETL. If either is blank, it searches Elasticsearch
 * hits through ESUtils, first under the table's _ERROR name and then under the plain name, and
 * stores any name it finds. getTrans then resolves each name to an id and fills the result map
 * with steps and hops under keys ending in "1" or "2", optionally adding a run summary per step
 * from getStepMsg.
 */
package com.telvorix.common.dataReport.service.impl;

import com.telvorix.common.dataReport.dao.CetlInfoDao;
import com.telvorix.common.dataReport.service.CetlInfoService;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.SimplePage;
import com.wa.framework.elastic.ESUtils;
import com.wa.framework.log.ExpLog;
import com.wa.framework.service.BaseService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "cetl信息")
public class CetlInfoServiceImpl extends BaseService implements CetlInfoService {

	private final CetlInfoDao cetlInfoDao;

	@Autowired
	public CetlInfoServiceImpl(CetlInfoDao cetlInfoDao) {
		this.cetlInfoDao = cetlInfoDao;
	}


	@Override
	public Map<String, Object> getStepInfo(String tableCode, boolean showLog) {

		// Callers pass the bare code. Stored rows and ES hits use the "JC_" form, so "ABC" is
		// looked up as "JC_ABC".
		tableCode = "JC_" + tableCode;
		String transformationNamey2x = "";
		String transformationNamex2w = "";
		// 查表
		List<Map<String, Object>> transNameList = cetlInfoDao.getDataReprotCetl(tableCode);
		for (Map<String, Object> transNameInfo : transNameList)
		{
			// N_TYPE arrives as a BigDecimal. When the table holds several rows of one type, a
			// later row overwrites the earlier name.
			int type = ((BigDecimal)transNameInfo.get("N_TYPE")).intValue();
			if (type == 1)
				transformationNamey2x = (String) transNameInfo.get("S_NAME");

			else if (type == 2)
				transformationNamex2w = (String) transNameInfo.get("S_NAME");

		}


		if ((StringUtils.isBlank(transformationNamey2x) || StringUtils.isBlank(transformationNamex2w) )&& StringUtils.isNotBlank(tableCode))
		{

			// ES
			ESUtils es = new ESUtils();
			Map<String, String> searchParams = new HashMap<String, String>();
			Page page = new SimplePage();
			// Only the first page of up to 500 hits is examined in each search.
			page.setPageSize(500);

			Map<String, String> transNameMap = new HashMap<>();
			// 先去找error表对应的转换名
			if (!getTransNameFromEs(transNameMap, tableCode, searchParams, page, es, true))
			{
				// The plain-name search runs only if the _ERROR search did not see both stages. It
				// shares transNameMap, so a name found in the first pass stays there unless a hit
				// in the second pass overwrites it.
				getTransNameFromEs(transNameMap, tableCode, searchParams, page, es, false);
			}

			// 保存到数据库dp_data_report_cetl
			if (StringUtils.isBlank(transformationNamey2x)) {

				// transNameMap.get gives null when neither search found that stage. No row is
				// saved then, and getTrans treats null as blank.
				transformationNamey2x = transNameMap.get("y2x");
				if (transformationNamey2x != null)
				{
					// Saving the name lets later requests read it from the table and skip the
					// search for this type.
					cetlInfoDao.addDataReportCetlName(1, tableCode, transformationNamey2x);
				}
			}

			if (StringUtils.isBlank(transformationNamex2w)) {
				transformationNamex2w = transNameMap.get("x2w");
				if (transformationNamex2w != null)
				{
					cetlInfoDao.addDataReportCetlName(2, tableCode, transformationNamex2w);
				}
			}

		}

		// Fills steps1/stepHopList1 and steps2/stepHopList2. Either pair may be absent, so the map
		// can be empty.
		Map<String, Object> returnMap = new HashMap<>();
		getTrans(returnMap, transformationNamey2x, "1", showLog);
		getTrans(returnMap, transformationNamex2w, "2", showLog);

		return returnMap;

	}

	/**
	 * 从es找
	 * @return
	 */
	private boolean getTransNameFromEs(Map<String, String> transNameMap, String tableCode, Map<String, String> searchParams, Page page, ESUtils es, boolean fromErrorTable)
	{
		String transformationNamey2x = "";
		String transformationNamex2w = "";

		if (fromErrorTable)
		{
			// For example, JC_ABC becomes JC_ABC_ERROR for the first search.
			tableCode = tableCode + "_ERROR";
		}
		searchParams.put("tablename", tableCode);
		Pageable<Map<String, Object>> pageData = es.getCreditRraceDataList(searchParams, page);
		// Zero total pages means no hits, so the method returns false without touching the map.
		if(pageData != null && pageData.getTotalPages().intValue() > 0)
		{
			for(Map<String, Object> data : pageData.getList()){

				String cetlTransName = (String) data.get("transname");
				if (StringUtils.isBlank(cetlTransName))
				{
					continue;
				}

				String stage = (String) data.get("stage");
				if (StringUtils.isBlank(stage))
				{
					continue;
				}

				// Stage "x" gives the type 1 name and "w" gives the type 2 name; later hits of the
				// same stage overwrite earlier ones in the map. Hits with any other stage are
				// ignored.
				if(stage.equals("x")){
					transformationNamey2x = cetlTransName;
					transNameMap.put("y2x", transformationNamey2x);

				}else if(stage.equals("w")){
					transformationNamex2w = cetlTransName;
					transNameMap.put("x2w", transformationNamex2w);
				}


				// The local names start empty on each call, so true needs both stages to be seen
				// within this one search. A name found by the earlier call does not count toward
				// it.
				if (transformationNamey2x.trim().length() > 0 && transformationNamex2w.trim().length() > 0 )
				{
					return true;
				}

			}

			// The page ended before both stages were seen, though one of them may already be in
			// the map.
			return false;

		}
		return false;

	}

	/**
	 * 根据转换名称查转换血缘
	 *
	 * @param returnMap
	 * @param transformationName
	 * @param keySuffix
	 */
	private void getTrans(Map<String, Object> returnMap, String transformationName, String keySuffix, boolean showLog) {

		// A null or blank name adds nothing to returnMap.
		if (StringUtils.isBlank(transformationName))
			return;
		// 查转换
		Map<String, Object> transformationData = cetlInfoDao.getTransformationByName(transformationName);
		if(transformationData == null)
			return;

		// The id is read as a BigDecimal and passed on as its string form, so 42 is sent as "42".
		BigDecimal idTransformation = (BigDecimal) transformationData.get("ID_TRANSFORMATION");
		List<Map<String, Object>> steps = cetlInfoDao.findSteps(idTransformation.toString());
		if(steps != null && steps.size() > 0){
			// With showLog on, one extra query runs per step, and each step map returned by the
			// DAO gains a "stepMsg" entry.
			if(showLog){
				for(Map<String, Object> stepMap : steps){
					String stepName = MapUtils.getString(stepMap, "NAME","");
					String stepMsg = getStepMsg(idTransformation.toString(), stepName);
					stepMap.put("stepMsg", stepMsg);
				}
			}
			List<Map<String, Object>> stepHopList = cetlInfoDao.findStepHops(idTransformation.toString());
			// Steps and hops are added only when both lists are non-empty. A transformation that
			// has steps but no hops contributes nothing, so the controller writes empty fields for
			// it.
			if(stepHopList != null && stepHopList.size() > 0){
				returnMap.put("steps" + keySuffix , steps);
				returnMap.put("stepHopList" + keySuffix, stepHopList);
			}
		}
	}




	/**
	 * 获取组件消息
	 * @param idTransformation
	 * @param stepName
	 * @return
	 */
	private String getStepMsg(String idTransformation, String stepName){
		StringBuilder msg = new StringBuilder("");

		List<Map<String, Object>> stepMsgList = cetlInfoDao.getStepMsg(idTransformation, stepName);
		if(stepMsgList != null && stepMsgList.size() > 0){
			// The DAO query groups by the one step name, so the first row is the only row.
			Map<String, Object> stepMsgMap = stepMsgList.get(0);
			// 输入输出
			String linesInput = MapUtils.getString(stepMsgMap, "LINES_INPUT","");
			String linesOutput = MapUtils.getString(stepMsgMap, "LINES_OUTPUT","");
			// 读写
			String linesRead = MapUtils.getString(stepMsgMap, "LINES_READ","");
			String linesWritten = MapUtils.getString(stepMsgMap, "LINES_WRITTEN","");
			String linesUpdated = MapUtils.getString(stepMsgMap, "LINES_UPDATED","");
			// 错误
			String errors = MapUtils.getString(stepMsgMap, "ERRORS","");

			// For example, a step named Load with sums 10, 8, 0, 8, 0, 0 gives
			// "Load：输入=10，输出=8，读=0，写=8，更新=0，错误=0".
			msg.append(stepName);
			msg.append("：输入=");
			msg.append(linesInput);
			msg.append("，输出=");
			msg.append(linesOutput);
			msg.append("，读=");
			msg.append(linesRead);
			msg.append("，写=");
			msg.append(linesWritten);
			msg.append("，更新=");
			msg.append(linesUpdated);
			msg.append("，错误=");
			msg.append( errors);
		}

		// A step with no log rows gets an empty string.
		return msg.toString();
	}



}
