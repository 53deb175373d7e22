/*
 * Manages which logical data tables of a catalogue version are granted to departments. The index
 * page and the version dropdown both list versions through getVersionGranList with the ON flag.
 * Tree handlers return the tables for a version, filtered by status or by department, and
 * saveSchemaGrant stores the chosen tables for a department and version. Most JSON handlers catch
 * any exception, log it and answer with a failure result instead of propagating it. getDetail
 * instead returns one table's columns and its header with dictionary-derived labels.
 */
package com.telvorix.center.schema.controller;

import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.service.SchemaGrantService;
import com.telvorix.common.controller.SuperController;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.common.DTBean.DTRequestParamsBean;
import com.wa.framework.dictionary.service.DictionaryService;
import com.wa.framework.dictionary.vo.SysDictionaryVo;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.user.model.SysUser;
import com.wa.framework.user.service.DepartmentService;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.PageUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/schema/grant")
public class SchemaGrantController extends SuperController{
	private Logger logger = Logger.getLogger(SchemaGrantController.class);
	
	/**
	 * ON is the status value sent to getVersionGranList when listing versions.
	 */
	private static final String ON = "1";
	private static final String OFF= "0";
	
	@Autowired
	private SchemaGrantService schemaGrantService;	
	@Autowired
	private DepartmentService departmentService; 
	@Autowired
	@Qualifier("dictionaryService")
	private DictionaryService dictionaryService;
	
	/**
	 * 进入部门目录控制页面
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/index")
	@MethodDescription(desc = "打开部门目录管理")
	@RequiresPermissions(value = { "schema.grant.list" })
	public ModelAndView toschemaGrantList(HttpServletRequest request,HttpServletResponse response){
		// The first version's ID is read only when the list is non-empty. The view name is
		// returned either way.
		List<Map<String, Object>> versionList = schemaGrantService.getVersionGranList(ON);
		if(!CollectionUtils.isEmpty(versionList)){
			versionList.get(0).get("ID");
		}
		return new ModelAndView("/center/schema/schemaGrant_list");
	}

	@RequestMapping(value ="/schematree")
	@RequiresPermissions(value = { "schema.grant.list" })
	public void schemaTree(HttpServletRequest request,HttpServletResponse response,
			Writer writer)throws IOException{
		// Any failure, including one inside the service, is logged and answered with the failure
		// result JSON rather than an exception leaving the handler.
		try {
			String depId=request.getParameter("depId");
			String versionId=request.getParameter("verId");
			String status = request.getParameter("status");
			List<Map<String, Object>> list=schemaGrantService.getVersionSchemaGrantList(status,versionId);
			String json = PageUtils.toJSONString(list);
			writer.write(json);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			writer.write(ResponseUtils.buildResultJson(false));
		}
	}
	
	/**
	 * 获取所有的基础数据版本
	 * @param request
	 * @param response
	 * @param writer
	 */
	@RequestMapping(value ="/getAllGranVersion")
	@RequiresPermissions(value = { "schema.grant.list" })
	public void getAllGranVersion(HttpServletRequest request,HttpServletResponse response,
			Writer writer)throws IOException{
		try {
			List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
			
			List<Map<String, Object>> versionList = schemaGrantService.getVersionGranList(ON);
			// Each version row becomes an {id, text} pair, with a missing ID or SCHEMANAME mapped
			// to an empty string, e.g. {ID: 7, SCHEMANAME: A} gives {id: "7", text: "A"}.
			for (Map<String,Object> versionMap : versionList) {
				Map<String,Object> selMap = new HashMap<String,Object>();
				selMap.put("id", MapUtils.getString(versionMap, "ID",""));
				selMap.put("text", MapUtils.getString(versionMap, "SCHEMANAME",""));
				mapList.add(selMap);
			}
			String json = PageUtils.toJSONString(mapList);
			writer.write(json);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			writer.write(ResponseUtils.buildResultJson(false));
		}
	}
	/**
	 * @param request
	 * @param response
	 * @return部门与基础数据目录的查询映射
	 */
	@RequestMapping(value="/queryDepSchema")
	@RequiresPermissions(value = { "schema.grant.list" })
	@ResponseBody
public String queryDepSchema(HttpServletRequest request,HttpServletResponse response)throws Exception{
		// The response is the service's map as JSON, or the failure result if building it throws.
		String json="";
		try {
			Map<String, Object> map=schemaGrantService.queryDepSchema();
			json=ResponseUtils.toJSONString(map);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			json=ResponseUtils.buildResultJson(false);
		}
		return json;
	}
	
	/**
	 * @param request
	 * @param response
	 * @param writer
	 * 根据部门Id获取schemaGrantList
	 */
	@RequestMapping(value ="/schematreeByDepId")
	@RequiresPermissions(value = { "schema.grant.list" })
	public void schematreeByDepId(HttpServletRequest request,HttpServletResponse response,
			Writer writer)throws IOException{
		try {
			String depId=request.getParameter("depId");
			String versionId=request.getParameter("verId");
			// The department id and version id go to the service as sent, so either is null when
			// its parameter is absent.
			List<Map<String, Object>> list=schemaGrantService.getSchemaGrantListByDeptId(depId, versionId);
			String json = PageUtils.toJSONString(list);
			writer.write(json);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			writer.write(ResponseUtils.buildResultJson(false));
		}
	}
	
	/**
	 * 保存部门与基础数据目录的映射关系
	 * @param req
	 * @param res
	 * @param writer
	 * @throws IOException
	 */
	@RequestMapping(value=("saveSchemaGrant"))
	@RequiresPermissions(value= {"schema.grant.list"})
	@MethodDescription(desc = "保存部门与数据目录对应关系")
	public void saveSchemaGrant(HttpServletRequest req,HttpServletResponse res,Writer writer)throws IOException{
		// Starts true and is cleared only by an exception, so the result JSON reports whether the
		// whole save completed.
		Boolean flag = true;
		try {
			SysUser user = baseService.findById(SysUser.class, CommonUtil.getCurrentUserId());
			String deptId = req.getParameter("deptId");
			String versionId = req.getParameter("versionId");
			// The ids arrive as repeated parameters named with a [] suffix. getParameterValues
			// returns null when none are sent.
			String[] resIds = req.getParameterValues("resIds[]");
			String[] versionConfigIds = req.getParameterValues("versionConfigIds[]");
			// The real path of the web application root goes to the service together with the
			// current user, who is looked up by id.
			String realPath = request.getSession().getServletContext().getRealPath(File.separator);
			schemaGrantService.saveSchemaGrant(resIds,versionConfigIds,versionId,deptId,user,realPath);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
			logger.error(e);
		}
		// The result is written after the try block, so the client gets an answer on both success
		// and failure.
		writer.write(ResponseUtils.buildResultJson(flag));
	}
	/**
	 * 目录详情(查看)
	 */
	@RequestMapping("/getDetail")
	@MethodDescription(desc = "查看目录")
	@RequiresPermissions(value = { "schema.grant.list" })
	@ResponseBody
	public String  getDetail(HttpServletRequest request,String id,String versionId){
		
		DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
		Page  page = dtParams.getPage();
		// With the page size forced this high, one response carries every column, up to 999999
		// rows.
		page.setPageSize(999999);// 一次加载全部字段
		Pageable<DpLogicColumn> pageable = schemaGrantService.getDetail(id, versionId, page);
		DpLogicTable schema = schemaGrantService.getSchema(id);
		// The task_period dictionary turns the stored period key into its display value. When
		// several entries share the key the last one wins, and a null period leaves the label
		// unset.
		List<SysDictionaryVo> list = dictionaryService.queryByGroupKey("task_period");
		for (SysDictionaryVo vo : list) {
			if (schema.getTaskPeriod() != null && schema.getTaskPeriod().equals(vo.getDictKey())) {
				schema.setTaskPeriodVo(vo.getDictValue());
			}
		}
		// The data_category label is resolved the same way.
		List<SysDictionaryVo> categorylist = dictionaryService.queryByGroupKey("data_category");
		for (SysDictionaryVo vo : categorylist) {
			if (schema.getDataCategory() != null && schema.getDataCategory().equals(vo.getDictKey())) {
				schema.setDataCategoryVo(vo.getDictValue());
			}
		}
		// The response is {data: column list, schema: table} as JSON.
		Map<String, Object> resMap = new HashMap<String, Object>();
		resMap.put("data",pageable.getList());
		resMap.put("schema",schema);
		return PageUtils.toJSONString(resMap);
	}
	
}
