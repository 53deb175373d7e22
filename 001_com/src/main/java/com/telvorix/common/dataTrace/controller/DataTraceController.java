/*
 * Serves the data trace screen and its two data feeds, each reading request parameters and handing
 * them to DataTraceService. The page endpoint only forwards qyid and qymc to a view. The business
 * feed writes one page of trace entries straight to the response writer, and the record feed
 * returns one record's trace as JSON text. All three require the same Shiro permission, and the
 * controller keeps no state besides the injected service.
 */
package com.telvorix.common.dataTrace.controller;

import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataTrace.service.DataTraceService;
import com.telvorix.common.dataTrace.vo.BusinessTraceVo;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.utils.PageUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 数据追溯
 */
@Controller
@RequestMapping("/dataTrace")
public class DataTraceController {
    @Autowired
    private DataTraceService dataTraceService;

    /**
     * 跳转到数据追溯页面
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/toDataTrace")
    @MethodDescription(desc = "查询数据追溯")
    @RequiresPermissions("center.socialLegalPerson.toview")
    @ResponseBody
    public ModelAndView toDataTrace(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Both parameters are copied into the model as given, and each is null when absent.
        String qyid = request.getParameter("qyid");
        String qymc = request.getParameter("qymc");
        ModelAndView mv = new ModelAndView();
        mv.addObject("qyid", qyid);
        mv.addObject("qymc", qymc);
        mv.setViewName("common/dataTrace/dataTrace");
        return mv;
    }
    
    /**
     * This method writes the JSON to the servlet Writer itself and returns nothing, so no view is
     * resolved.
     */
    @RequestMapping(value = "/getBusinessTraceability")
    @MethodDescription(desc = "查询数据追溯")
    @RequiresPermissions("center.socialLegalPerson.toview")
    public void getBusinessTraceability(HttpServletRequest request, Writer writer) throws IOException {
        // The request parameter "id" carries the credit subject id that limits the search.
        String creditSubjectId = request.getParameter("id");
        String tableName = request.getParameter("tableName");
        String endTime = request.getParameter("endTime");
        String orderColName = request.getParameter("orderColName");
        String orderType = request.getParameter("orderType");
        BusinessTraceVo businessTraceVo = new BusinessTraceVo();
        businessTraceVo.setCreditSubjectId(creditSubjectId);
        // The end date is widened to the last second of the day so records inserted that day fall
        // inside the inclusive upper bound. If endTime is absent there is no upper bound.
        businessTraceVo.setEndTime(StringUtils.isNotBlank(endTime) ? endTime + " 23:59:59" : null);
        businessTraceVo.setTableName(tableName);
        businessTraceVo.setOrderType(orderType);
        businessTraceVo.setOderColName(orderColName);
        // Page size and current page come from the request through PageUtils.buildPage, and they
        // drive the slicing done in the service.
        Page page = PageUtils.buildPage(request);
        // The service returns only the current page of the filtered list, with the full count.
        Pageable<Map<String, Object>> pageable = dataTraceService.getBusinessTraceability(page, businessTraceVo);
        // PageUtils.buildDTData turns the pageable and the request into the JSON string written
        // below.
        String json = PageUtils.buildDTData(pageable, request);
        writer.write(json);
    }

    @RequestMapping(value = "/getRecordTraceability")
    @MethodDescription(desc = "查询数据追溯")
    @RequiresPermissions("center.socialLegalPerson.toview")
    @ResponseBody
    public String getRecordTraceability(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The id is passed on without checks, and the service looks up records linked to it before
        // querying.
        String id = request.getParameter("id");
        JSONObject jsonObject = dataTraceService.getRecordTraceability(id);
        // The JSONObject holds the arrays sjcj, sjcl and sjwh, and with @ResponseBody its text
        // becomes the response body.
        return jsonObject.toString();
    }
}
