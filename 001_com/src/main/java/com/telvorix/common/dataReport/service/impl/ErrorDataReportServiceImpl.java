/*
 * Takes xlsx files that resubmit rows already logged in a table's error table, checks them against
 * the table's template, stores them, and later writes the corrections back. uploadFile runs
 * checkFile and checkXlsxFile on each file, copies accepted files into a dated upload folder, and
 * saves a pending-parse record through dataReportDao. handleUpFile later reads a stored file
 * through handleXlsxFile. Each data row is checked by checkParam, which calls
 * checkRequiredGroup4handle first. A valid row overwrites the original data row, and every row
 * updates its error-table entry. The per-row versionId is written into the shared fileMap before
 * checkParam runs, and checkParam reads it from there.
 */
package com.telvorix.common.dataReport.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.common.constant.FileConstants;
import com.telvorix.common.dataReport.dao.DataReportDao;
import com.telvorix.common.dataReport.dao.ErrorDataReportDao;
import com.telvorix.common.dataReport.enmu.FileParseStatsEnmu;
import com.telvorix.common.dataReport.model.QrtzErrorFileParse;
import com.telvorix.common.dataReport.service.ErrorDataReportService;
import com.telvorix.common.enmu.CollectionTaskEnum;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.telvorix.common.statisAnalyze.dao.DataSizeDao;
import com.telvorix.common.util.FileUtils;
import com.telvorix.common.util.IDCardUtil;
import com.telvorix.common.util.XLSXCovertCSVReader;
import com.wa.framework.QueryCondition;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.dictionary.dao.SysDictionaryDao;
import com.wa.framework.log.ExpLog;
import com.wa.framework.service.BaseService;
import com.wa.framework.util.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * Spring service. Its only state is the injected DAOs, so calls do not depend on each other except
 * through the maps that callers pass in.
 */
@Service
@ExpLog(type = "疑问数据批量上传处理")
public class ErrorDataReportServiceImpl extends BaseService implements ErrorDataReportService {
    private final Logger logger = Logger.getLogger(DataReportServiceImpl.class);

    @Autowired
    private DataReportDao dataReportDao;
    @Autowired
    private DataSizeDao dataSizeDao;
    @Autowired
    private ErrorDataReportDao errorDataReportDao;
    /**
     * Supplies the "checkdate" dictionary group. The DICT_KEY values in that group name the DATE
     * columns that may not hold a future date.
     */
    @Autowired
    @Qualifier("dictionaryDao")
    private SysDictionaryDao dictionaryDao;



    /**
     * 处理上传的数据文件
     * @param filePathStr 文件路径
     * @param fileNameStr 文件名
     * @param msg 返回前端消息
     * @param headerMap 模板数据
     * @param qrtzFileParseMsg 文件信息
     */
    @Override
    public void uploadDataFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzErrorFileParse qrtzFileParseMsg) throws Exception {
        // Delegates to uploadFile and discards its return value. Callers learn the outcome only
        // through msg.
        uploadFile( filePathStr,fileNameStr,msg,headerMap,qrtzFileParseMsg);
    }

    /**
     * Handles comma-separated parallel lists of source paths and file names, where index i of one
     * list matches index i of the other. Each file overwrites "result" and "message" in msg, so
     * after a multi-file call msg reflects the last non-blank path. The returned map is always
     * null.
     */
    @Override
    public Map<String, Object> uploadFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzErrorFileParse errorFileMsg) throws Exception {
        //处理相同表的多个文件入库数， check文件
        Map<String,Object> params = null;
        // Relative folder under the configured upload root. All files accepted on the same day
        // share one directory.
        String errorPath = "errorDataImport/";
        // For example, on a day formatted as 20240101 the target is
        // <upload.file.path>errorDataImport/20240101. The property value must end with a
        // separator, because none is inserted before errorPath.
        String tmpRootPath = PropertyConfigurer.getValue("upload.file.path") + errorPath + DateUtils.format(new Date(), "yyyyMMdd");//上传根目录/errorDataImport/yyyyMMdd
        File file = new File(tmpRootPath);
        if(!file.exists()){
            file.mkdirs();
        }
        String[] filePathArr = filePathStr.split(",");
        String[] fileNameArr = fileNameStr.split(",");
        for(int i = 0;i<filePathArr.length;i++){
            String filePath = filePathArr[i];
            String fileName = fileNameArr[i];
            // Blank entries, such as one produced by a trailing comma, are skipped without
            // touching msg.
            if(StringUtils.isBlank(filePath)){
                continue;
            }
            File requestFile = new File(filePath);
            //校验文件类型和大小
            String errorMsg = checkFile(requestFile,headerMap);
            if(StringUtils.isNotBlank(errorMsg)){
                msg.put("result", false);
                msg.put("message", errorMsg);
            }else{
                //服务器路径
                File serverFile = new File(tmpRootPath + File.separator + System.currentTimeMillis() + "_" + fileName);
                // A file name with path segments, such as one containing "../", resolves outside
                // the dated folder and is rejected. The loop then moves on without copying or
                // saving anything.
                if(!isInsideFolder(file, serverFile)){
                    msg.put("result", false);
                    msg.put("message", "上传的文件名不正确！");
                    continue;
                }
                Date date = new Date();
                serverFile.setLastModified(date.getTime());
                FileCopyUtils.copy(requestFile,serverFile);
                // 文件临时信息  状态  来源等数据 入库
                errorFileMsg.setFilePath(serverFile.getPath());
                errorFileMsg.setFileName(fileName);
                errorFileMsg.setCreateUser(CommonUtil.getCurrentUserId());
                errorFileMsg.setCreateTime(date);
                errorFileMsg.setStatus(Integer.parseInt(FileParseStatsEnmu.待解析.getKey()));
                String hostName = "未知";
                String hostAddress = "未知";
                // The host name and address record which server holds the copy. If the lookup
                // fails, the finally block still stores the "未知" defaults.
                try {
                    InetAddress address = InetAddress.getLocalHost();
                    hostName = address.getHostName();
                    hostAddress = address.getHostAddress();
                } catch (UnknownHostException e) {
                    logger.error(e.getMessage(), e);
                }finally {
                    errorFileMsg.setFileStorageHostName(hostName);
                    errorFileMsg.setFileStorageHostAddress(hostAddress);
                }
                // The record is saved with the status key of FileParseStatsEnmu.待解析. A later parse
                // step is expected to pick it up, as the success message says.
                dataReportDao.save(errorFileMsg);
                msg.put("result", true);
                msg.put("message", "文件已上传成功，解析完成后会以系统消息通知，请耐心等待");

            }
        }
        return params;
    }

    /**
     * 校验文件类型和大小
     * 表的字段要与数据库中一致
     * @param requestFile
     * @return
     */
    @Override
    public String checkFile(File requestFile,Map<String, Object> headerMap){
        //判断文件类型
        String errorMsg = "";
        // Only the text after the last dot counts, in lower case. A name such as "a.XLSX" passes,
        // while a name with no dot gives an empty type and is rejected.
        String fileType = StringUtils.substringAfterLast(requestFile.getName(), ".").toLowerCase();
        long fileSize = requestFile.length();
        if(StringUtils.equals(fileType,"xlsx")){
            // 20971520 bytes is 20 × 1024 × 1024, which matches the 20M limit in the message.
            // Oversized files are never opened.
            if(fileSize > 20971520){
                errorMsg = "上传的excel文件不能超过20M！";
            }else{
                errorMsg = checkXlsxFile(requestFile,headerMap);
            }
        }else{
            errorMsg = "上传的文件类型不正确！";
        }
        return errorMsg;
    }

    @Override
    public boolean checkFile(String filePathNoType){
        boolean res = true;
        String[] typeList = {".xls",".xlsx",".txt",".xml"};
        for(String type : typeList){
            String filePath = filePathNoType+type;
            File file = new File(filePath);
            if(!file.exists()){
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * 校验xlsx文件
     * @param requestFile
     * @param headerMap
     * @return
     */
    @Override
    public String checkXlsxFile(File requestFile,Map<String, Object> headerMap){
        // These three lookups sit outside the try block. A missing tablecode, departmentcode or
        // codeList key therefore throws to the caller instead of producing an error message.
        String tablecode = headerMap.get("tablecode").toString();
        String departmentcode = headerMap.get("departmentcode").toString();
        List<String> codeList = (List)headerMap.get("codeList");
        String errorMsg = "";
        try {
            //读取文件前十行：第一行要与标准模板一致，第二行校验表名和部门号，第三行从第8列起要与数据库字段一致
            int columnCnt = 7;
            // The sheet carries seven fixed leading columns before the table's own fields. For
            // example, a codeList of 5 codes makes the reader take 12 columns.
            if(!codeList.isEmpty()){
                columnCnt = codeList.size()+7;
            }
            List<String[]>  recordList =  XLSXCovertCSVReader.readerExcelByRownum(new FileInputStream(requestFile),"",columnCnt,10);
            // Fewer than five rows are rejected because rows 1 to 3 are headers, row 4 is not
            // processed, and handleXlsxFile reads data only from row 5 on.
            if(recordList==null||recordList.isEmpty()||recordList.size()<5){
                errorMsg = "请上传至少要有一条数据的文件！";
            }else{
                List<String> firstRowVal = new ArrayList<>();
                List<String> secondRowVal = new ArrayList<>();
                List<String> thirdRowVal = new ArrayList<>();
                // Blank cells are dropped and the rest are upper-cased, so the header comparison
                // ignores case and empty cells.
                for(String cell : recordList.get(0)){
                    if(StringUtils.isNotBlank(cell)){
                        cell = cell.toUpperCase();
                        firstRowVal.add(cell);
                    }
                }
                for(String cell : recordList.get(1)){
                    if(StringUtils.isNotBlank(cell)){
                        cell = cell.toUpperCase();
                        secondRowVal.add(cell);
                    }
                }
                //first line check
                List<String> firstRowTmp = Arrays.asList(FileConstants.firstLineTmp);
                if(!FileUtils.compare(firstRowTmp,firstRowVal)){
                    //不使用标准模板
                    errorMsg = "标题行内容不正确，请使用标准模板！";
                }else{//标题一致，再校验表名和部门号
                    // Row 2 is matched to row 1 by position within the non-blank lists. A later
                    // mismatch overwrites an earlier message, so only the last one found is
                    // returned.
                    for(int i = 0 ; i < firstRowVal.size();i++){
                        if(StringUtils.equalsIgnoreCase("tablecode",firstRowVal.get(i))){
                            // The stored table code carries a three-character prefix that the
                            // sheet omits. For example, with tablecode "JC_PERSON" the cell must
                            // read "person" in any case, and the message quotes "PERSON".
                            if(!StringUtils.equalsIgnoreCase(tablecode,"JC_"+secondRowVal.get(i))){
                                errorMsg = "[tablecode]值应该为：["+StringUtils.substring(tablecode,3)+"] ";
                            }
                        }else if(StringUtils.equalsIgnoreCase("departmentcode",firstRowVal.get(i))){
                            if(!StringUtils.equalsIgnoreCase(departmentcode,secondRowVal.get(i))){
                                errorMsg = "[departmentcode]值应该为：["+departmentcode+"] ";
                            }
                        }
                    }
                }
                if(StringUtils.isBlank(errorMsg)){
                    //第三行从第8列开始为表字段，需与数据库字段一致
                    String[] codes = recordList.get(2);
                    // Indexes 0 to 6 are the fixed columns, so only cells from index 7 onward are
                    // collected as field codes.
                    for(int i = 0; i < codes.length ; i++){
                        if(i>6){
                            String cell = codes[i];
                            if(StringUtils.isNotBlank(cell)){
                                cell = cell.toUpperCase();
                                thirdRowVal.add(cell);
                            }
                        }
                    }
                    // The collected codes must match the table's codeList as judged by
                    // FileUtils.compare. Extra or missing field columns fail here.
                    if(!FileUtils.compare(codeList,thirdRowVal)){
                        errorMsg = "表字段与数据库不匹配，请使用标准模板！";
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in reading or parsing, including a malformed workbook, becomes a single
            // user message. The cause goes only to the log.
            errorMsg = "读取文件失败！";
            logger.error(e.getMessage(), e);
        }
        return errorMsg;
    }

    /**
     * 按文件类型处理上传文件，目前只处理xlsx
     * @param fileMap
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Integer> handleUpFile(HashMap<String,Object> fileMap) throws Exception {
        String filePath = fileMap.get("filePath").toString();
        String fileType = StringUtils.substringAfterLast(filePath, ".");
        HashMap<String, Integer> insCnt =null;
        if(StringUtils.equalsIgnoreCase(fileType,"xlsx")){
            insCnt = handleXlsxFile(fileMap);
        }
        return insCnt;
    }

    /**
     * 处理xlsx 的数据文件
     * @param fileMap
     * @return
     */
    @Override
    public HashMap<String, Integer> handleXlsxFile(HashMap<String, Object> fileMap) {
        HashMap<String, Integer> allCnt = new HashMap<>();
        int successSize = 0;
        int failSize = 0;
        int errorSize = 0;
        try {
            String filePath = fileMap.get("filePath").toString();
            String tablecode = fileMap.get("tablecode").toString();
            String createUser = fileMap.get("createUser").toString();
            String departmentcode = fileMap.get("departmentcode").toString();
            String departmentName = fileMap.get("departmentName").toString();
            Date createTime = (Date)fileMap.get("createTime");
            List<String> codeList = (List)fileMap.get("codeList");
            int columnCnt = 7;
            if(!codeList.isEmpty()){
                columnCnt = codeList.size()+7;
            }
            // Reads the whole sheet, capped at the same column count that checkXlsxFile used.
            List<String[]> recordList = XLSXCovertCSVReader.readerExcel(filePath,"",columnCnt);
            int rowNum = 0;
            String[] thirdLineArr = null;
            for(String[] record : recordList){
                rowNum++;
                String [] newRecord = new String[record.length];
                // From row 3 on, newRecord holds only the cells at index 7 and beyond, so its
                // positions line up with thirdLineArr.
                if(rowNum>=3){//除去表头第一、二 两行
                    newRecord = new String[record.length-7] ;
                    int l = 0;
                    for(int j = 0; j < record.length; j++){
                        if(j>6){
                            newRecord[l]=record[j];
                            l++;
                        }
                    }
                }
                // Row 3 supplies the column codes for all later rows. Rows 1, 2 and 4 produce no
                // output.
                if(rowNum==3){//第三行为数据库字段，表头
                    thirdLineArr = new String[record.length-7];
                    int k = 0;
                    for(int j = 0; j < record.length; j++){
                        if(j>6){
                            thirdLineArr[k]=record[j];
                            k++;
                        }
                    }
                    continue;
                }
                if(rowNum>4){
                    // Fixed columns: index 0 is the id of the data row to correct, index 1 is the
                    // id of its error-table row, and index 3 is the task code. The columns in
                    // between are not read here.
                    String dataId = record[0];
                    String errorId = record[1];
                    String taskCode = record[3];
                    // 校验所用的版本取自该条数据所在批次
                    fileMap.put("versionId", dataReportDao.getDataById(dataId, fileMap.get("tableId").toString()).get("TABLE_VERSION_ID"));
                    String[] dataLine = newRecord;
                    HashMap<String, Object> param = new HashMap<>();
                    for(int i = 0 ; i < thirdLineArr.length ; i++){
                        if(StringUtils.isNotBlank(thirdLineArr[i])){
                            // Keys carry the "I_" prefix that checkParam and
                            // checkRequiredGroup4handle look up. A missing cell becomes an empty
                            // string, not null.
                            param.put("I_"+thirdLineArr[i],dataLine[i] == null ? "" : dataLine[i]);
                        }
                    }
                    param.put("TASK_CODE",taskCode);
                    param.put("I_TASK_CODE",taskCode);
                    param.put("I_CREATE_USER",createUser);
                    param.put("I_CREATE_TIME",createTime);
                    param.put("I_DEPT_CODE",departmentcode);
                    param.put("I_DEPT_NAME",departmentName);
                    param.put("I_INSERT_TYPE",ReportWayEnmu.文件上传.getKey());
                    //校验数据正确性
                    String errorMsg = checkParam(param,fileMap);
                    if(StringUtils.isBlank(errorMsg)){
                        Map<String, Object> dataMap= new HashMap<>();
                        for(int k = 0 ; k < thirdLineArr.length ; k++){
                            String columnCode=thirdLineArr[k];
                            String columnVal=newRecord[k];
                            dataMap.put(columnCode,columnVal);
                        }
                        //获取表各列属性
                        List<Map<String, Object>> tableMsgList = dataReportDao.getTableMessage(StringUtils.substring(tablecode,3));
                        Map<String, Object> typeMap = new HashMap<>();
                        //各列属性处理  存入map
                        for(Map<String, Object> tableMsgMap : tableMsgList){
                            String columnType = (String)tableMsgMap.get("TYPE");
                            String columnCode = (String)tableMsgMap.get("CODE");
                            typeMap.put(columnCode,columnType);
                        }
                        //更新表中数据
                        dataReportDao.editData(dataMap,tablecode,typeMap,dataId);
                    }
                    //更新错误表对应错误信息
                    String tableCodeError = tablecode+"_E";
                    Map<String,Object> errorParams = new HashMap<>();
                    errorParams.put("editId",errorId);
                    errorParams.put("tableCodeError",tableCodeError);
                    if(StringUtils.isNotBlank(errorMsg)){
                        failSize ++;
                        errorParams.put("errorCode","40001");
                        errorParams.put("errorReason",errorMsg);
                    }else{
                        errorParams.put("status",4);//成功
                        successSize ++;
                    }
                    dataReportDao.updateErrorTableData(errorParams);
                    //根据表code 获取表信息
                    DpLogicTable table = this.unique(DpLogicTable.class, QueryCondition.eq("code",tablecode.substring(3,tablecode.length())));
                }
            }
        } catch (Exception e) {
            // Any exception stops the whole file and is rethrown wrapped. The returned map's
            // errorSize is therefore always 0.
            errorSize ++;
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        allCnt.put("successSize",successSize);
        allCnt.put("failSize",failSize);
        allCnt.put("errorSize",errorSize);
        return allCnt;
    }

    /**
     * 按列类型拼接值占位符，CLOB列用TO_CLOB包裹
     * @param tableCode
     * @param columnArr
     * @return
     */
    @Override
    public String getColumnForSql(String tableCode,String[] columnArr){
        String tempTableCode = StringUtils.substring(tableCode,3);
        String valuesForSql = "";
        List<Map<String, Object>> tableMsgList = dataReportDao.getTableMessage(tempTableCode); //获取字段类型
        Map<String, Object> typeResMap = new HashMap<>();
        for(Map<String, Object> tableMsgMap : tableMsgList){
            String columnType = (String)tableMsgMap.get("TYPE");
            String columnCode = (String)tableMsgMap.get("CODE");
            // Only the exact type string "CLOB" is wrapped. Every other known column maps to
            // false.
            if(StringUtils.equals("CLOB",columnType)){
                typeResMap.put(columnCode,true);
                continue;
            }
            typeResMap.put(columnCode,false);
        }
        for(int i = 0 ; i<columnArr.length ; i++){
            String column = columnArr[i].toUpperCase();
            // Columns that are absent from the table metadata are left out without any error. If
            // none match, the result is an empty string.
            if(typeResMap.get(column)!=null){
                if((boolean)typeResMap.get(column)){//true
                    valuesForSql = valuesForSql+" TO_CLOB(:I_"+column+")"+",";
                }else{//false
                    valuesForSql = valuesForSql+" :I_"+column+",";
                }
            }
        }
        // Drops the trailing comma left by the last placeholder.
        return StringUtils.substringBeforeLast(valuesForSql,",");
    }



    /**
     * 校验一行数据：组合必填、必填、日期、数字、长度及正则规则
     * @param param
     * @param fileMap
     * @return
     */
    @Override
    public String checkParam(HashMap<String, Object> param,HashMap<String,Object> fileMap) {
        List<Map<String, Object>> checkDateList = dictionaryDao.getDicByGroupKey("checkdate");//查询字典code
        List<String> checkDates = new ArrayList<>();
        if (checkDateList != null){
            for (Map<String, Object> m : checkDateList){
                checkDates.add((String) m.get("DICT_KEY"));
            }
        }
        String tableId = fileMap.get("tableId").toString();
        String versionId = fileMap.get("versionId").toString();
        String errorMsg = checkRequiredGroup4handle(versionId,tableId,param);
        if(StringUtils.isNotBlank(errorMsg)){
            return errorMsg;
        }
        // The column definitions come from the row's own version. Each column's rules are loaded
        // per call, using the column id and the key of CollectionTaskEnum.校验数据.
        List<Map<String, Object>> tableMsg = dataReportDao.getTable(tableId,versionId);
        for (Map<String, Object> columnMap : tableMsg) {
            String columnCode = columnMap.get("CODE").toString();//字段code
            Object valueObj = param.get("I_" + columnCode);//excel值
            boolean columnRequired = false;//字段是否必填
            String requiredGroup = (String)columnMap.get("REQUIRED_GROUP");
            // Columns in a combined-required group are never required one by one. Otherwise a
            // NULLABLE value of "true" marks the column as required.
            if(StringUtils.isBlank(requiredGroup)){//不为组合必填，用元数据必填
                columnRequired = Boolean.parseBoolean(columnMap.get("NULLABLE").toString());
            }
            String columnType = columnMap.get("TYPE").toString();//字段类型
            int columnLength = Integer.parseInt(columnMap.get("LENGTH").toString());//字段长度
            String columnId = columnMap.get("ID").toString();//列id
            List<Map<String, Object>> ruleList = dataReportDao.getRules(versionId,columnId, CollectionTaskEnum.校验数据.getKey());//获取字段所有正则验证

            // A blank value in an optional column skips all type, length and rule checks.
            if (columnRequired && (valueObj == null || StringUtils.isBlank(valueObj.toString()))) { // 字段判空
                errorMsg = errorMsg + "[" + columnCode + ":不能为空]";
                continue;
            } else if (valueObj != null && StringUtils.isNotBlank(valueObj.toString())) {//有值
                if (StringUtils.equalsIgnoreCase(columnType, "DATE")) {
                    Date valueDate = FileUtils.strToDate(valueObj.toString());
                    if (valueDate == null) {
                        errorMsg = errorMsg + "[" + columnCode + ":不是标准的日期格式]";
                        continue;
                    }
                    // The future-date check applies only to columns listed in the checkdate
                    // dictionary. A date equal to the current moment passes.
                    if (checkDates.contains(columnCode)) { // 判断是不是需要看日期要求
                        if (valueDate.getTime() > new Date().getTime()) {
                            errorMsg = errorMsg + "[" + columnCode + ":不能大于当前日期]";
                        }
                    }
                    //excel值转成可存库日期类型值
                    param.put("I_" + columnCode, valueDate);
                    continue;
                } else if (StringUtils.equalsIgnoreCase(columnType, "NUMBER")) {
                    // A NUMBER value that passes still goes through the length and rule checks
                    // below.
                    boolean isInt = FileUtils.isNumber(valueObj.toString());
                    if (!isInt) {
                        errorMsg = errorMsg + "[" + columnCode + ":不是数字]";
                        continue;
                    }
                }
                // CLOB columns have no length limit; a failed type or length check skips the rules,
                // which are checked by RULE_TYPE (0 regex, 5 identity card; other types are not
                // checked here), and only the first failing rule per column is reported.
                if ((!StringUtils.equalsIgnoreCase(columnType, "CLOB")) && valueObj.toString().length() > columnLength) {
                    errorMsg = errorMsg + "[" + columnCode + ":长度超过" + columnLength + "]";
                    continue;
                } else if (ruleList != null && ruleList.size() > 0) {
                    for (Map<String, Object> ruleMap : ruleList) {
                        String pattern = MapUtils.getString(ruleMap, "PATTERN", "");
                        String msg = MapUtils.getString(ruleMap, "MSG", "");
                        String ruleType = MapUtils.getString(ruleMap, "RULE_TYPE", "");
                        if ("0".equals(ruleType)) {
                            boolean res = Pattern.matches(pattern, valueObj.toString());
                            if (res == false) {// 正则验证不通过
                                errorMsg = errorMsg + "[" + columnCode + ":" + msg + "]";
                                break;
                            }
                        } else if ("5".equals(ruleType)) {
                            boolean checkIdResult = IDCardUtil.isIDCard((String) valueObj);
                            if (!checkIdResult) {
                                errorMsg = errorMsg + "[" + columnCode + ":身份证件校验不通过]";
                            }
                            break;
                        }
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * 校验处理组合必填
     * @param versionId
     * @param tableId
     * @param dataMap
     * @return
     */
    @Override
    public String checkRequiredGroup4handle(String versionId, String tableId, Map<String,Object> dataMap) {
        String errorMsg = "";
        //获取需要校验组合必填的组别
        List<Map<String, Object>> requiredGroupList = getRequiredGroupList(versionId,tableId);
        for(Map<String, Object> requiredGroupMap:requiredGroupList){
            String nameListStr = (String)requiredGroupMap.get("NAMELIST");
            String[] codeList = StringUtils.split((String)requiredGroupMap.get("CODELIST"),",");
            String codeValue = "";
            for(String code:codeList){
                // Values are cast to String, so this must run before checkParam turns DATE values
                // into Date objects.
                String val = (String)dataMap.get("I_"+code);
                if(StringUtils.isNotBlank(val)){
                    codeValue = codeValue+val;
                }
            }
            if(StringUtils.isBlank(codeValue)){
                errorMsg = errorMsg+"["+nameListStr+"："+"必须填写其中一项。]";
                break;
            }
        }
        return errorMsg;
    }

    @Override
    public List<Map<String, Object>> getRequiredGroupList(String versionId, String tableId) {
        return dataReportDao.getRequiredGroupList(versionId,tableId);
    }

    private boolean isInsideFolder(File folder, File target) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links before the prefix test.
        String base = folder.getCanonicalPath();
        String path = target.getCanonicalPath();
        // A separator is appended to the base path. Otherwise a folder such as "/up/2024" would
        // also accept "/up/2024x/f".
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

}
