/*
 * Declares lookups over trace data: linked record rows selected by a column name, plus save and
 * fetch operations that take a DataTraceVo.
 */
package com.telvorix.common.dataTrace.dao;

import com.telvorix.common.dataTrace.vo.DataTraceVo;

import java.util.List;
import java.util.Map;

public interface DataTraceDao {

    public List<Map<String, Object>> getMultiReportRelation(String id, String filedName);

    public void saveDataTrace(DataTraceVo dataTraceVo);

    public void getDataTrace(DataTraceVo dataTraceVo);

    public void getPDataTrace(DataTraceVo dataTraceVo);
}
