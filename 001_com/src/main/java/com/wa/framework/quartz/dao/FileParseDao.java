/*
 * Claims and closes parse jobs in DP_QRTZ_FILE_PARSE. getAllFiles selects this host's pending rows
 * and moves them to in-progress; addFileParseLog, run once a job ends, writes counts, status, end
 * time and parsing host on the job row and stamps the same end time on the matching procedure log
 * rows. Both run in a new transaction of their own, committing apart from the caller.
 */
package com.wa.framework.quartz.dao;

import com.telvorix.common.dataReport.enmu.FileParseStatsEnmu;
import com.telvorix.common.dataReport.model.QrtzFileParse;
import com.telvorix.common.enmu.DataProcessTypeEnmu;
import com.wa.framework.dao.BaseDaoImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FileParseDao extends BaseDaoImpl {

    /**
     * 查询本机待解析的文件，并将其标记为解析中
     * @return
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<Map<String,Object>> getAllFiles(){
        String hostAddress;
        try {
            InetAddress address = InetAddress.getLocalHost();
            hostAddress = address.getHostAddress();
        } catch (UnknownHostException e) {
            // On lookup failure the host condition is skipped, so pending rows from all hosts are
            // returned and marked.
            e.printStackTrace();
            hostAddress = "";
        }
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("I_STATUS", FileParseStatsEnmu.待解析.getKey());
        String sql = " SELECT * FROM DP_QRTZ_FILE_PARSE WHERE STATUS = :I_STATUS ";
        if (StringUtils.isNotBlank(hostAddress)){
            sql += " AND FILE_STORAGE_HOST_ADDRESS = :I_HOST_ADDRESS ";
            param.put("I_HOST_ADDRESS",hostAddress);
        }
        List<Map<String,Object>> fileList = this.findBySql(sql,param);
        if (fileList.size() > 0){
            // Marks only the selected rows, one by one by ID; rows added in between stay pending
            // for the next run.
            String updateSql = " UPDATE DP_QRTZ_FILE_PARSE SET STATUS = :I_STATUS_UPD , PARSE_TIME_START = :I_PARSE_TIME_START WHERE ID = :I_ID AND STATUS = :I_STATUS ";
            if (StringUtils.isNotBlank(hostAddress)){
                updateSql += " AND FILE_STORAGE_HOST_ADDRESS = :I_HOST_ADDRESS ";
            }
            param.put("I_PARSE_TIME_START",new Date());
            param.put("I_STATUS_UPD",FileParseStatsEnmu.解析中.getKey());
            for (Map<String,Object> file : fileList){
                param.put("I_ID", file.get("ID"));
                this.executeUpdateSql(updateSql ,param);
            }
        }
        return fileList;
    }
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void addFileParseLog(String id,int parseCntSuccess, int parseCntFail,String status){
        QrtzFileParse qrtzFileParse = this.get(QrtzFileParse.class, id);
        // One timestamp serves both PARSE_TIME_END and the log's END_TIME, so the two match
        // exactly.
        Date date = new Date();
        String hostName = "未知";
        String hostAddress = "未知";
        try {
            InetAddress address = InetAddress.getLocalHost();
            hostName = address.getHostName();
            hostAddress = address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } finally {
            qrtzFileParse.setFileParseHostName(hostName);
            qrtzFileParse.setFileParseHostAddress(hostAddress);
        }
        qrtzFileParse.setParseCntSuccess(parseCntSuccess);
        qrtzFileParse.setParseCntFail(parseCntFail);
        // A non-numeric status throws NumberFormatException here, before save is called.
        qrtzFileParse.setStatus(Integer.parseInt(status));
        qrtzFileParse.setParseTimeEnd(date);
        this.save(qrtzFileParse);
        // Updates every log row with the job's task code and the 数据上报 deal type, inside the same
        // transaction as the save.
        String sql = " UPDATE DP_PROCESS_PROCEDURE_LOG SET END_TIME = :I_END_TIME WHERE TASK_CODE = :I_TASK_CODE AND DEAL_TYPE = :I_DEAL_TYPE ";
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("I_TASK_CODE",qrtzFileParse.getTaskCode());
        params.put("I_DEAL_TYPE", DataProcessTypeEnmu.数据上报.getKey());
        params.put("I_END_TIME", date);
        this.executeUpdateSql(sql, params);

    }
}
