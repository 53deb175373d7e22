/*
 * Serves the /schema web endpoints that manage a metadata catalogue: classifications, data
 * directories and their fields, shared indicators, directory templates, and named versions that
 * bundle classification and directory configurations. Each handler takes Spring-bound request
 * parameters, unescapes and parses any JSON list payload with Gson or fastjson, and hands the work
 * to SchemaService or the generic BaseService. The outcome is turned into a JSON string through
 * ResponseUtils, PageUtils or fastjson. The classification and directory save handlers stamp the
 * current user and time before delegating. Handlers that save directories or fields pass the web
 * application's real root path, read from the inherited request. Field-saving handlers run the
 * shared reserved-code check before the service is called.
 */
package com.telvorix.center.schema.controller;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.schema.exception.SchemaException;
import com.telvorix.center.schema.model.DpClassifyVersionConfig;
import com.telvorix.center.schema.model.DpLogicClassify;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicColumnTemplate;
import com.telvorix.center.schema.model.DpLogicCommonColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpLogicTableTemplate;
import com.telvorix.center.schema.model.DpTableVersionConfig;
import com.telvorix.center.schema.model.SchemaSort;
import com.telvorix.center.schema.service.SchemaService;
import com.telvorix.common.controller.SuperController;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.DTBean.DTRequestParamsBean;
import com.wa.framework.dictionary.service.DictionaryService;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.PageUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

/**
 * Mapped under /schema. Most handlers require the schema.list or allocation.list permission;
 * getDataCount and getTemplateFile carry no permission annotation.
 */
@Controller
@RequestMapping(value = "/schema")
public class SchemaController extends SuperController {

	/**
	 * Most catch blocks log the exception here as well as printing its stack trace. saveTable logs
	 * only the message text.
	 */
	private Logger logger = Logger.getLogger(SchemaController.class);

	@Autowired
	private SchemaService schemaService;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private BaseService baseService;

	/**
	 * Reserved column codes that a field may not use, compared case-insensitively by checkKeyword,
	 * so "status" or "Dept_Code" are rejected. The error text in checkKeyword repeats this list by
	 * hand, so the two must be changed together.
	 */
	private String[] keywords = new String[]{"ID", "FK_LOG_ID", "INSERT_TYPE", "STATUS", "CREATE_TIME", "INFO_TYPE", "TASK_CODE", "CREATE_USER", "DEPT_CODE", "DEPT_NAME"};

	/**
	 * Renders the directory configuration page, with every business rule added to the model.
	 */
	@RequestMapping(value = "/schemaList")
	@MethodDescription(desc = "查看目录配置")
	@RequiresPermissions("schema.list")
	public String schemaList(Model model) {
		//业务规则
		List<Rule> ruleList = schemaService.getAllRuleList();
		// Without an explicit name, Spring derives the attribute name from the element type
		// ("ruleList"). An empty list is not added at all, so the view must cope with the
		// attribute being absent.
		model.addAttribute(ruleList);
		// View name, resolved by the view resolver to the directory list page.
		return "center/schema/schema_list";
	}

	/**
	 * 获取元数据树
	 *
	 * @return
	 */
	@RequestMapping(value = "/getSchemaList")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getSchemaList() {
		List<Map<String, Object>> list = null;

		// Any service failure returns a failure result object instead of the tree, so the caller
		// must check the result flag before treating the body as an array.
		try {
			list = schemaService.getSchemaList();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return PageUtils.toJSONString(list);
	}

	/**
	 * 获取分类列表
	 *
	 * @return
	 */
	@RequestMapping(value = "/getClassifyList")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getClassifyList(String excludeId) {
		List<Map<String, Object>> list = null;

		try {
			// excludeId is forwarded unchanged and may be null when the parameter is absent; the
			// service decides how it narrows the list.
			list = schemaService.getClassifyList(excludeId);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return PageUtils.toJSONString(list);
	}

	/**
	 * 保存数据分类
	 *
	 * @return
	 */
	@RequestMapping(value = "/saveClassify")
	@ResponseBody
	@MethodDescription(desc = "保存数据分类")
	@RequiresPermissions("schema.list")
	public String saveClassify(DpLogicClassify classify) {

		try {
			// A blank id marks a new classification, so the creator and creation time are set.
			// Otherwise only the updater and update time are set.
			if (StringUtils.isBlank(classify.getId())) {
				classify.setCreateUser(getUserId());
				classify.setCreateTime(new Date());
			} else {
				classify.setUpdateUser(getUserId());
				classify.setUpdateTime(new Date());
			}

			// A blank parent becomes "0", the same sentinel that saveTable uses for a directory
			// with no classification.
			if (StringUtils.isBlank(classify.getPid())) {
				classify.setPid("0");
			}


			// The service returns the saved record's id, and it is sent back as the message so the
			// client can refer to a newly created classification straight away.
			String id = schemaService.saveClassify(classify);

			return ResponseUtils.buildResultJson(true, id);
		} catch (SchemaException e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}


	/**
	 * 保存数据目录
	 *
	 * @return
	 */
	@RequestMapping(value = "/saveTable")
	@ResponseBody
	@MethodDescription(desc = "保存数据目录")
	@RequiresPermissions("schema.list")
	public String saveTable(DpLogicTable table) {
		try {
			// A blank id means a new directory, so creator fields are stamped. Otherwise only the
			// update fields are set.
			if (StringUtils.isBlank(table.getId())) {
				table.setCreaterId(getUserId());
				table.setCreateTime(new Date());
			} else {
				table.setUpdateId(getUserId());
				table.setUpdateTime(new Date());
			}
			if (StringUtils.isBlank(table.getClassifyId())) {
				//未分类
				table.setClassifyId("0");
			}

			// Absolute filesystem path of the web application root, from the servlet context.
			// Under the servlet API this can be null when the application is not deployed as an
			// expanded directory.
			String realPath = request.getSession().getServletContext().getRealPath(File.separator);
			// The service receives the table together with that root path and returns the saved
			// directory's id.
			String id = schemaService.saveTable(table, realPath);

			return ResponseUtils.buildResultJson(true, id);
		} catch (SchemaException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return ResponseUtils.buildResultJson(false, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 数据分类/数据目录删除
	 *
	 * @param id
	 * @param type
	 * @return
	 */
	@RequestMapping(value = "/deleteSchema")
	@ResponseBody
	@MethodDescription(desc = "删除数据分类或数据目录")
	@RequiresPermissions("schema.list")
	public String deleteSchema(String id, int type) {
		// type selects between deleting a classification and deleting a directory. Because it
		// binds to a primitive int, a missing or non-numeric type is rejected by Spring before
		// this method runs.
		try {
			schemaService.deleteSchema(id, type);

			return ResponseUtils.buildResultJson(true);
		} catch (SchemaException e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 获取表信息
	 *
	 * @return
	 */
	@RequestMapping(value = "/getTableInfo")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getTableInfo(String id) {
		DpLogicTable table = null;
		try {
			// Failures yield a failure object instead of the directory JSON, so callers must tell
			// the two shapes apart.
			table = schemaService.getTableInfo(id);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return PageUtils.toJSONString(table);
	}

	/**
	 * 获取数据条数
	 *
	 * @param code
	 * @param deptId
	 * @param versionId
	 * @return
	 */
	@RequestMapping(value = "/getDataCount")
	@ResponseBody
	public String getDataCount(String code, String deptId, String versionId) {
		// Code and name start empty, so a request without deptId passes an empty department code
		// to the service and reports an empty deptName.
		String deptCode = "";
		String deptName = "";
		if (StringUtils.isNotEmpty(deptId)) {
			// The result of findById is dereferenced directly, so deptId must name an existing
			// department.
			SysDepartment dept = baseService.findById(SysDepartment.class, deptId);
			deptCode = dept.getCode();
			deptName = dept.getDepartmentName();
		}
		int count = schemaService.getDataCount(code, deptCode, versionId);
		// The LinkedHashMap keeps insertion order, so the JSON reads result, message, deptName.
		// The count travels as a string in message, so 42 becomes "42", and result is the string
		// "true", not a boolean.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("result", "true");
		result.put("message", String.valueOf(count));
		result.put("deptName", deptName);
		return JSON.toJSONString(result);
	}

	/**
	 * 获取科室列表
	 */
	@RequestMapping(value = "/getSchemaDeptList")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getSchemaDeptList(String tableId, String versionId) {
		List<SysDepartment> list = null;

		try {
			// Lists the departments linked to a directory within a given version, as decided by
			// the service.
			list = schemaService.getSchemaDeptList(tableId, versionId);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return ResponseUtils.toJSONString(list);
	}

	/**
	 * 用于禁用或者启用目录
	 *
	 * @param table
	 * @return
	 */
	@RequestMapping(value = "/changeStatus")
	@MethodDescription(desc = "启用禁用目录")
	@RequiresPermissions("schema.list")
	@ResponseBody
	public String changeStatus(DpLogicTable table) {

		try {
			// The bound table must match an existing directory before anything changes. A missing
			// one is reported as a failure message, not thrown.
			if (!schemaService.checkTableInfoExist(table)) {
				return ResponseUtils.buildResultJson(false, "数据目录不存在！");
			}

			// Only the updater is stamped here. The status fields bound from the request stay on
			// table and are applied by the service.
			table.setUpdateId(getUserId());
			schemaService.changeStatus(table);

			return ResponseUtils.buildResultJson(true);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			// Failures return an empty message, so the client sees only the false flag.
			return ResponseUtils.buildResultJson(false, "");
		}

	}

	//公共指标列表

	/**
	 * 获取公共字段列表
	 *
	 * @return
	 */
	@RequestMapping(value = "/getCommonFieldList")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getCommonFieldList() {
		List<DpLogicCommonColumn> list = null;

		try {
			// Shared indicators, serialised as returned by the service.
			list = schemaService.getCommonFieldList();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return PageUtils.toJSONString(list);
	}

	/**
	 * 保存公共指标
	 *
	 * @return
	 */
	@RequestMapping(value = "/saveCommonField")
	@ResponseBody
	@MethodDescription(desc = "保存公共指标")
	@RequiresPermissions("schema.list")
	public String saveCommonField(DpLogicCommonColumn column) {
		// The name and code uniqueness checks run before the save and outside the try block, so an
		// exception thrown by them is not converted into a failure JSON. The name is checked
		// first, so if both clash only the duplicate name is reported.
		if (schemaService.checkSameName(column.getName(), column.getId())) {
			return ResponseUtils.buildResultJson(false, "指标名称重复！");
		}
		if (schemaService.checkSameCode(column.getCode(), column.getId())) {
			return ResponseUtils.buildResultJson(false, "指标编码重复！");
		}

		try {
			// Reached only when both checks pass. The service returns the indicator's id, which
			// becomes the success message.
			String id = schemaService.saveCommonField(column);

			return ResponseUtils.buildResultJson(true, id);
		} catch (SchemaException e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 获取目录中字段列表
	 *
	 * @return
	 */
	@RequestMapping(value = "/getFieldList")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getFieldList(DpLogicTable table) {
		// Wraps the whole field list as one page, so the grid gets every record at once. For 7
		// fields this gives currentPage 1, totalPages 1, pageSize 7 and totalRecords 7.
		Pageable<DpLogicColumn> pageable = new SimplePageable<DpLogicColumn>();
		// There is no try block here, so a service exception propagates to Spring instead of
		// becoming a failure JSON.
		List<DpLogicColumn> list = schemaService.getFieldList(table);
		pageable.addData(list);
		pageable.setCurrentPage(1);
		pageable.setTotalPages(1);
		pageable.setPageSize(list.size());
		pageable.setTotalRecords(list.size());
		return PageUtils.toJSONString(pageable);
	}

	/**
	 * 保存字段
	 *
	 * @return
	 */
	@RequestMapping(value = "/saveFieldList")
	@ResponseBody
	@MethodDescription(desc = "保存字段")
	@RequiresPermissions("schema.list")
	public String saveFieldList(DpLogicTable ptable, String addList, String modList, String delList, String nameList, String codeList) {
		String realPath;
		try {

			// The parent directory must exist before any payload is parsed or saved.
			if (!schemaService.checkTableInfoExist(ptable)) {
				return ResponseUtils.buildResultJson(false, "数据目录不存在！");
			}
			// The five payloads arrive HTML-escaped, so each is unescaped back to JSON text before
			// Gson reads it. For example, &quot;code&quot; becomes "code".
			addList = HtmlUtils.htmlUnescape(addList);
			modList = HtmlUtils.htmlUnescape(modList);
			delList = HtmlUtils.htmlUnescape(delList);
			nameList = HtmlUtils.htmlUnescape(nameList);
			codeList = HtmlUtils.htmlUnescape(codeList);
			Gson gson = new Gson();
			// The anonymous TypeToken subclass captures the generic List<DpLogicColumn> type, so
			// Gson builds DpLogicColumn elements instead of generic maps.
			Type type = new TypeToken<List<DpLogicColumn>>() {
			}.getType();
			// A null or empty payload makes Gson return null for that list. checkKeyword accepts
			// null, and the nulls are passed to the service unchanged.
			List<DpLogicColumn> addListTemp = gson.fromJson(addList, type);
			List<DpLogicColumn> modListTemp = gson.fromJson(modList, type);
			List<DpLogicColumn> delListTemp = gson.fromJson(delList, type);
			List<DpLogicColumn> nameListTemp = gson.fromJson(nameList, type);
			List<DpLogicColumn> codeListTemp = gson.fromJson(codeList, type);

			//关键字判断
			checkKeyword(addListTemp);
			// Only the added list and the code-change list go through the reserved-code check. A
			// violation throws SchemaException, which the first catch returns with its message.
			checkKeyword(codeListTemp);

			realPath = request.getSession().getServletContext().getRealPath(File.separator);

			// All five lists go to the service in one call, together with the parent directory and
			// the application root path.
			schemaService.saveFieldList(ptable, realPath, addListTemp, modListTemp, delListTemp, nameListTemp, codeListTemp);

			return ResponseUtils.buildResultJson(true);
		} catch (SchemaException e) {
			e.printStackTrace();
			return ResponseUtils.buildResultJson(false, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseUtils.buildResultJson(false, "保存失败！");
		}

	}

	/**
	 * 字段编码不能是关键字
	 *
	 * @param list
	 */
	private void checkKeyword(List<DpLogicColumn> list) {
		// Throws on the first column whose non-blank code equals a reserved word, ignoring case.
		// Null lists, empty lists and blank codes pass. For example, "create_time" upper-cases to
		// CREATE_TIME, matches, and aborts the whole save.
		String tips = "字段编码不能是以下关键字（ID、FK_LOG_ID、INSERT_TYPE、STATUS、CREATE_TIME、INFO_TYPE、TASK_CODE、CREATE_USER、DEPT_CODE、DEPT_NAME）";
		if (list != null && !list.isEmpty()) {
			for (DpLogicColumn col : list) {
				String code = col.getCode();
				if (StringUtils.isNotBlank(code) && keywords != null && keywords.length > 0) {
					for (String word : keywords) {
						if (code.toUpperCase().equals(word.toUpperCase())) {
							throw new SchemaException(tips);
						}
					}
				}
			}
		}
	}

	/**
	 * 元数据目录和分类拖拽
	 *
	 * @return
	 */
	@RequestMapping(value = "/schemaSort")
	@ResponseBody
	@MethodDescription(desc = "资源目录排序")
	@RequiresPermissions("schema.list")
	public String schemaSort(String json) {
		try {
			// Same unescape-then-Gson steps as saveFieldList. The service applies the parsed
			// drag-and-drop ordering of classifications and directories in one call.
			json = HtmlUtils.htmlUnescape(json);
			Gson gson = new Gson();
			Type type = new TypeToken<List<SchemaSort>>() {
			}.getType();
			List<SchemaSort> list = gson.fromJson(json, type);

			schemaService.schemaSort(list);

			return ResponseUtils.buildResultJson(true);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 公共指标排序
	 *
	 * @return
	 */
	@RequestMapping(value = "/fieldSort")
	@ResponseBody
	@MethodDescription(desc = "公共指标排序")
	@RequiresPermissions("schema.list")
	public String fieldSort(String json) {
		try {
			// Uses the same SchemaSort payload shape as schemaSort, but the service applies it to
			// the ordering of shared indicators.
			json = HtmlUtils.htmlUnescape(json);
			Gson gson = new Gson();
			Type type = new TypeToken<List<SchemaSort>>() {
			}.getType();
			List<SchemaSort> list = gson.fromJson(json, type);

			schemaService.fieldSort(list);

			return ResponseUtils.buildResultJson(true);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * Paged template search. The name and code filters come straight from request parameters,
	 * paging comes from PageUtils.getDTParams, and buildDTData formats the page for the grid.
	 */
	@RequestMapping({"/templateList"})
	@RequiresPermissions("schema.list")
	@ResponseBody
	public String templateList(HttpServletRequest request) throws Exception {
		String selectLogicName = request.getParameter("selectLogicName");
		String selectLogicCode = request.getParameter("selectLogicCode");
		DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
		Pageable<DpLogicTableTemplate> pageable = this.schemaService.findWithValue(
				selectLogicName, selectLogicCode, dtParams.getPage());
		return PageUtils.buildDTData(pageable, request);
	}

	@RequestMapping(value = "/templateColumn")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public void templateColumn(HttpServletRequest request,
							   HttpServletResponse response, Writer writer,
							   @RequestParam(value = "id") String id) throws Exception {
		List<DpLogicColumnTemplate> list = this.baseService
				.find(DpLogicColumnTemplate.class, QueryCondition.eq(
						"logicTableId", id));
		String json = ResponseUtils.toJSONString(list);
		writer.write(json);
	}

	@RequestMapping(value = "/getTemplateTableInfo")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getTemplateTableInfo(String id) {
		DpLogicTableTemplate table = null;
		try {
			// Loads the template directory by primary key through the generic service.
			table = this.baseService.findById(DpLogicTableTemplate.class, id);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return PageUtils.toJSONString(table);
	}


	//版本管理

	/**
	 * 查看目录配置
	 *
	 * @return
	 */
	@RequestMapping(value = "/allocationList")
	@MethodDescription(desc = "查看目录配置")
	@RequiresPermissions("allocation.list")
	public String allocationList(Model model) {
		//业务规则
		List<Rule> ruleList = schemaService.getAllRuleList();
		// Same rule list as schemaList, under the same derived attribute name, for the version
		// configuration page.
		model.addAttribute(ruleList);
		return "center/schema/allocation_list";
	}


	/**
	 * 获取资源配置
	 *
	 * @return
	 */
	@RequestMapping(value = "/getAllocationList")
	@ResponseBody
	@RequiresPermissions("allocation.list")
	public String getAllocationList(String status) {
		List<Map<String, Object>> list = null;

		try {
			// status is forwarded unchanged as the filter for the version configuration tree.
			list = schemaService.getAllocationList(status);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
		PageUtils.toJSONString(list);

		return PageUtils.toJSONString(list);
	}


	/**
	 * 获取分类列表
	 *
	 * @return
	 */
	@RequestMapping(value = "/getAlClassifyList")
	@ResponseBody
	@RequiresPermissions("schema.list")
	public String getAlClassifyList(String excludeId) {
		List<Map<String, Object>> list = null;

		try {
			// Version-side counterpart of getClassifyList. It is gated by schema.list rather than
			// allocation.list.
			list = schemaService.getAlClassifyList(excludeId);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return PageUtils.toJSONString(list);
	}


	/**
	 * 获取分表字段列表
	 *
	 * @return
	 */
	@RequestMapping(value = "/getCfsjList")
	@RequiresPermissions("schema.list")
	public void getCfsjList(String tableId, String dp_table_version_config_id, String date, Writer writer) throws IOException {
		// Has no @ResponseBody and returns void, so it writes its JSON to the injected Writer
		// itself.
		List<DpLogicColumn> list = null;

		try {
			list = schemaService.getSchemaColumnList(tableId, dp_table_version_config_id, date);
			// Each column becomes an option pair keyed by code. A column coded AGE and named Age
			// yields {"id":"AGE","text":"Age"}.
			List<Map<String, Object>> options = new ArrayList<Map<String, Object>>();
			for (DpLogicColumn dpLogicColumn : list) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", dpLogicColumn.getCode());
				map.put("text", dpLogicColumn.getName());
				options.add(map);
			}
			String json = ResponseUtils.toJSONString(options);
			writer.write(json);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			// On failure a bare failure object is written instead of an array, so the client
			// receives one of two shapes.
			writer.write(ResponseUtils.buildResultJson(false));
		}
	}


	/**
	 * 校验版本名称是否存在
	 *
	 * @return
	 */
	@RequestMapping(value = "/checkBbmc")
	@ResponseBody
	@MethodDescription(desc = "校验版本名称是否存在")
	@RequiresPermissions("allocation.list")
	public String checkBbmc(String bbmc) {
		// true means the version name is unused. The service must not return null, because the
		// Boolean is unboxed in the test below.
		Boolean isFree = schemaService.checkBbmc(bbmc);
		if (isFree) {
			return ResponseUtils.buildResultJson(true, "版本名称不重复！");
		} else {
			return ResponseUtils.buildResultJson(false, "版本名称已存在！");
		}
	}


	/**
	 * 新增版本信息
	 *
	 * @return
	 */
	@RequestMapping(value = "/allocationAdd")
	@ResponseBody
	@MethodDescription(desc = "新增版本信息")
	@RequiresPermissions("allocation.list")
	public String allocationAdd(String fljson, String mljson,
								String bbmc, String bbms, String isqy) {
		try {
			// Both payloads arrive HTML-escaped and are unescaped back to JSON before fastjson
			// parses them.
			fljson = HtmlUtils.htmlUnescape(fljson);
			mljson = HtmlUtils.htmlUnescape(mljson);

			// The new version's id is generated here and passed with both configuration lists, so
			// the service can link them to the same version. Each request creates a distinct
			// version.
			String dpTableVersionId = UUID.randomUUID().toString();

			// mljson holds directory configurations and fljson holds classification
			// configurations. A malformed payload ends in the generic failure response.
			List<DpTableVersionConfig> dpTableVersionConfigList = JSON.parseArray(mljson, DpTableVersionConfig.class);
			List<DpClassifyVersionConfig> dpClassifyVersionConfigList = JSON.parseArray(fljson, DpClassifyVersionConfig.class);


			schemaService.allocationAdd(dpClassifyVersionConfigList, dpTableVersionConfigList,
					bbmc, bbms, isqy, dpTableVersionId);
			return ResponseUtils.buildResultJson(true, "操作成功！");

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 根据版本开关修改是否启用
	 *
	 * @return
	 */
	@RequestMapping(value = "/changeBbqy")
	@ResponseBody
	@MethodDescription(desc = "根据版本开关修改是否启用")
	@RequiresPermissions("allocation.list")
	public String changeBbqy(String id, String status) {

		try {
			// Passes the id and the raw status string to the service, which decides what each
			// status value means. Any exception yields the generic failure text.
			schemaService.changeBbqy(id, status);
			return ResponseUtils.buildResultJson(true, "操作成功！");
		} catch (Exception e) {
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}


	/**
	 * 删除选中的版本
	 *
	 * @return
	 */
	@RequestMapping(value = "/deleteBb")
	@ResponseBody
	@MethodDescription(desc = "删除选中的版本")
	@RequiresPermissions("allocation.list")
	public String deleteBb(String id) {

		try {
			// The service removes the version by id. Every failure gives the same generic message.
			schemaService.deleteBb(id);
			return ResponseUtils.buildResultJson(true, "操作成功！");
		} catch (Exception e) {
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 修改版本信息
	 *
	 * @return
	 */
	@RequestMapping(value = "/allocationUpdate")
	@ResponseBody
	@MethodDescription(desc = "修改版本信息")
	@RequiresPermissions("allocation.list")
	public String allocationUpdate(String fljson, String mljson, String bbid,
								   String bbmc, String bbms, String isqy) {
		try {
			fljson = HtmlUtils.htmlUnescape(fljson);
			mljson = HtmlUtils.htmlUnescape(mljson);

			// Same parsing as allocationAdd, but the version keeps its existing id bbid instead of
			// receiving a new UUID.
			List<DpTableVersionConfig> dpTableVersionConfigList = JSON.parseArray(mljson, DpTableVersionConfig.class);
			List<DpClassifyVersionConfig> dpClassifyVersionConfigList = JSON.parseArray(fljson, DpClassifyVersionConfig.class);


			schemaService.allocationUpdate(dpClassifyVersionConfigList, dpTableVersionConfigList,
					bbid, bbmc, bbms, isqy);

			return ResponseUtils.buildResultJson(true, "操作成功！");

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}


	/**
	 * 复制选中的版本
	 *
	 * @return
	 */
	@RequestMapping(value = "/copyBb")
	@ResponseBody
	@MethodDescription(desc = "复制选中的版本")
	@RequiresPermissions("allocation.list")
	public String copyBb(String id, String codeCopy) {
		try {
			// Both configuration lists of the source version are loaded by tableVersionId before
			// copying. A fresh UUID becomes the copy's id, and codeCopy is forwarded as given.
			List<DpClassifyVersionConfig> dpClassifyVersionConfigList = baseService.find(DpClassifyVersionConfig.class, QueryCondition.eq("tableVersionId", id));
			List<DpTableVersionConfig> dpTableVersionConfigList = baseService.find(DpTableVersionConfig.class, QueryCondition.eq("tableVersionId", id));

			String dpTableVersionId = UUID.randomUUID().toString();

			schemaService.copyBb(id, dpClassifyVersionConfigList, dpTableVersionConfigList, dpTableVersionId, codeCopy);
			return ResponseUtils.buildResultJson(true, "操作成功！");
		} catch (Exception e) {
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}

	/**
	 * 获取目录中字段列表
	 *
	 * @return
	 */
	@RequestMapping(value = "/getBbFieldList")
	@ResponseBody
	@RequiresPermissions("allocation.list")
	public String getBbFieldList(DpLogicTable table, String dp_table_version_config_id) {
		// Same single-page wrapping as getFieldList, but the columns are read for the given
		// version configuration. It also has no try block.
		Pageable<DpLogicColumn> pageable = new SimplePageable<DpLogicColumn>();
		List<DpLogicColumn> list = schemaService.getBbFieldList(table, dp_table_version_config_id);
		pageable.addData(list);
		pageable.setCurrentPage(1);
		pageable.setTotalPages(1);
		pageable.setPageSize(list.size());
		pageable.setTotalRecords(list.size());
		return PageUtils.toJSONString(pageable);
	}


	/**
	 * 保存字段
	 *
	 * @return
	 */
	@RequestMapping(value = "/saveBbFieldList")
	@ResponseBody
	@MethodDescription(desc = "版本保存字段")
	@RequiresPermissions("allocation.list")
	public String saveBbFieldList(DpTableVersionConfig ptable, String checkedList, String dp_table_version_config_id, String deptId) {
		String realPath;
		try {
			checkedList = HtmlUtils.htmlUnescape(checkedList);
			Gson gson = new Gson();
			Type type = new TypeToken<List<DpLogicColumn>>() {
			}.getType();
			// The root path is read before parsing, so it is ready for the service call below.
			realPath = request.getSession().getServletContext().getRealPath(File.separator);
			// checkedList holds the columns chosen for this version. Only these are checked for
			// reserved codes and saved with the configuration id and deptId.
			List<DpLogicColumn> checkedColumns = gson.fromJson(checkedList, type);

			//关键字判断
			checkKeyword(checkedColumns);

			schemaService.saveBbFieldList(ptable, checkedColumns, dp_table_version_config_id, deptId, realPath);

			return ResponseUtils.buildResultJson(true);
		} catch (SchemaException e) {
			e.printStackTrace();
			return ResponseUtils.buildResultJson(false, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseUtils.buildResultJson(false, "保存失败！");
		}

	}

	/**
	 * 获取版本目录详情
	 *
	 * @return
	 */
	@RequestMapping(value = "/getBbMlBdSj")
	@ResponseBody
	@RequiresPermissions("allocation.list")
	public String getBbMlBdSj(String versionId) {
		DpTableVersionConfig dpTableVersionConfig = null;

		try {
			// Loads one version directory configuration by id for the edit form.
			dpTableVersionConfig = schemaService.getBbMlBdSj(versionId);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return ResponseUtils.toJSONString(dpTableVersionConfig);
	}

	/**
	 * 版本是否可以编辑禁用弹框
	 *
	 * @return
	 */
	@RequestMapping(value = "/checkIsBssj")
	@ResponseBody
	@MethodDescription(desc = "验证版本是否已报送数据")
	@RequiresPermissions("allocation.list")
	public String checkIsBssj(String bbId) {
		try {
			// The result flag is true on any successful lookup, and the message carries the
			// answer. It is "2" when the count is 0 or less, meaning no reported data, and "1"
			// otherwise; a count of 3 gives "1".
			int count = schemaService.checkIsBssj(bbId);
			if (count <= 0) {
				return ResponseUtils.buildResultJson(true, "2");
			} else {
				return ResponseUtils.buildResultJson(true, "1");
			}
		} catch (Exception e) {
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
	}


	/**
	 * 获取科室列表
	 */
	@RequestMapping(value = "/getBbDeptList")
	@ResponseBody
	@RequiresPermissions("allocation.list")
	public String getBbDeptList(String table_version_config_id) {
		List<SysDepartment> list = null;

		try {
			// Departments linked to one version directory configuration, serialised as returned.
			list = schemaService.getBbDeptList(table_version_config_id);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}

		return ResponseUtils.toJSONString(list);
	}


	/**
	 * 获取目录中字段列表(编辑中)
	 *
	 * @return
	 */
	@RequestMapping(value = "/getBbFieldYdList")
	@ResponseBody
	@RequiresPermissions("allocation.list")
	public String getBbFieldYdList(DpLogicTable table, String dp_table_version_config_id, String checkedList) {
		// No try block here. checkedList must unescape to a JSON array, because a null from Gson
		// would fail the loop below.
		checkedList = HtmlUtils.htmlUnescape(checkedList);
		Gson gson = new Gson();
		Type type = new TypeToken<List<DpLogicColumn>>() {
		}.getType();
		request.getSession().getServletContext().getRealPath(File.separator);
		List<DpLogicColumn> checkedColumns = gson.fromJson(checkedList, type);
		// Only the ids of the checked columns are passed on, and the service builds the in-edit
		// field list from them.
		List<String> ids = new ArrayList<String>();
		for (DpLogicColumn dpLogicColumn : checkedColumns) {
			ids.add(dpLogicColumn.getId());
		}
		// Same one-page wrapping as getFieldList, sized to the returned list.
		Pageable<DpLogicColumn> pageable = new SimplePageable<DpLogicColumn>();
		List<DpLogicColumn> list = schemaService.getBbFieldYdList(table, dp_table_version_config_id, ids);
		pageable.addData(list);
		pageable.setCurrentPage(1);
		pageable.setTotalPages(1);
		pageable.setPageSize(list.size());
		pageable.setTotalRecords(list.size());
		return PageUtils.toJSONString(pageable);
	}

	/**
	 * 获取模板中的文件
	 *
	 * @return
	 */
	@RequestMapping(value = "/getTemplateFile")
	@ResponseBody
	public String getTemplateFile() {
		String result = null;
		try {
			// The service builds the response text from the application root path, and it is
			// returned unchanged.
			String realPath = request.getSession().getServletContext().getRealPath(File.separator);
			result = schemaService.getAllTemplateFileSer(realPath);
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseUtils.buildResultJson(false, "操作失败！");
		}
		return result;
	}
}
