package com.telvorix.common.dataReport.controller.data;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-level cache: session id, then logic table id, then entry. A session can hold several tables
 * at once.
 */
public class HistoryDataReportDataCache {
    //key = 用户session id
    private Map<String,Map<String,HistoryDataReportData>> reqTempDataBySessionId;

    public HistoryDataReportDataCache(){
        reqTempDataBySessionId = new ConcurrentHashMap<String,Map<String,HistoryDataReportData>>();
        new CheckTimeThread().start();
    }

    /**
     * Creates the inner map on first use. Creation and put run atomically for the session key, so
     * concurrent calls for one session share one map and a concurrent removal cannot drop the entry.
     */
    private void addData(String sessionId,String logicTableId,HistoryDataReportData data){
        reqTempDataBySessionId.compute(sessionId, (key, dataByTableId) -> {
            if(dataByTableId == null){
                dataByTableId = new ConcurrentHashMap<String,HistoryDataReportData>();
            }
            dataByTableId.put(logicTableId,data);
            return dataByTableId;
        });
    }

    /**
     * Returns the live inner map, or null when the session has nothing cached. Unlike the
     * two-argument getData, it does not touch lastOpTime.
     */
    public Map<String,HistoryDataReportData> getData(String sessionId){
        return reqTempDataBySessionId.get(sessionId);
    }

    /**
     * 找到该用户或者新建id
     * @param sessionId 用户session id
     * @return
     */
    public HistoryDataReportData initGet(String sessionId,String logicTableId){
        HistoryDataReportData data = null;
        Map<String,HistoryDataReportData> dataByTableId = getData(sessionId);
        if(dataByTableId != null){
            data = dataByTableId.get(logicTableId);
        }

        if(data == null){
            data = new HistoryDataReportData();
            addData(sessionId,logicTableId,data);
        }else{
            data.clearData();
        }
        return data;
    }

    /**
     * 根据 sessionId 和 logicTableId 取缓存
     * @param sessionId
     * @param logicTableId
     * @return
     */
    public HistoryDataReportData getData(String sessionId,String logicTableId){
        Map<String,HistoryDataReportData> dataByTableId = getData(sessionId);
        if(dataByTableId == null){
            return null;
        }
        HistoryDataReportData data = dataByTableId.get(logicTableId);
        if(data != null){
            data.setLastOpTime(System.currentTimeMillis());
        }
        return data;
    }

    /**
     * When the last table of a session is removed, the session key is dropped too, so no empty
     * inner maps remain.
     */
    public void removeData(String sessionId,String logicTableId){
        Map<String,HistoryDataReportData> dataByTableId = getData(sessionId);
        if(dataByTableId == null){
            return ;
        }
        dataByTableId.remove(logicTableId);
        if(dataByTableId.size() <= 0){
            // 仅当此刻仍为空时才移除，避免丢掉并发加入的数据
            reqTempDataBySessionId.computeIfPresent(sessionId, (key, map) -> map.isEmpty() ? null : map);
        }
    }

    public void removeData(String sessionId){
        reqTempDataBySessionId.remove(sessionId);
    }

    /**
     * 定时清理不常用id的线程类
     */
    public class CheckTimeThread extends Thread{
        private boolean stopCheck = false;//是否停止检查

        @Override
        public void run() {
            while(!stopCheck){
                checkTime();
                try {
                    Thread.sleep(10 * 60 * 1000);// 10分钟
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Entries idle for 30 minutes or more are removed through removeData using the entry's
         * logic table id, the key it is cached under.
         */
        private void checkTime(){
            long nowTime = System.currentTimeMillis();
            Iterator<String> sessionIt = reqTempDataBySessionId.keySet().iterator();

            Map<String,HistoryDataReportData> dataByTableId = null;
            HistoryDataReportData data = null;
            Iterator<Map.Entry<String,HistoryDataReportData>> datas = null;
            while (sessionIt.hasNext()){
                String sessionId = sessionIt.next();
                dataByTableId = reqTempDataBySessionId.get(sessionId);
                // A session removed concurrently at this point is skipped.
                if(dataByTableId == null){
                    continue;
                }
                datas = dataByTableId.entrySet().iterator();
                while(datas.hasNext()){
                    Map.Entry<String,HistoryDataReportData> entry = datas.next();
                    data = entry.getValue();
                    if(nowTime - data.getLastOpTime() < (30*60*1000)){
                        continue;
                    }
                    removeData(sessionId,entry.getKey());
                }
            }
        }
    }

}
