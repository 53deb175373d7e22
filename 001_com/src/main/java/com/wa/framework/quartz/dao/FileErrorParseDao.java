/*
 * Stores and claims error-file parse jobs in DP_QRTZ_ERROR_FILE_PARSE: addDataFileInfo inserts a
 * job row, getAllFiles selects this host's pending rows and switches them to in-progress, and
 * addFileParseLog later writes counts, final status, end time and parsing host onto the row.
 * getAllFiles and addFileParseLog each run in a new transaction, committing apart from any
 * caller's. beginTransaction stores a session that commitTransaction reads, so they must be called
 * in that order on one instance.
 */
package com.wa.framework.quartz.dao;

import com.telvorix.common.dataReport.enmu.FileParseStatsEnmu;
import com.telvorix.common.dataReport.model.QrtzErrorFileParse;
import com.wa.framework.dao.BaseDaoImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FileErrorParseDao extends BaseDaoImpl {

    /**
     * Shared by beginTransaction and commitTransaction; null until beginTransaction runs.
     */
    private Session session = null;
    /**
     * 保存需要解析的文件信息
     * @param fileMap
     */
    public void addDataFileInfo(Map<String, Object> fileMap){
        String sql = " INSERT INTO DP_QRTZ_ERROR_FILE_PARSE(ID,TASK_NAME,FILE_PATH,FILE_NAME,TABLE_CODE,DEPT_CODE,DEPT_NAME,LOGIN_TABLE_ID,TABLE_COLUMN_CODE,CREATE_TIME,CREATE_USER) ";
        // ID comes from sys_guid() and CREATE_TIME from the database clock; fileMap must supply
        // every other named parameter, from taskName through createUser.
        sql += " VALUES(sys_guid(),:taskName, :filePath, :fileName, :tablecode, :departmentcode, :departmentName, :tableId, :codeArrStr, sysdate, :createUser) ";
        executeUpdateSql(sql,fileMap);
    }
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
            // With no resolvable local address the host condition below is skipped, so pending
            // rows of every host are selected.
            e.printStackTrace();
            hostAddress = "";
        }
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("I_STATUS", FileParseStatsEnmu.待解析.getKey());
        String sql = " SELECT * FROM DP_QRTZ_ERROR_FILE_PARSE WHERE STATUS = :I_STATUS ";
        if (StringUtils.isNotBlank(hostAddress)){
            sql += " AND FILE_STORAGE_HOST_ADDRESS = :I_HOST_ADDRESS ";
            param.put("I_HOST_ADDRESS",hostAddress);
        }
        List<Map<String,Object>> fileList = this.findBySql(sql,param);
        if (fileList.size() > 0){
            // Only the selected rows are marked, one by one by ID, so rows that become pending
            // between the two statements stay pending for the next run.
            String updateSql = " UPDATE DP_QRTZ_ERROR_FILE_PARSE SET STATUS = :I_STATUS_UPD , PARSE_TIME_START = :I_PARSE_TIME_START WHERE ID = :I_ID AND STATUS = :I_STATUS ";
            if (StringUtils.isNotBlank(hostAddress)){
                updateSql += " AND FILE_STORAGE_HOST_ADDRESS = :I_HOST_ADDRESS ";
            }
            param.put("I_PARSE_TIME_START",new Date());
            param.put("I_STATUS_UPD",FileParseStatsEnmu.解析中.getKey());
            // One update per selected row, all in this method's own transaction; the returned list
            // keeps the statuses read before the update.
            for (Map<String,Object> file : fileList){
                param.put("I_ID", file.get("ID"));
                this.executeUpdateSql(updateSql ,param);
            }
        }
        return fileList;
    }
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void addFileParseLog(String id,int parseCntSuccess, int parseCntFail,String status){
        QrtzErrorFileParse qrtzFileParse = this.get(QrtzErrorFileParse.class, id);
        Date date = new Date();
        // These defaults stay when the host lookup fails, and the finally block writes them either
        // way.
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
        // status must be a numeric string; Integer.parseInt throws NumberFormatException
        // otherwise.
        qrtzFileParse.setStatus(Integer.parseInt(status));
        qrtzFileParse.setParseTimeEnd(date);
        this.save(qrtzFileParse);

    }
    public void beginTransaction(){
        session = this.getSession();
        session.beginTransaction();
    }
    /**
     * Commits the transaction begun on the stored session; called before beginTransaction, session
     * is still null.
     */
    public void commitTransaction(){
        session.getTransaction().commit();
    }
    
    public void updateUploadFileParseStatus(String filePath, int status) {
    	String sql = "UPDATE DP_UPLOAD_FILE A SET A.STATUS=:status WHERE A.FILE_PATH=:filePath ";
    	Map<String, Object> parameters = new HashMap<String, Object>();
    	// The status is bound in string form, e.g. 2 becomes "2".
    	parameters.put("status", String.valueOf(status));
    	parameters.put("filePath", filePath);
    	executeUpdateSql(sql, parameters);
    }
}
