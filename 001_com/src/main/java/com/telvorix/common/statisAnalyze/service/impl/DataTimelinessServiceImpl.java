/*
 * Builds period statistics for a logic table or a department from DataTimelinessDao rows. calcDate
 * rewrites the startDate and endDate strings in the caller's params map into Date bounds,
 * defaulting to the last six months up to now, and findPeriods turns the DAO rows into parallel
 * chart arrays. getSchemaMonthStatistics uses that same map twice, first for an overall ZQZS, then
 * with yyyy-MM bounds for per-month ZQLBS and ZQCSS, deriving ZQZCS as ZQZS minus both;
 * getSchemaDataByMonth reshapes its arrays into one map per month.
 */
package com.telvorix.common.statisAnalyze.service.impl;

import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.common.statisAnalyze.dao.DataTimelinessDao;
import com.telvorix.common.statisAnalyze.service.DataTimelinessService;
import com.wa.framework.QueryCondition;
import com.wa.framework.log.ExpLog;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.dao.SysDepartmentDao;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Extending BaseService supplies the baseDao used below to resolve names into ids.
 */
@Service
@ExpLog(type = "任务量统计")
public class DataTimelinessServiceImpl extends BaseService implements DataTimelinessService {

    @Autowired
    private DataTimelinessDao dataTimelinessDao;

    @Autowired
    private SysDepartmentDao departmentDao;

    @Override
    public Map<String, Object> findPeriods(Map<String, Object> params) {
        // Must run before the DAO call: it replaces the date strings in params with Date objects,
        // so the caller's strings are gone from the map afterwards.
        calcDate(params);
        List<Map<String, Object>> list = dataTimelinessDao.findPeriods(params);
        // A null or empty DAO result gives zero-length arrays, while the list key still carries
        // the DAO result exactly as returned.
        int size = list == null ? 0 : list.size();
        String ml[] = new String[size];
        int zqzcs[] = new int[size];
        int zqlbs[] = new int[size];
        int zqcss[] = new int[size];
        if(list != null && list.size() > 0) {
            int i = 0;
            for(Map<String, Object> map : list) {
                ml[i] = MapUtils.getString(map, "NAME");
                // ZQZCS is what remains of ZQZS after removing ZQLBS and ZQCSS, absent values
                // counting as 0; for example ZQZS 10, ZQLBS 2 and ZQCSS 3 give 5.
                zqzcs[i] = MapUtils.getIntValue(map, "ZQZS", 0) - MapUtils.getIntValue(map, "ZQLBS", 0)- MapUtils.getIntValue(map, "ZQCSS", 0);
                zqlbs[i] = MapUtils.getIntValue(map, "ZQLBS", 0);
                zqcss[i] = MapUtils.getIntValue(map, "ZQCSS", 0);
                i++;
            }
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("ml", ml); //目录
        resMap.put("zqzcs", zqzcs);
        resMap.put("zqlbs", zqlbs);
        resMap.put("zqcss", zqcss);
        resMap.put("list", list);
        return resMap;
    }

    /**
     * Appending 00:00:00 and 23:59:59 makes the range cover whole days; a blank start becomes this
     * moment six months ago, keeping the current time of day, and a blank end becomes now.
     */
    private void calcDate(Map<String, Object> params) {
        String startDateStr = MapUtils.getString(params, "startDate");
        String endDateStr = MapUtils.getString(params, "endDate");
        Calendar c = Calendar.getInstance();
        if(StringUtils.isNotBlank(startDateStr)) {
            startDateStr = startDateStr + " 00:00:00";
            Date startDate = DateUtils.parseDate(startDateStr, "yyyy-MM-dd HH:mm:ss");
            params.put("startDate", startDate);
        } else {
            c.add(Calendar.MONTH, -6);
            params.put("startDate", c.getTime());
        }
        if(StringUtils.isNotBlank(endDateStr)) {
            endDateStr = endDateStr + " 23:59:59";
            Date endDate = DateUtils.parseDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            params.put("endDate", endDate);
        } else {
            params.put("endDate", new Date());
        }
    }

    @Override
    public Map<String, Object> getSchemaMonthStatistics(Map<String, Object> params) {

        // A missing flag counts as false, so the name is matched against DpLogicTable names; true
        // means it is a department name instead.
        boolean isCenter = MapUtils.getBoolean(params, "isCenter", false);
        if(!isCenter) {
            DpLogicTable logicTable = baseDao.unique(DpLogicTable.class, QueryCondition.eq("name", MapUtils.getString(params, "name")));
            params.put("logicTableId", logicTable.getId());
        } else {
            SysDepartment department = baseDao.unique(SysDepartment.class, QueryCondition.eq(SysDepartment.PROP_DEPARTMENT_NAME, MapUtils.getString(params, "name")));
            params.put("deptId", department.getId());
        }

        params.put("isLinkQuery", true);

        // Kept before calcDate overwrites these entries with Date objects, because the per-month
        // queries below need the original yyyy-MM-dd strings.
        String startDateStr = MapUtils.getString(params, "startDate");
        String endDateStr = MapUtils.getString(params, "endDate");

        calcDate(params);
        List<Map<String, Object>> periods = dataTimelinessDao.findPeriods(params);
        // Only the first period row's ZQZS serves as the total for every month; with no rows or no
        // ZQZS it stays 1.
        int zs = 1;
        if(periods != null && periods.size() > 0) {
            zs = MapUtils.getIntValue(periods.get(0), "ZQZS", 1);
        }
        Calendar c = Calendar.getInstance();
        // The per-month queries take yyyy-MM bounds: the first seven characters of a yyyy-MM-dd
        // input, or the month six months back and the current month when blank.
        if(StringUtils.isNotBlank(startDateStr)) {
            params.put("startDate", startDateStr.substring(0, 7));
        } else {
            c.add(Calendar.MONTH, -6);
            params.put("startDate", DateUtils.format(c.getTime(),"yyyy-MM"));
        }

        if(StringUtils.isNotBlank(endDateStr)) {
            params.put("endDate", endDateStr.substring(0, 7));
        } else {
            params.put("endDate", DateUtils.format(new Date(),"yyyy-MM"));
        }


        List<Map<String, Object>> zqlbsList = dataTimelinessDao.getZqlbs(params);
        List<Map<String, Object>> zqcssList = dataTimelinessDao.getZqcss(params);
        // The months come from the ZQLBS query, and its row count sets every array length.
        int size = zqlbsList == null ? 0 : zqlbsList.size();
        String rq[] = new String[size];
        int zqzs[] = new int[size];
        int zqzcs[] = new int[size];
        int zqlbs[] = new int[size];
        int zqcss[] = new int[size];
        if(zqlbsList != null && zqlbsList.size() > 0) {
            int i = 0;
            for(Map<String, Object> map : zqlbsList) {
                rq[i] = MapUtils.getString(map, "YEARMONTH", "");
                zqlbs[i] = MapUtils.getIntValue(map, "ZQLBS", 0);
                i++;
            }
        }
        // ZQCSS rows pair with ZQLBS rows by position, not by YEARMONTH, so both queries must
        // return the same months in the same order; indexes past the last ZQCSS row keep 0.
        if(zqcssList != null && zqcssList.size() > 0) {
            int i = 0;
            for(Map<String, Object> map : zqcssList) {
                zqcss[i] = MapUtils.getIntValue(map, "ZQCSS", 0);
                i++;
            }
        }

        // With zs 10, a month with ZQLBS 2 and ZQCSS 1 gets ZQZS 10 and ZQZCS 7.
        for(int i = 0; i < rq.length; i++) {
            zqzs[i] = zs;
            zqzcs[i] = zs - zqlbs[i] - zqcss[i];
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("rq", rq);
        resMap.put("zqzs", zqzs);
        resMap.put("zqzcs", zqzcs);
        resMap.put("zqlbs", zqlbs);
        resMap.put("zqcss", zqcss);
        return resMap;
    }

    @Override
    public List<Map<String, Object>> getSchemaDataByMonth(Map<String, Object> params) {
        List<Map<String, Object>> resList = new ArrayList<>();
        // Calls the monthly statistics, so params is rewritten the same way; each index of the
        // parallel arrays becomes one map keyed TIME, ZQZS, ZQCSS, ZQZCS and ZQLBS.
        Map<String, Object> resMap = getSchemaMonthStatistics(params);
        if(resMap == null || resMap.size() == 0) {
            return resList;
        }
        String rq[] = (String[])resMap.get("rq");
        int zqzs[] = (int[])resMap.get("zqzs");
        int zqzcs[] = (int[])resMap.get("zqzcs");
        int zqlbs[] = (int[])resMap.get("zqlbs");
        int zqcss[] = (int[])resMap.get("zqcss");
        for(int i = 0; i < rq.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("TIME", rq[i]);
            map.put("ZQZS", zqzs[i]);
            map.put("ZQCSS", zqcss[i]);
            map.put("ZQZCS", zqzcs[i]);
            map.put("ZQLBS", zqlbs[i]);
            resList.add(map);
        }
        return resList;
    }
}
