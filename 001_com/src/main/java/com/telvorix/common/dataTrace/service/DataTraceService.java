/*
 * Defines the two data trace queries: a paged list of the latest trace entries for a subject and
 * table, and one record's trace as JSON.
 */
package com.telvorix.common.dataTrace.service;

import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataTrace.vo.BusinessTraceVo;
import com.wa.framework.Page;
import com.wa.framework.Pageable;

import java.util.Map;

public interface DataTraceService {

    public Pageable<Map<String, Object>> getBusinessTraceability(Page page, BusinessTraceVo businessTraceVo);

    public JSONObject getRecordTraceability(String id);
}
