/*
 * Serves the data lineage view for a report table. showCetl renders the page with the table code
 * and the showLog flag. getTaskCetl asks CetlInfoService for step and hop lists and writes them as
 * one string split by "$$": a fixed prefix, then steps and hops for the type 1 transformation,
 * then steps and hops for the type 2 transformation. The string always has these five fields; a
 * list that was not found becomes an empty field.
 */
package com.telvorix.common.dataReport.controller;

import com.telvorix.common.dataReport.service.CetlInfoService;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.util.easyui.ResponseUtils;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 上报-数据质量报告
 * 数据血缘
 */
@Controller
@RequestMapping(value = "/dp/cetlInfo")
public class CetlInfoController {

	private final CetlInfoService cetlInfoService;

	@Autowired
	public CetlInfoController(CetlInfoService cetlInfoService)
	{
		this.cetlInfoService = cetlInfoService;
	}

	@RequestMapping(value = "/showCetl")
	@RequiresPermissions("dp.dataReport.dataReportCheck")
	@MethodDescription(desc = "查看数据血缘")
	public ModelAndView showCetl(HttpServletRequest request) {

		ModelAndView view = new ModelAndView();

		String tableCode =request.getParameter("tableCode");
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing parameter
		// (null) or any other value gives false.
		boolean showLog =  Boolean.parseBoolean(request.getParameter("showLog"));

		view.addObject("tableCode", tableCode);
		view.addObject("showLog", showLog );

		view.setViewName("gov/dataReport/dataReportCetl");

		return view;
	}

	@RequestMapping(value="/getTaskCetl")
	@ResponseBody
	@RequiresPermissions("dp.dataReport.dataReportCheck")
	public void getTaskCetl(HttpServletRequest request,String showLog,  Writer writer) throws Exception {

		String tableCode =request.getParameter("tableCode");
		// Spring binds showLog from the request parameter of the same name. It is parsed the same
		// way as in showCetl, so null or anything other than "true" turns the step run summaries
		// off.
		Map<String, Object> cetlInfoMap = cetlInfoService.getStepInfo(tableCode, Boolean.parseBoolean(showLog) );
		//若未查出结果，直接拼
		if (cetlInfoMap == null || cetlInfoMap.size() <= 0)
		{
			// An empty map means neither transformation was resolved. The prefix followed by four
			// empty fields keeps the same five-field shape as a full answer, so the client can
			// split both the same way.
			writer.write("XXX$$$$$$$$");
			return;
		}

		String json = "XXX";
		//先y2x
		List<Map<String, Object>>  stepListy2x = (List<Map<String, Object>>) cetlInfoMap.get("steps1");
		// The keys carry the suffix "1" given by CetlInfoServiceImpl.getTrans, which puts steps
		// and hops into the map together or not at all.
		List<Map<String, Object>> stepHopListy2x =  (List<Map<String, Object>>) cetlInfoMap.get("stepHopList1");

		// A null list becomes an empty field so the field count stays at five; for example, with
		// only type 2 found the output is prefix$$$$$$<steps2>$$<hops2>.
		String stepsy2x = stepListy2x == null?  "" : ResponseUtils.buildJson(stepListy2x);
		String hopsy2x  = stepHopListy2x == null? "" : ResponseUtils.buildJson(stepHopListy2x);
		json = json + "$$" + stepsy2x + "$$" + hopsy2x;

		//再x2w
		List<Map<String, Object>>  stepListx2w = (List<Map<String, Object>>) cetlInfoMap.get("steps2");
		// The suffix "2" belongs to the type 2 transformation, which is filled in by the second
		// getTrans call.
		List<Map<String, Object>> stepHopListx2w =  (List<Map<String, Object>>) cetlInfoMap.get("stepHopList2");

		String stepsx2w = stepListx2w == null? "":  ResponseUtils.buildJson(stepListx2w);
		String hopsx2w  = stepHopListx2w == null? "" : ResponseUtils.buildJson(stepHopListx2w);
		json = json + "$$" + stepsx2w + "$$" + hopsx2w;

		writer.write(json);

	}


	@RequestMapping(value="/getNodeMsg")
	public void getNodeMsg(HttpServletRequest request, Writer writer) throws Exception {
	}


}
