/*
 * Builds trace records from DataTraceVo objects and writes them as JSON documents to the ESUtils
 * credit-trace index, either one record per call or a whole list in a single map-based call. Both
 * paths fill the same field layout: the stage is fixed to "w", and the timestamp is taken at call
 * time. The document key is the formatted time followed by a 32-character random hex string. An
 * item equal to the end-of-cycle key is stamped two minutes later than the others. main runs both
 * paths on one sample record.
 */
package com.telvorix.common.dataTrace.util;

import com.telvorix.common.dataTrace.vo.DataTraceVo;
import com.telvorix.common.enmu.DataTraceItemEnum;
import com.telvorix.common.enmu.DataTraceItemTypeEnum;
import com.wa.framework.elastic.ESUtils;
import com.wa.framework.util.DateUtils;
import com.wa.framework.utils.PageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class DataTraceUtil {

    /*
    * 单笔数据
    * */
    public static void dataTrace(DataTraceVo dataTrace){
        // Fields are copied from the VO as they are, so any null getter value goes into the JSON
        // map as null.
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        Date date = new Date();
        // The shift moves insertday, inserttime and the document key together, so a record taken
        // at 23:59:30 is stored as 00:01:30 on the next day.
        if (DataTraceItemEnum.数据周期结束.getKey().equals(dataTrace.getItem())){
            date = DateUtils.addMinutes(date, 2);
        }
        // This random id is not stored in the document; it only makes the key unique when several
        // records share the same second.
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        // "ID" carries the caller's id, not the generated UUID.
        jsonMap.put("ID", dataTrace.getId()); // 主键ID
        jsonMap.put("stage", "w");  // 阶段
        jsonMap.put("insertday", DateUtils.format(date , "yyyy-MM-dd")); // 日期
        jsonMap.put("inserttime", DateUtils.format(date, "yyyy-MM-dd HH:mm:ss")); // 时间
        jsonMap.put("content", dataTrace.getContent());//收集到的字段值
        jsonMap.put("taskcode", dataTrace.getTaskCode()); //任务编码
        jsonMap.put("tablename", dataTrace.getTableName()); // 业务表名
        jsonMap.put("creditsubjectid", dataTrace.getCreditSubjectId()); // 信用主体ID
        jsonMap.put("item", dataTrace.getItem()); //动作
        jsonMap.put("itemtype", dataTrace.getItemType()); // 业务类型
        jsonMap.put("serviceNo", dataTrace.getServiceNo()); //信用服务
        ESUtils esUtils = new ESUtils();
        esUtils.createIndex(ESUtils.CREDIT_TRACE_INDEX, ESUtils.CREDIT_TRACE_INDEX_TYPE,
                PageUtils.toJSONString(jsonMap), DateUtils.format(date , "yyyy-MM-dd HH:mm:ss") + id);
    }

    /*
     * 多笔数据
     * */
    public static void batchDataTrace(List<DataTraceVo> dataTraceList){
        // Collects key-to-JSON pairs for every record, so the index is written by one call after
        // the loop.
        Map<String, String> dataMap = new HashMap<String, String>();
        // One time is shared by the whole batch.
        Date now = new Date();
        // A null or empty list skips the loop, but createIndexByMap is still called with an empty
        // map.
        if (dataTraceList != null && dataTraceList.size() > 0){
            for (DataTraceVo dataTrace : dataTraceList){
                Map<String, Object> jsonMap = new HashMap<String, Object>();
                // As in dataTrace, only an end-of-cycle item is stamped two minutes later; the
                // shift does not carry over to later items.
                Date date = now;
                if (DataTraceItemEnum.数据周期结束.getKey().equals(dataTrace.getItem())){
                    date = DateUtils.addMinutes(date, 2);
                }
                String id = UUID.randomUUID().toString().replaceAll("-", "");
                jsonMap.put("ID", dataTrace.getId()); // 主键ID
                jsonMap.put("stage", "w");  // 阶段
                jsonMap.put("insertday", DateUtils.format(date , "yyyy-MM-dd")); // 日期
                jsonMap.put("inserttime", DateUtils.format(date, "yyyy-MM-dd HH:mm:ss")); // 时间
                jsonMap.put("content", dataTrace.getContent());//收集到的字段值
                jsonMap.put("taskcode", dataTrace.getTaskCode()); //任务编码
                jsonMap.put("tablename", dataTrace.getTableName()); // 业务表名
                jsonMap.put("creditsubjectid", dataTrace.getCreditSubjectId()); // 信用主体ID
                jsonMap.put("item", dataTrace.getItem()); //动作
                jsonMap.put("itemtype", dataTrace.getItemType()); // 业务类型
                jsonMap.put("serviceNo", dataTrace.getServiceNo()); //信用服务
                // The random suffix keeps keys distinct even though every item in the batch shares
                // the same time, so no put overwrites an earlier one.
                String key = DateUtils.format(date , "yyyy-MM-dd HH:mm:ss") + id;
                dataMap.put(key,PageUtils.toJSONString(jsonMap));
            }
        }
        ESUtils esUtils = new ESUtils();
        esUtils.createIndexByMap(ESUtils.CREDIT_TRACE_INDEX, ESUtils.CREDIT_TRACE_INDEX_TYPE, dataMap);

    }

    /**
     * Indexes the same sample record twice, once alone and once as a one-item batch, under two
     * different keys.
     */
    public static void main(String[] args) {
        DataTraceVo dataTrace = new DataTraceVo();
        dataTrace.setCreditSubjectId("184f0a371aba411a9f59930f569fa895");
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("GSZCH","32050800003529711");
        content.put("GDMC","张三11");
        dataTrace.setContent(content);
        dataTrace.setId("343454B2ED9853C6E0534AFC200A47DE");
        dataTrace.setItem(DataTraceItemEnum.业务数据入库.getKey());
        dataTrace.setTaskCode("201702170113");
        dataTrace.setTableName("YW_L_GD");
        dataTrace.setItemType(DataTraceItemTypeEnum.信用修复.getKey());
        dataTrace(dataTrace);
        System.out.println("dataTrace success!!!");
        List<DataTraceVo> dataTraceList = new ArrayList<DataTraceVo>();
        dataTraceList.add(dataTrace);
        batchDataTrace(dataTraceList);
        System.out.println("BatchDataTrace success!!!");
    }


}
