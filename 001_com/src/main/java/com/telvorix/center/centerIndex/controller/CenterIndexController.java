/*
 * Serves the centre platform home page under /center/index: one handler returns the page view, and
 * five JSON handlers return dashboard counts. Each JSON handler calls one no-argument method on
 * the injected CenterIndexService. It serializes the returned map with ResponseUtils.toJSONString
 * and writes that string as the response body through @ResponseBody. The request and any other
 * parameters never reach the service, so every call returns the same figures no matter what the
 * page sends. The service field is the only state, and the handlers may be called in any order.
 */
package com.telvorix.center.centerIndex.controller;

import com.telvorix.center.centerIndex.service.CenterIndexService;
import com.telvorix.common.controller.SuperController;
import com.wa.framework.util.easyui.ResponseUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * @Description 中心平台首页
 *
 */
@Controller
@RequestMapping(value = "/center/index")
public class CenterIndexController extends SuperController {

    /**
     * Spring injects the single collaborator; every JSON handler goes through it, so the
     * controller holds no counting logic of its own.
     */
    @Autowired
    private CenterIndexService centerIndexService;

    // ===================================跳转界面=========================================
    @RequestMapping(value = "/toCenterIndex")
    public ModelAndView toHallIndex() {
        // Only the view name is set and no model attributes are added, so the page gets its
        // figures from the JSON handlers below.
        ModelAndView m = new ModelAndView();
        m.setViewName("center/centerIndex/index_center");
        return m;
    }

    // ===================================Json=========================================
    /**
     * 
     * @Description 业务数量
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getTrafficCount")
    @ResponseBody
    public String getTrafficCount(HttpServletRequest request) throws Exception {
        // The service builds the whole map, and because of @ResponseBody the JSON string is
        // written as the body instead of being resolved as a view name.
        Map<String, Object> retMap = centerIndexService.getTrafficCount();
        return ResponseUtils.toJSONString(retMap);
    }

    /**
     * 
     * @Description 专题数量
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getTopicCount")
    @ResponseBody
    public String getTopicCount(HttpServletRequest request) throws Exception {
        Map<String, Object> retMap = centerIndexService.getTopicCount();
        return ResponseUtils.toJSONString(retMap);
    }

    /**
     * 
     * @Description 管理对象
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getUniteCount")
    @ResponseBody
    public String getUniteCount(HttpServletRequest request) throws Exception {
        Map<String, Object> retMap = centerIndexService.getUniteCount();
        return ResponseUtils.toJSONString(retMap);
    }

    /**
     * 
     * @Description 采集量
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getCollectCount")
    @ResponseBody
    public String getCollectCount(HttpServletRequest request) throws Exception {
        Map<String, Object> retMap = centerIndexService.getCollectCount();
        return ResponseUtils.toJSONString(retMap);
    }

    /**
     * 
     * @Description 月数据量统计
     * @param request
     * @param TrafficTheme
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getDataSizeCount")
    @ResponseBody
    public String getDataSizeCount(HttpServletRequest request, String TrafficTheme) throws Exception {
        // The service is called without arguments, so the monthly statistics do not depend on
        // anything in the request.
        Map<String, Object> retMap = centerIndexService.getDataSizeCount();
        return ResponseUtils.toJSONString(retMap);
    }

}
