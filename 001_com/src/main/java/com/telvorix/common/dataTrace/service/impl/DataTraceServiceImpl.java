/*
 * Builds data trace views from search-index hits fetched through ESUtils and from linked record
 * ids read through DataTraceDao. getBusinessTraceability gathers the stage w hits of a credit
 * subject up to an end time and keeps those of the requested table. For each distinct record id it
 * keeps the single newest hit among the record's own hits, its linked records' hits, its delete
 * hits and its service-table hits, then slices out one page. getRecordTraceability resolves a
 * record to a starting record and its linked records, collects stage s, x and w hits into three
 * lists sorted by insert time, and packs them into JSON arrays whose sign and pointTo fields link
 * entries by position.
 */
package com.telvorix.common.dataTrace.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataTrace.dao.DataTraceDao;
import com.telvorix.common.dataTrace.service.DataTraceService;
import com.telvorix.common.dataTrace.vo.BusinessTraceVo;
import com.telvorix.common.dataTrace.vo.RecordTraceVo;
import com.telvorix.common.enmu.DataTraceItemEnum;
import com.telvorix.common.enmu.DataTraceItemTypeEnum;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.SimplePageable;
import com.wa.framework.elastic.ESUtils;
import com.wa.framework.elastic.EsQueryBuilders;
import com.wa.framework.log.ExpLog;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "数据追溯管理")
public class DataTraceServiceImpl implements DataTraceService {
    @Autowired
    private DataTraceDao dataTraceDao;

    @Override
    public Pageable<Map<String, Object>> getBusinessTraceability(Page page, BusinessTraceVo businessTraceVo) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // One ESUtils instance serves every query made for this request.
        ESUtils esUtils = new ESUtils();
        // reportMap is the filter for a record's own hits. It is reused for each id, so ID and
        // item are overwritten or removed on every pass.
        Map<String, String> reportMap = new HashMap<String, String>();
        reportMap.put("creditsubjectid", businessTraceVo.getCreditSubjectId());
        reportMap.put("stage", "w");
        reportMap.put("ywTableName", businessTraceVo.getTableName());
        // getAllList fills this map, and it is then reused, with tablename and ID added later, as
        // the filter for service-table hits.
        Map<String, String> map = new HashMap<String, String>();
        List<Map<String, Object>> allList = getAllList(businessTraceVo, esUtils, map);// 找得到全部列表
        // A hit is kept when either its ywTableName or its tablename equals the requested table.
        // Missing fields read as an empty string, and a null requested table matches nothing,
        // which gives an empty page.
        for (Map<String, Object> newMap : allList) {
            String ywTableName = MapUtils.getString(newMap, "ywTableName", "");
            String tableName = MapUtils.getString(newMap, "tablename", "");
            if (ywTableName.equals(businessTraceVo.getTableName()) || tableName.equals(businessTraceVo.getTableName())) {
                list.add(newMap);
            }
        }
        // This is added only after getAllList has run, so the all-hits query above is not limited
        // by tablename.
        map.put("tablename", businessTraceVo.getTableName());
        List<String> idList = new ArrayList<String>();
        List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>();
        if (list != null && list.size() > 0) {
            for (Map<String, Object> data : list) {
                String id = (String) data.get("ID");
                // idList holds the ids already handled plus the ids linked to them. Each id
                // therefore yields at most one entry, and a linked record is not listed again on
                // its own.
                if (!idList.contains(id)) {
                    idList.add(id);
                    reportMap.put("ID", id);
                    map.put("ID", id);
                    // item was set to the delete key on the previous pass. Removing it keeps
                    // subList and the linked-record queries from being filtered by item.
                    reportMap.remove("item");
                    // Hits come newest first, so index 0 is this record's latest hit up to the end
                    // time.
                    List<Map<String, Object>> subList = esUtils.getAllListOrderAndRange(reportMap, "inserttime", "desc",
                            EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), false);

                    // These are the MULTI_RECORD_ID values of the rows the dao returns for this id
                    // under first_record_id.
                    List<String> recordList = getMultiReportRelation(id, "first_record_id", false);
                    idList.addAll(recordList);
                    List<Map<String, Object>> subMultiList = new ArrayList<Map<String, Object>>();
                    if (recordList != null && recordList.size() > 0) {
                        for (String record : recordList) {
                            reportMap.put("ID", record);
                            // Hits of all linked records are appended in link order, each part
                            // newest first, and the combined list is not re-sorted.
                            subMultiList.addAll(esUtils.getAllListOrderAndRange(reportMap, "inserttime", "desc",
                                    EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), false));
                        }
                    }
                    // The loop above overwrote ID, so it must point back at this record before the
                    // delete query.
                    reportMap.put("ID", id);
                    // The item key narrows this query to the record's delete hits.
                    reportMap.put("item", DataTraceItemEnum.业务数据删除.getKey());
                    List<Map<String, Object>> subDelList = esUtils.getAllListOrderAndRange(reportMap, "inserttime",
                            "desc", EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), false);
                    // map matches on tablename and this ID with no item filter, unlike reportMap,
                    // which uses ywTableName.
                    List<Map<String, Object>> subServiceList = esUtils.getAllListOrderAndRange(map, "inserttime", "desc",
                            EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), false);
                    // At most one hit for this id is appended to filterList.
                    getLatestList(filterList, subList, subMultiList, subServiceList, subDelList);
                }
            }
        }
        // Only the slice for the current page is handed over.
        return getPageable(page, filterList);
    }

    /**
     * Puts the subject id and stage w into the caller's map, which getBusinessTraceability then
     * reuses. Hits come back oldest first, bounded above by the end time on inserttime.
     */
    private List<Map<String, Object>> getAllList(BusinessTraceVo businessTraceVo, ESUtils esUtils, Map<String, String> map) {
        map.put("creditsubjectid", businessTraceVo.getCreditSubjectId());
        map.put("stage", "w");
        String orderField = "inserttime";
        String orderType = "asc";
        boolean sortInContent = false;
        List<Map<String, Object>> allList = esUtils.getAllListOrderAndRange(map, orderField, orderType,
                EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), sortInContent);
        return allList;
    }

    /**
     * Fills reportMap in place with subject, stage w and ywTableName, and returns its hits up to
     * the end time, oldest first.
     */
    private List<Map<String, Object>> getReportList(BusinessTraceVo businessTraceVo, ESUtils esUtils,
            Map<String, String> reportMap) {
        reportMap.put("creditsubjectid", businessTraceVo.getCreditSubjectId());
        reportMap.put("stage", "w");
        reportMap.put("ywTableName", businessTraceVo.getTableName());
        List<Map<String, Object>> reportList = esUtils.getAllListOrderAndRange(reportMap, "inserttime", "asc",
                EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), false);
        return reportList;
    }

    /**
     * Works like getReportList but filters on tablename and returns hits newest first.
     */
    private List<Map<String, Object>> getServiceList(BusinessTraceVo businessTraceVo, ESUtils esUtils,
            Map<String, String> map) {
        map.put("creditsubjectid", businessTraceVo.getCreditSubjectId());
        map.put("stage", "w");
        map.put("tablename", businessTraceVo.getTableName());
        List<Map<String, Object>> serviceList = esUtils.getAllListOrderAndRange(map, "inserttime", "desc",
                EsQueryBuilders.rangeQuery("inserttime", null, businessTraceVo.getEndTime()), false);
        return serviceList;
    }

    /**
     * Each list is newest first, so index 0 holds its latest inserttime. The method picks
     * whichever of the linked-record, delete and service lists has the latest first hit, and
     * appends that hit. subList, the record's own hits, is used only when all three are null or
     * empty. Times are compared as strings, not parsed. Example: if the first times of the multi,
     * delete and service lists end in 10:00, 12:00 and 11:00, delete beats service and then multi,
     * so the delete hit is chosen.
     */
    private void getLatestList(List<Map<String, Object>> filterList, List<Map<String, Object>> subList,
            List<Map<String, Object>> subMultiList, List<Map<String, Object>> subServiceList,
            List<Map<String, Object>> subDelList) {
        if (subMultiList != null && subMultiList.size() > 0) {
            if (subDelList != null && subDelList.size() > 0) {
                if (subServiceList != null && subServiceList.size() > 0) {
                    Map<String, Object> subDelMap = subDelList.get(0);
                    String delTime = (String) subDelMap.get("inserttime");
                    Map<String, Object> subServiceMap = subServiceList.get(0);
                    String serviceTime = (String) subServiceMap.get("inserttime");
                    Map<String, Object> subMultiMap = subMultiList.get(0);
                    String multiTime = (String) subMultiMap.get("inserttime");
                    // When the delete and service times are equal, the service side wins and is
                    // then compared with the linked-record time.
                    if (delTime.compareTo(serviceTime) > 0) {
                        if (delTime.compareTo(multiTime) > 0) {
                            subList = subDelList;
                        } else {
                            subList = subMultiList;
                        }
                    } else {
                        // Equal service and linked-record times choose the linked-record list.
                        if (serviceTime.compareTo(multiTime) > 0) {
                            subList = subServiceList;
                        } else {
                            subList = subMultiList;
                        }
                    }
                } else {
                    Map<String, Object> subDelMap = subDelList.get(0);
                    String delTime = (String) subDelMap.get("inserttime");
                    Map<String, Object> subMultiMap = subMultiList.get(0);
                    String multiTime = (String) subMultiMap.get("inserttime");
                    if (delTime.compareTo(multiTime) > 0) {
                        subList = subDelList;
                    } else {
                        subList = subMultiList;
                    }
                }
            } else {
                if (subServiceList != null && subServiceList.size() > 0) {
                    Map<String, Object> subMultiMap = subMultiList.get(0);
                    String multiTime = (String) subMultiMap.get("inserttime");
                    Map<String, Object> subServiceMap = subServiceList.get(0);
                    String serviceTime = (String) subServiceMap.get("inserttime");
                    // Here an equal time picks the service list.
                    if (multiTime.compareTo(serviceTime) > 0) {
                        subList = subMultiList;
                    } else {
                        subList = subServiceList;
                    }
                } else {
                    // Only the linked-record hits exist among the three lists, so they are used.
                    subList = subMultiList;
                }
            }
        } else {
            if (subDelList != null && subDelList.size() > 0) {
                if (subServiceList != null && subServiceList.size() > 0) {
                    Map<String, Object> subDelMap = subDelList.get(0);
                    String delTime = (String) subDelMap.get("inserttime");
                    Map<String, Object> subServiceMap = subServiceList.get(0);
                    String serviceTime = (String) subServiceMap.get("inserttime");
                    if (delTime.compareTo(serviceTime) > 0) {
                        subList = subDelList;
                    } else {
                        subList = subServiceList;
                    }
                } else {
                    subList = subDelList;
                }
            } else {
                // When none of the three lists has hits, subList keeps the record's own hits as
                // passed in.
                if (subServiceList != null && subServiceList.size() > 0) {
                    subList = subServiceList;
                }
            }
        }

        // A record with no hits in any list adds nothing.
        if (subList != null && subList.size() > 0) {
            filterList.add(subList.get(0));
        }
    }

    /**
     * Reports the count and page total of the full filtered list and keeps only the current page's
     * slice. Example: 23 entries with page size 10 give 3 pages. Page 3 gives the slice from 20 to
     * 23, and page 5 gives fromIndex 23 and an empty slice.
     */
    private Pageable<Map<String, Object>> getPageable(Page page, List<Map<String, Object>> filterList) {
        int totalRecords = filterList.size();
        int totalPages = (int) Math.ceil((double) totalRecords / page.getPageSize());
        Pageable<Map<String, Object>> result = new SimplePageable();
        result.setTotalRecords(totalRecords);
        result.setTotalPages(totalPages);
        result.setPageSize(page.getPageSize());
        // A null or non-positive current page is treated as page 1, and that value also drives the
        // slice below.
        if (page.getCurrentPage() != null && page.getCurrentPage() > 0) {
            result.setCurrentPage(page.getCurrentPage());
        } else {
            result.setCurrentPage(1);
        }
        // 只取当前页的数据；每页条数不大于0时不分页
        if (page.getPageSize() > 0) {
            // fromIndex is capped at the list size, so a page past the end yields an empty slice
            // instead of an exception.
            int fromIndex = Math.min((result.getCurrentPage() - 1) * page.getPageSize(), totalRecords);
            filterList = filterList.subList(fromIndex, Math.min(fromIndex + page.getPageSize(), totalRecords));
        }
        result.addData(filterList);
        return result;
    }

    @Override
    public JSONObject getRecordTraceability(String id) {
        List<RecordTraceVo> dataAcquisitionList = new ArrayList<RecordTraceVo>();// 数据采集记录
        List<RecordTraceVo> dataProcessingList = new ArrayList<RecordTraceVo>();// 数据处理记录
        List<RecordTraceVo> dataApplicationList = new ArrayList<RecordTraceVo>();// 数据应用记录
        // These are the FIRST_RECORD_ID values of the rows the dao returns for this id under
        // multi_record_id. When there are any, the first becomes the starting record; otherwise
        // the id itself is used.
        List<String> recordList = getMultiReportRelation(id, "multi_record_id", true);
        String firstId = id;
        if (recordList != null && recordList.size() > 0) {
            firstId = recordList.get(0);
        }
        // The starting record contributes stage s hits with action i, plus stage x and w hits with
        // no action filter.
        dataAcquisitionList.addAll(getSearchList(firstId, "s", "i"));
        dataProcessingList.addAll(getSearchList(firstId, "x", null));
        dataApplicationList.addAll(getSearchList(firstId, "w", null));
        // The records linked to the starting record add their hits to the same three lists.
        List<String> firstRecordList = getMultiReportRelation(firstId, "first_record_id", false);
        String multiId = "";
        if (firstRecordList != null && firstRecordList.size() > 0) {
            // The first linked record, if any, is the one whose stage s, action d hits are fetched
            // below.
            multiId = firstRecordList.get(0);
            for (String record : firstRecordList) {
                dataAcquisitionList.addAll(getSearchList(record, "s", "i"));//根据ID查询数据采集数据
                dataProcessingList.addAll(getSearchList(record, "x", null));//根据ID查询数据治理数据
                dataApplicationList.addAll(getSearchList(record, "w", null));//根据ID查询数据应用数据
            }
        }
        // This branch is also taken when the first linked id was read as an empty string from a
        // row missing MULTI_RECORD_ID.
        if (StringUtils.isEmpty(multiId)) {
            multiId = firstId;
        }
        // Only one record's stage s, action d hits are added.
        dataAcquisitionList.addAll(getSearchList(multiId, "s", "d")); //根据ID查询新增的数据
        // Orders by inserttime ascending as strings, with null times placed after all others and
        // two nulls treated as equal.
        class ComparatorDic implements Comparator<RecordTraceVo> {
            public int compare(RecordTraceVo o1, RecordTraceVo o2) {

                if (o1.getInsertTime() == null && o2.getInsertTime() == null) {
                    return 0;
                }
                else if (o1.getInsertTime() != null && o2.getInsertTime() == null) {
                    return -1;
                }
                else if (o1.getInsertTime() == null && o2.getInsertTime() != null) {
                    return 1;
                }

                // 两边都不为空
                return o1.getInsertTime().compareTo(o2.getInsertTime());
            }
        }

        // Sorting must come before packing, because positions in the sorted lists become the dp
        // and da signs.
        Collections.sort(dataAcquisitionList, new ComparatorDic());
        Collections.sort(dataProcessingList, new ComparatorDic());
        Collections.sort(dataApplicationList, new ComparatorDic());
        //封装json数据
        JSONObject jsonObj = new JSONObject();
        JSONArray sjcjArray = packageDataAcquisition(dataAcquisitionList);
        jsonObj.put("sjcj", sjcjArray);
        // Processing entries point to application entries, so this step takes the sorted
        // application list as well.
        JSONArray sjclArray = packageDataProcessing(dataProcessingList, dataApplicationList);
        jsonObj.put("sjcl", sjclArray);
        JSONArray sjwhArray = packageDataApplication(dataApplicationList);
        jsonObj.put("sjwh", sjwhArray);
        return jsonObj;
    }

    /**
     * Reads one column from each dao row: FIRST_RECORD_ID when isFirst is true, otherwise
     * MULTI_RECORD_ID, with an empty string where it is absent. It never returns null, and a null
     * or empty dao result gives an empty list.
     */
    private List<String> getMultiReportRelation(String id, String filedName, boolean isFirst) {
        List<String> retList = new ArrayList<>();
        List<Map<String, Object>> recordList = dataTraceDao.getMultiReportRelation(id, filedName);
        if (recordList != null && recordList.size() > 0) {
            for (Map<String, Object> map : recordList) {
                if (isFirst) {
                    retList.add(MapUtils.getString(map, "FIRST_RECORD_ID", ""));
                } else {
                    retList.add(MapUtils.getString(map, "MULTI_RECORD_ID", ""));
                }
            }
        }
        return retList;
    }

    /**
     * 找到id封装记录追溯为一个list
     * @param id
     * @param stage
     * @param action
     * @return
     */
    private List<RecordTraceVo> getSearchList(String id, String stage, String action) {
        // ID and stage always filter. action is added only when non-empty, so a null action
        // matches any action.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ID", id);
        map.put("stage", stage);
        if (StringUtils.isNotEmpty(action)) {
            map.put("action", action);
        }
        List<RecordTraceVo> result = new ArrayList<>();
        // A new ESUtils is made on each call, so every search builds its own.
        ESUtils esUtils = new ESUtils();
        // Hits come newest first, but the caller re-sorts them oldest first.
        List<Map<String, Object>> list = esUtils.getAllListOrder(map, "inserttime", "desc");
        if (list != null && list.size() > 0) {
            for (Map<String, Object> data : list) {
                RecordTraceVo vo = new RecordTraceVo();
                // content is cast to a Map, while inserttime, item and itemtype are cast to
                // String.
                vo.setContent((Map) data.get("content"));
                vo.setInsertTime((String) data.get("inserttime"));
                vo.setItem((String) data.get("item"));
                vo.setItemType((String) data.get("itemtype"));
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * Entry i gets pointTo dp i, which names the processing entry at the same position in its
     * sorted list. The link is by position, not by content.
     */
    private JSONArray packageDataAcquisition(List<RecordTraceVo> dataAcquisitionList) {
        JSONArray sjcjArray = new JSONArray();
        for (int i = 0; i < dataAcquisitionList.size(); i++) {
            RecordTraceVo vo = dataAcquisitionList.get(i);
            JSONObject sjcj = new JSONObject();
            sjcj.put("content", vo.getContent());
            sjcj.put("insertTime", vo.getInsertTime());
            sjcj.put("item", vo.getItem());
            sjcj.put("pointTo", "dp" + i);
            sjcjArray.add(sjcj);
        }
        return sjcjArray;
    }

    private JSONArray packageDataProcessing(List<RecordTraceVo> dataProcessingList, List<RecordTraceVo> dataApplicationList) {
        // Collects, in order, the signs of application entries whose itemType equals the 数据上报 key.
        // Example: application item types "other", that key, that key give da1 and da2. Processing
        // entry 0 then points to da1, entry 1 to da2, and later entries get no pointTo.
        List<String> pointToList = new ArrayList<String>();
        for (int i = 0; i < dataApplicationList.size(); i++) {
            RecordTraceVo vo = dataApplicationList.get(i);
            String itemType = vo.getItemType();
            if (DataTraceItemTypeEnum.数据上报.getKey().equals(itemType)) {
                pointToList.add("da" + i);
            }
        }
        JSONArray sjclArray = new JSONArray();
        for (int i = 0; i < dataProcessingList.size(); i++) {
            RecordTraceVo vo = dataProcessingList.get(i);
            JSONObject sjcl = new JSONObject();
            sjcl.put("content", vo.getContent());
            sjcl.put("insertTime", vo.getInsertTime());
            sjcl.put("item", vo.getItem());
            // Acquisition entry i points to this sign.
            sjcl.put("sign", "dp" + i);
            if (i < pointToList.size()) {
                sjcl.put("pointTo", pointToList.get(i));
            }
            sjclArray.add(sjcl);
        }
        return sjclArray;
    }

    /**
     * Each entry signs da i and points to da i+1, chaining the entries in time order. The last
     * entry points to a sign one past the end, which no entry carries.
     */
    private JSONArray packageDataApplication(List<RecordTraceVo> dataApplicationList) {
        JSONArray sjwhArray = new JSONArray();
        for (int i = 0; i < dataApplicationList.size(); i++) {
            RecordTraceVo vo = dataApplicationList.get(i);
            JSONObject sjwh = new JSONObject();
            sjwh.put("content", vo.getContent());
            sjwh.put("insertTime", vo.getInsertTime());
            sjwh.put("item", vo.getItem());
            sjwh.put("sign", "da" + i);
            sjwh.put("pointTo", "da" + (i + 1));
            sjwhArray.add(sjwh);
        }
        return sjwhArray;
    }

    /**
     * Builds three RecordTraceVo values with insert times, sorts them with the same comparator as
     * getRecordTraceability, and prints the times in the resulting order.
     */
    public static void main(String[] args) {
        List<RecordTraceVo> list = new ArrayList<RecordTraceVo>();
        RecordTraceVo vo = new RecordTraceVo();
        vo.setInsertTime("2017-3-15 14:59:59");
        list.add(vo);
        RecordTraceVo vo1 = new RecordTraceVo();
        vo1.setInsertTime("2017-3-15 13:59:59");
        list.add(vo1);
        RecordTraceVo vo2 = new RecordTraceVo();
        vo2.setInsertTime("2017-3-16 12:59:59");
        list.add(vo2);
        class ComparatorDic implements Comparator<RecordTraceVo> {
            public int compare(RecordTraceVo o1, RecordTraceVo o2) {

                if (o1.getInsertTime() == null && o2.getInsertTime() == null) {
                    return 0;
                }
                else if (o1.getInsertTime() != null && o2.getInsertTime() == null) {
                    return -1;
                }
                else if (o1.getInsertTime() == null && o2.getInsertTime() != null) {
                    return 1;
                }

                // 两边都不为空
                return o1.getInsertTime().compareTo(o2.getInsertTime());
            }
        }
        
        Collections.sort(list, new ComparatorDic());
        for (RecordTraceVo vo11 : list) {
            System.out.println(vo11.getInsertTime());
        }

    }
}
