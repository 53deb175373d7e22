/*
 * Carries the working state of one data-report task for one logic table: identifiers, template
 * path, field name and type lists, group header maps and a last-operation time used for idle
 * expiry. It mirrors DataReportData field for field, and every string and collection starts empty,
 * never null.
 */
package com.telvorix.common.dataReport.controller.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryDataReportData {
    public String taskName = ""; // 任务名称

    public String taskCodeH = ""; // 任务ID/逻辑表ID

    public String departmentName = ""; // 科室名称

    public String departmentcode = ""; // 科室代码(上报机构代码)

    public String deptId = ""; // 科室Id(上报机构id)

    public String tablecode = ""; // 表代码

    public String tableId = ""; // 逻辑表ID

    public String versionId = ""; // 版本id

    public String templateFilePath = "";// 数据采集模板文件存放路径

    public List<String> codeList = new ArrayList<String>();//逻辑表字段中文名

    public List<String> nameList = new ArrayList<String>();//逻辑表字段英文名

    public List<String> typeList = new ArrayList<String>();//字段字典值id

    public Map<String,Object> typeMap = new HashMap<String,Object>();//逻辑表group字段字典值id Key=groupId

    public List<Map<String,Object>> tableHeaderList = new ArrayList<Map<String,Object>>();//分组字段信息

    public Map<String,Object> headerMap = new HashMap<String,Object>();//分组字段

    public Map<String,String> codeNameMap = new HashMap<String,String>();//逻辑表字段编码名称（用于导入提示信息）

    /**
     * Epoch milliseconds of the last access, refreshed by the cache on lookup and checked by its
     * sweeper against a 30-minute idle limit.
     */
    private long lastOpTime;//最后操作时间

    /**
     * Starting at the current time keeps a fresh object from looking idle to the next sweep.
     */
    public HistoryDataReportData(){
        lastOpTime = System.currentTimeMillis();
    }

    public long getLastOpTime() {
        return lastOpTime;
    }

    public void setLastOpTime(long lastOpTime) {
        this.lastOpTime = lastOpTime;
    }

    /**
     * Lists and maps are cleared in place, so earlier references see them empty; lastOpTime keeps
     * its value.
     */
    public void clearData(){
        taskName = "";
        taskCodeH = "";
        departmentName = "";
        departmentcode = "";
        tablecode = "";
        tableId = "";
        versionId = "";
        templateFilePath = "";
        codeList.clear();
        nameList.clear();
        typeList.clear();
        typeMap.clear();
        tableHeaderList.clear();
        headerMap.clear();
        codeNameMap.clear();
    }
}
