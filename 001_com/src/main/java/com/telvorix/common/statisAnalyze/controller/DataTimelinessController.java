/*
 * Serves report-timeliness statistics under /dp/timeliness. There are two page entries, one for a
 * department and one for the center, and each runs a department check before returning its view.
 * The JSON endpoints copy request parameters into a map, ask DataTimelinessService for data, and
 * write the result as JSON. The two export endpoints turn each statistics row into counts and
 * percentage strings and pass them to ExcelUtils as an Excel download. commonService and
 * getUserDeptId come from SuperController.
 */
package com.telvorix.common.statisAnalyze.controller;

import com.telvorix.common.controller.SuperController;
import com.telvorix.common.statisAnalyze.service.DataTimelinessService;
import com.telvorix.common.taskManage.service.CollectionTaskService;
import com.telvorix.common.util.ExcelUtils;
import com.telvorix.common.vo.ExcelExportVo;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.utils.PageUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 数据时效统计
 *
 */
@Controller
@RequestMapping("/dp/timeliness")
public class DataTimelinessController extends SuperController {
	
	/**
	 * Supplies the period totals, the per-schema monthly figures and the month-by-month detail
	 * rows.
	 */
	@Autowired
	private DataTimelinessService dataTimelinessService;
	/**
	 * Used here only for its checkDept call.
	 */
	@Autowired
	private CollectionTaskService collectionTaskService;
	
	@MethodDescription(desc = "查询上报时效统计(部门)")
    @RequiresPermissions(value = { "statisAnalyze.timeliness"})
	@RequestMapping("/govIndex")
    public ModelAndView govTimeliness(HttpServletRequest request) {
		ModelAndView view = new ModelAndView();
		view.setViewName("gov/statisAnalyze/data_timeliness");
		// checkDept runs before the view is returned; what it does with the request is left to
		// CollectionTaskService.
		collectionTaskService.checkDept(request);
		return view;
    }
	
	@MethodDescription(desc = "查询上报时效统计(中心)")
    @RequiresPermissions(value = { "center.statisAnalyze.timeliness"})
	@RequestMapping("/centerIndex")
    public ModelAndView centerTimeliness(HttpServletRequest request) {
		ModelAndView view = new ModelAndView();
		view.setViewName("center/statisAnalyze/data_timeliness");
		collectionTaskService.checkDept(request);
		return view;
    }
	
	
	/**
	 * 获取周期统计数据
	 * @param request
	 * @param writer
	 * @throws IOException
	 */
	@RequestMapping("/getPeriods")
	@RequiresPermissions(value = {"statisAnalyze.timeliness", "center.statisAnalyze.timeliness"}, logical = Logical.OR)
	public void getPeriods(HttpServletRequest request, Writer writer) throws IOException {
		// All five values are passed as raw strings, and a parameter that is absent becomes null;
		// isCenter is not parsed here.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("startDate", request.getParameter("startDate"));
		params.put("endDate", request.getParameter("endDate"));
		params.put("name", request.getParameter("name"));
		params.put("deptId", request.getParameter("deptId"));
		params.put("isCenter", request.getParameter("isCenter"));
		// The whole result map is serialized; exportData reads the same findPeriods result through
		// its "list" entry.
		Map<String, Object> resMap = dataTimelinessService.findPeriods(params);
    	writer.write(PageUtils.toJSONString(resMap));
	}
	
	
	/**
	 * 获取数据表按月统计数据
	 * @param request
	 * @param writer
	 * @throws IOException
	 */
	@RequestMapping("/getSchemaMonthStatistics")
	@RequiresPermissions(value = {"statisAnalyze.timeliness", "center.statisAnalyze.timeliness"}, logical = Logical.OR)
	public void getSchemaMonthStatistics(HttpServletRequest request, Writer writer) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("startDate", request.getParameter("startDate"));
		params.put("endDate", request.getParameter("endDate"));
		params.put("name", request.getParameter("name"));
		params.put("deptId", request.getParameter("deptId"));
		params.put("isCenter", request.getParameter("isCenter"));
		// Uses the same parameter set as getPeriods, so the page can show both views for one
		// filter.
		Map<String, Object> resMap = dataTimelinessService.getSchemaMonthStatistics(params);
    	writer.write(PageUtils.toJSONString(resMap));
	}
	
	
	/**
	 * 导出上报时效统计
	 * @param request
	 * @param response
	 * @throws Exception
	 */
    @RequestMapping("/exportData")
    @RequiresPermissions(value = { "statisAnalyze.timeliness", "center.statisAnalyze.timeliness"}, logical = Logical.OR)
    @ResponseBody
    public void exportData(HttpServletRequest request, HttpServletResponse response) throws Exception {

    	// Kept in a variable because it is needed twice, for the query and for the file name.
    	String deptId = request.getParameter("deptId");
    	
        Map<String, Object> params = new HashMap<String, Object>();
		params.put("startDate", request.getParameter("startDate"));
		params.put("endDate", request.getParameter("endDate"));
		params.put("name", request.getParameter("name"));
		params.put("deptId", deptId);
		params.put("isCenter", request.getParameter("isCenter"));
		
		Map<String, Object> resMap = dataTimelinessService.findPeriods(params);
		// If the "list" entry is missing, the default empty list means the sheet gets only its
		// header row.
		List<Map<String, Object>> newList = (List<Map<String, Object>>) MapUtils.getObject(resMap , "list", new ArrayList<Map<String, Object>>());
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		
		// "#.00" always prints two decimals but drops a leading zero, so 0.5 becomes ".50".
		DecimalFormat decimalFormat = new DecimalFormat("#.00"); 
		for(Map<String, Object> map : newList) {
			Map<String, Object> temp = new HashMap<String, Object>();
			
			int zqzs = MapUtils.getIntValue(map, "ZQZS", 0);
			int zqcss = MapUtils.getIntValue(map, "ZQCSS", 0);
			int zqlbs = MapUtils.getIntValue(map, "ZQLBS", 0);
			// Normal cycles are the total minus the timed-out and missed cycles; for example ZQZS
			// 10, ZQCSS 2 and ZQLBS 1 give 7.
			int zqzhengc = zqzs - zqcss - zqlbs;
			
			temp.put("NAME", MapUtils.getString(map, "NAME", ""));
			temp.put("ZQZS", zqzs);
			temp.put("ZQZC", zqzhengc);
			// Checking for a zero total first avoids dividing by zero; for the 7-of-10 case the
			// rate is 7 / 10 * 100 = 70, shown as "70.00%".
			if(zqzhengc == 0 || zqzs == 0) {
				temp.put("ZQZCL", "0%");
			} else {
				double zqzcl = (double) zqzhengc / zqzs * 100;
				temp.put("ZQZCL", decimalFormat.format(zqzcl) + "%");
			}
			
			temp.put("ZQCSS", zqcss);
			if(zqcss == 0 || zqzs == 0) {
				temp.put("ZQCSL", "0%");
			} else {
				// The cast to double comes before the division, so 2 of 10 gives 20.0 rather than
				// integer 0, shown as "20.00%".
				double zqcsl = (double) zqcss / zqzs * 100;
				temp.put("ZQCSL", decimalFormat.format(zqcsl) + "%");
			}
			
			temp.put("ZQLBS", zqlbs);
			if(zqlbs == 0 || zqzs == 0) {
				temp.put("ZQLBL", "0%");
			} else {
				// For example, 1 missed of 3 gives 33.333…, which is rounded to "33.33%".
				double zqlbl = (double) zqlbs / zqzs * 100;
				temp.put("ZQLBL", decimalFormat.format(zqlbl) + "%");
			}
			
			resList.add(temp);
		}
		
		String strName = "目录名称,";
		// Boolean.valueOf is true only for the text "true" in any case; a null or other value
		// keeps the catalogue-name header.
		if(Boolean.valueOf(request.getParameter("isCenter"))) {	
			strName = "部门名称,";
		}
		// The eight titles match, in order, the eight keys in strCode and the keys put into each
		// row map, so the three must change together.
		strName += "征集周期数,正常周期数,时效性,超时周期数,超时率,漏报周期数,漏报率";
        String strCode = "NAME,ZQZS,ZQZC,ZQZCL,ZQCSS,ZQCSL,ZQLBS,ZQLBL";
        ExcelExportVo excelExportVo = new ExcelExportVo();
        String excelName = "上报时效统计";
        // With a department id, the file name gets the department's name as a prefix, for example
        // "<dept name>-上报时效统计".
        if(StringUtils.isNotBlank(deptId))excelName = commonService.findDeptById(deptId).getDepartmentName() + "-" + excelName;
        excelExportVo.setExcelName(excelName);
        excelExportVo.setTitles(strName);
        excelExportVo.setColumns(strCode);
        ExcelUtils.excelExport(response, excelExportVo, resList);
    }
    
	/**
	 * 获取数据表时效性统计信息
	 * @param request
	 * @param writer
	 * @throws IOException
	 */
	@RequestMapping("/getSchemaDataByMonth")
	@RequiresPermissions(value = {"statisAnalyze.timeliness", "center.statisAnalyze.timeliness"}, logical = Logical.OR)
	public void getSchemaDataByMonth(HttpServletRequest request, Writer writer) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("startDate", request.getParameter("startDate"));
		params.put("endDate", request.getParameter("endDate"));
		params.put("name", request.getParameter("schemaName"));
		// The scope here is the logged-in user's department rather than a request parameter,
		// isCenter is forced to null, and schemaName is sent under "name".
		params.put("deptId", getUserDeptId());
		params.put("isCenter", null);
		// Returns a list, so the response is a JSON array rather than an object.
		List<Map<String, Object>> resList = dataTimelinessService.getSchemaDataByMonth(params);
    	writer.write(PageUtils.toJSONString(resList));
	}
	
	/**
	 * 导出数据表时效性统计的详情
	 * @param request
	 * @param response
	 * @throws Exception
	 */
    @RequestMapping("/exportDetailsData")
    @RequiresPermissions(value = { "statisAnalyze.timeliness", "center.statisAnalyze.timeliness"}, logical = Logical.OR)
    @ResponseBody
    public void exportDetailsData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Map<String, Object> params = new HashMap<String, Object>();
		params.put("startDate", request.getParameter("startDate"));
		params.put("endDate", request.getParameter("endDate"));
		params.put("name", request.getParameter("schemaName"));
		// Uses the same scope and filters as getSchemaDataByMonth, so the export matches what the
		// page shows.
		params.put("deptId", getUserDeptId());
		params.put("isCenter", null);
		
		List<Map<String, Object>> newList = dataTimelinessService.getSchemaDataByMonth(params);
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		
		DecimalFormat decimalFormat = new DecimalFormat("#.00"); 
		for(Map<String, Object> map : newList) {
			Map<String, Object> temp = new HashMap<String, Object>();
			
			int zqzs = MapUtils.getIntValue(map, "ZQZS", 0);
			int zqcss = MapUtils.getIntValue(map, "ZQCSS", 0);
			int zqlbs = MapUtils.getIntValue(map, "ZQLBS", 0);
			int zqzhengc = zqzs - zqcss - zqlbs;
			
			// Rows are keyed by TIME instead of NAME; the rate rules are the same as in
			// exportData.
			temp.put("TIME", MapUtils.getString(map, "TIME", ""));
			temp.put("ZQZS", zqzs);
			temp.put("ZQZC", zqzhengc);
			if(zqzhengc == 0 || zqzs == 0) {
				temp.put("ZQZCL", "0%");
			} else {
				double zqzcl = (double) zqzhengc / zqzs * 100;
				temp.put("ZQZCL", decimalFormat.format(zqzcl) + "%");
			}
			
			temp.put("ZQCSS", zqcss);
			if(zqcss == 0 || zqzs == 0) {
				temp.put("ZQCSL", "0%");
			} else {
				double zqcsl = (double) zqcss / zqzs * 100;
				temp.put("ZQCSL", decimalFormat.format(zqcsl) + "%");
			}
			
			temp.put("ZQLBS", zqlbs);
			if(zqlbs == 0 || zqzs == 0) {
				temp.put("ZQLBL", "0%");
			} else {
				double zqlbl = (double) zqlbs / zqzs * 100;
				temp.put("ZQLBL", decimalFormat.format(zqlbl) + "%");
			}
			resList.add(temp);
		}
		
		// The first column is always time, because each detail row is one month of a single
		// schema.
		String strName = "时间,";
		strName += "征集周期数,正常周期数,时效性,超时周期数,超时率,漏报周期数,漏报率";
        String strCode = "TIME,ZQZS,ZQZC,ZQZCL,ZQCSS,ZQCSL,ZQLBS,ZQLBL";
        ExcelExportVo excelExportVo = new ExcelExportVo();
        // If schemaName is absent, string concatenation gives the file name "null-上报时效统计".
        excelExportVo.setExcelName(request.getParameter("schemaName") + "-上报时效统计");
        excelExportVo.setTitles(strName);
        excelExportVo.setColumns(strCode);
        ExcelUtils.excelExport(response, excelExportVo, resList);
    }

}
