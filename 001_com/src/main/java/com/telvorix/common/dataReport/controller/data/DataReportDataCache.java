/*
 * Keeps one DataReportData per session id in a concurrent map and evicts entries idle for 30
 * minutes. Reads refresh an entry's timestamp. initGet either creates an entry or clears and
 * reuses the existing one. A background thread started by the constructor sweeps the map every 10
 * minutes.
 */
package com.telvorix.common.dataReport.controller.data;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataReportDataCache {
    //key = 用户session id
    private Map<String,DataReportData> reqTempDataBySessionId;

    /**
     * Each cache instance starts its own sweeper thread.
     */
    public DataReportDataCache(){
        reqTempDataBySessionId = new ConcurrentHashMap<String,DataReportData>();
        new CheckTimeThread().start();
    }

    private void addData(String sessionId,DataReportData data){
        reqTempDataBySessionId.put(sessionId,data);
    }

    /**
     * A hit also refreshes lastOpTime, so regular reads keep the entry from expiring; a miss
     * returns null.
     */
    public DataReportData getData(String sessionId){
        DataReportData data = reqTempDataBySessionId.get(sessionId);
        if(data != null){
            data.setLastOpTime(System.currentTimeMillis());
        }
        return data;
    }

    /**
     * 找到该用户或者新建id
     * @param sessionId 用户session id
     * @return
     */
    public DataReportData initGet(String sessionId){
        DataReportData data = getData(sessionId);
        if(data == null){
            data = new DataReportData();
            addData(sessionId,data);
        }else{
            // The existing object is reused, so callers already holding it see the cleared state.
            data.clearData();
        }
        return data;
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

        private void checkTime(){
            long nowTime = System.currentTimeMillis();
            Iterator<String> sessionIt = reqTempDataBySessionId.keySet().iterator();

            DataReportData data;
            while (sessionIt.hasNext()) {
                String sessionId = sessionIt.next();
                data = reqTempDataBySessionId.get(sessionId);
                // 30 * 60 * 1000 = 1,800,000 ms; with a 10-minute sweep an entry can stay up to
                // about 40 idle minutes before removal. The ConcurrentHashMap key iterator
                // tolerates removals during this loop.
                if (data != null && (nowTime - data.getLastOpTime()) >= (30 * 60 * 1000)) {
                    removeData(sessionId);
                }
            }
        }
    }

}
