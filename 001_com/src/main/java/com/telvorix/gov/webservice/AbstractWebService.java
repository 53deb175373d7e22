/*
 * Gives web-service endpoints a shared pipeline. getRequest parses the incoming JSON into a
 * RequestJson, and preProcess checks its table code, department code and body. The endpoint then
 * finishes with getResponseJson or getResponseJson4Error. Both of these write a WebserviceLog row
 * before building the reply JSON. Each log row copies the json field, the subclass's service name
 * and the client IP taken from the injected WebServiceContext, so json should be set before either
 * response method is called.
 */
package com.telvorix.gov.webservice;

import com.alibaba.fastjson.JSONObject;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.service.SchemaService;
import com.telvorix.common.constant.Constants;
import com.telvorix.common.statisAnalyze.dao.DataSizeDao;
import com.telvorix.gov.webservice.enmu.ErrorCodeEnmu;
import com.telvorix.gov.webservice.exception.JsonParseException;
import com.telvorix.gov.webservice.model.RequestJson;
import com.telvorix.gov.webservice.model.ResponseJson;
import com.telvorix.gov.webservice.model.WebserviceLog;
import com.wa.framework.exception.LicenseException;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.IPUtil;
import com.wa.framework.web.SpringContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 定义webservice需要公用的方法
 */
public abstract class AbstractWebService {

	/**
	 * The logger is created for the runtime class, so its entries name the concrete subclass
	 * rather than this base class.
	 */
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * The value returned here is stored as the url of every log row this class writes.
	 */
	protected abstract String getServiceName();
	private static final String LOG_TYPE_SUCESS = "0";
	private static final String LOG_TYPE_ERROR = "1";
	/**
	 * These are the top-level JSON keys that getRequest reads. A key missing from the request
	 * leaves the matching RequestJson field null.
	 */
	private static final String TABLE_CODE = "tableCode";
	private static final String DEPARTMENT_CODE = "departmentCode";
	private static final String VERSIONID = "tableVersionId";
	private static final String BODY = "body";

	/**
	 * This context supplies the current call's MessageContext, which getClientIp reads for the
	 * HTTP request.
	 */
	@Resource(name = "org.apache.cxf.jaxws.context.WebServiceContextImpl")
	private WebServiceContext context;
	
	@Autowired
	private SchemaService schemaService;
	
	@Autowired
	private DataSizeDao dataSizeDao;

	/**
	 * The error is logged before the reply is built. The reply has no ResponseJson, so it holds
	 * only errorCode and errorMsg.
	 */
	protected String getResponseJson4Error(ErrorCodeEnmu enmu, String taskCode) {
		addErrorLog(enmu, taskCode);
		return generateResponseJson(null, enmu);
	}

	protected String getResponseJson(ResponseJson response, String taskCode) {
		addSucessLog(taskCode);
		return generateResponseJson(response, ErrorCodeEnmu.操作成功);
	}

	/**
	 * Request body copied into every log row; a subclass stores it when a call comes in.
	 */
	String json;

	/**
	 * 保存成功日志
	 *
	 * @param taskCode
	 */
	private void addSucessLog(String taskCode) {
		WebserviceLog sucess = new WebserviceLog();
		sucess.setErrorCode(ErrorCodeEnmu.操作成功.getKey());
		sucess.setErrorMsg(ErrorCodeEnmu.操作成功.name());
		sucess.setUrl(getServiceName());
		sucess.setIp(getClientIp());
		sucess.setUsername(Constants.ADMIN);
		sucess.setJsonBody(json);
		sucess.setLogType(LOG_TYPE_SUCESS);
		sucess.setRequestTime(new Date());
		sucess.setTaskCode(taskCode);
		// The log service is looked up by bean name on each call. Only LicenseException is caught
		// and logged, so any other exception from add escapes and the caller gets no response
		// string.
		try {
			BaseService logService = (BaseService) SpringContext.getBean("baseService");
			logService.add(sucess);
		} catch (LicenseException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 保存错误日志
	 *
	 * @param enmu
	 * @param taskCode
	 */
	private void addErrorLog(ErrorCodeEnmu enmu, String taskCode) {
		WebserviceLog error = new WebserviceLog();
		error.setErrorCode(enmu.getKey());
		error.setErrorMsg(enmu.name());
		error.setUrl(getServiceName());
		error.setIp(getClientIp());
		error.setUsername(Constants.ADMIN);
		error.setJsonBody(json);
		error.setLogType(LOG_TYPE_ERROR);
		error.setRequestTime(new Date());
		error.setTaskCode(taskCode);
		try {
			BaseService logService = (BaseService) SpringContext.getBean("baseService");
			logService.add(error);
		} catch (LicenseException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 生成响应json
	 *
	 * @param response
	 * @return
	 */
	private String generateResponseJson(ResponseJson response, ErrorCodeEnmu enmu) {
		// errorMsg is the enum constant's name. For example, a success with a response gives
		// errorCode, errorMsg, the four size counts and tips, plus errorBody only when the error
		// list is non-null.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("errorCode", enmu.getKey());
		jsonMap.put("errorMsg", enmu.name());
		if (response != null) {
			jsonMap.put("totalSize", response.getTotalSize());
			jsonMap.put("successSize", response.getSuccessSize());
			jsonMap.put("failSize", response.getFailSize());
			jsonMap.put("errorSize", response.getErrorSize());
			if (response.getErrorJsonList() != null) {
				jsonMap.put("errorBody", response.getErrorJsonList());
			}
			jsonMap.put("tips", "如果failSize大于0，代表有疑问数据，请到该数据目录的疑问数据中查看具体错误信息，并酌情修改。errorSize大于0,代表有数据无法插入到数据库中，错误数据记录在errorBody中,请将errorBody中的内容修改重新上传， ");
		}
		return ResponseUtils.toJSONString(jsonMap);
	}

	/**
	 * 从HttpServletRequest中获取客户端的IP
	 *
	 * @return
	 */
	private String getClientIp() {
		// This reads the servlet request stored under "HTTP.REQUEST" in the current message
		// context, and it runs once for every log row.
		MessageContext ctx = context.getMessageContext();
		HttpServletRequest request = (HttpServletRequest) ctx.get("HTTP.REQUEST");
		return IPUtil.getIpAddress(request);
	}
	
	
	/**
	 * 解析自定义请求json
	 *
	 * @param json
	 * @return
	 * @throws JsonParseException
	 */
	protected RequestJson getRequest(String json) throws JsonParseException {
		// Any exception while parsing or reading fields is logged and rethrown as
		// JsonParseException, so callers handle a single exception type for bad input.
		try {
			JSONObject jsonObject = JSONObject.parseObject(json);
			RequestJson request = new RequestJson();
			request.setTableCode(jsonObject.getString(TABLE_CODE));
			request.setDepartmentCode(jsonObject.getString(DEPARTMENT_CODE));
			request.setTableVersionId(jsonObject.getString(VERSIONID));
			request.setBody(jsonObject.getString(BODY));
			return request;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new JsonParseException();
		}
	}

	/**
	 * 对请求json进行预处理
	 *
	 * @param request
	 */
	protected String preProcess(RequestJson request) {
		// preProcess returns null when every check passes, otherwise an error reply. Checks run in
		// a fixed order (table code, then department code, then body), the first failure wins, and
		// it is logged with a null taskCode.
		if (request == null) {
			return getResponseJson4Error(ErrorCodeEnmu.JSON解析失败, null);
		}

		// 1. 验证目录编码
		String tableCode = request.getTableCode();
		if (StringUtils.isEmpty(tableCode)) {
			return getResponseJson4Error(ErrorCodeEnmu.目录编码不能为空, null);
		} else {
			DpLogicTable table = new DpLogicTable();
			// The code is trimmed only for this lookup. The RequestJson keeps its original,
			// possibly padded value.
			table.setCode(tableCode.trim());
			boolean exists = schemaService.checkSameTableCode(table);
			if (!exists) {
				return getResponseJson4Error(ErrorCodeEnmu.目录编码不存在, null);
			}
		}

		// 2. 验证部门编码
		String departmentCode = request.getDepartmentCode();
		if (StringUtils.isEmpty(departmentCode)) {
			return getResponseJson4Error(ErrorCodeEnmu.部门编码不能为空, null);
		} else {
			// The department code is trimmed only for this lookup, and a null result from
			// getDeptByCode counts as an unknown department.
			SysDepartment dept = schemaService.getDeptByCode(departmentCode.trim());
			if (dept == null) {
				return getResponseJson4Error(ErrorCodeEnmu.部门不存在, null);
			}
		}

		// 3 验证数据内容
		String body = request.getBody();
		// The body is checked only for being non-empty. Its content is not parsed here.
		if (StringUtils.isEmpty(body)) {
			return getResponseJson4Error(ErrorCodeEnmu.目录数据结构体不能为空, null);
		}
		return null;
	}

}
