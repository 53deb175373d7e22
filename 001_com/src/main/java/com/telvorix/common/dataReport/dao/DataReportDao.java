package com.telvorix.common.dataReport.dao;

import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

/**
 * Data-access operations for data-report tasks: task lookup, logic-table rows, error data, rules
 * and report logs. Map results use column names as keys.
 */
public interface DataReportDao extends BaseDao {

    /**
     * 获取某一数据上报任务信息
     * @param taskCode 任务代码
     * @param deptId 部门id
     * @param policyId 政策id
     * @return
     */
    Map<String, Object> getTaskMsg(String taskCode,String deptId,String policyId);

    /**
     * 获取某一任务的逻辑表信息
     * @param taskCode
     * @param tableCode
     * @return
     */
    List<Map<String, Object>> getTable(String taskCode,String tableCode);

    /**
     * 验收规则表对象
     *
     * @param tableId
     * @return
     */
    List<Map<String, Object>> isCheckDate(String taskCode, String tableId);

    /**
     * 获取数据上报结果
     *
     * @param pageable 页信息
     * @param queryMap 任务id
     * @return Map<String,Object> detailgMap
     */
    Pageable<Map<String, Object>> getDataReportList(Page pageable, Map<String, Object> queryMap);

    /**
     * 根据逻辑表id获取逻辑表名称
     *
     * @param tableId 逻辑表
     * @return tablecode
     */
    String getTableCodeById(String tableId);

    /**
     * 根据数据id删除某一条数据
     *
     * @param id
     * @param tablecode
     * @return
     */
    public int deleteByRowId(String tablecode, String id);

    /***
     * 根据数据id删除数据
     */
    int deleteByRowIds(List<String> idList,String code);

    /**
     * 手动填报保存数据
     * @param dataMap 上报数据
     * @param tableName 逻辑表名称
     * @param fieldMap 字段code列表
     * @return
     */
    public int saveData(Map<String,Object> dataMap, String tableName, Map<String,Object> fieldMap);

    /**
     * 编辑数据
     * @param newData 更新信息
     * @param logicTableName 逻辑表名称
     * @param idMap 字段code列表
     * @param id 数据id
     * @return
     */
    public int editData(Map<String,Object> newData,String logicTableName,Map<String,Object> idMap,String id);

    /***
     * 数据批量插入
     */
    int insertData(String logicTableName,Map<String,Object> newData);

    /**
     * 将错误数据存入dp_data_report_error
     * @param map 待插入数据信息
     * @param logicTableId 逻辑表id
     * @return
     */
    public int insertErrorData(Map<String,Object> map,String logicTableId,String dimId);

    /**
     * 根据当前数据集code关联的版本id获取规则code、规则名称
     * @param recordId 版本id
     * @param taskCode 任务编码
     * @return
     */
    List<Map<String,Object>> getRules(String recordId,String taskCode,String ruleCode);

    /**
     * 获取版本所包含的所有规则记录
     * @param versionId 版本id
     * @param taskCode
     * @return
     */
    List<Map<String ,Object>> getRequiredGroupList(String versionId,String taskCode);

    /**
     * 根据逻辑表id和组织id查询扩展数据id
     * @param id 扩展数据id
     * @param taskCode 规则code
     * @return
     */
    public Map<String,Object> getDataById(String id,String taskCode);

    /**
     * 查询科室dp_file_parse_error表内相关数据
     * @param dimensionId 组织id
     * @param logicTableId 逻辑表id
     */
    public Map<String,Object> getDpFileParseErrorData(String dimensionId,String logicTableId);

    /**
     * 根据数据id列表查询数据
     * @param dataIds
     * @param taskCode
     * @return
     */
    List<Map<String ,Object>> getDataByIds(List<String> dataIds, String taskCode);

    /**
     * 根据逻辑表id获取表名
     * @param taskcode 任务id
     * @return
     */
    String getTableNameByTaskCode(String taskcode);

    /**
     * 查询etl错误的表以code形式返回
     * @param deptId 科室id
     * @return
     */
    List<Map<String,Object>> getEtlErrorCode(String deptId);

    /**
     * 通过dict_key获取上报方式
     * @param dictKey 字典key
     * @return
     */
    public Map<String,Object> getReportWayByDictKey(String dictKey);

    /**
     * 添加上报日志
     * @param logMap 日志数据
     */
    public void addReportDataLog(Map<String,Object> logMap);

    /**
     * 获取任务确认状态
     * @param taskCode
     * @return
     */
    String getTaskConfirmStatus(String taskCode);

    /**
     * Returns the logic-table details for a task id.
     */
    public List<Map<String, Object>> getTableMessage(String taskId);

    /**
     * 获取已校验完成的任务
     * @param taskCodeList
     * @return
     */
    public List<Map<String, Object>> getConfirmedTaskCodeList(List<String> taskCodeList);

    /**
     * 添加上传错误数据的文件信息
     * @param fileMap
     */
    public void addErrorUploadFile(Map<String, Object> fileMap);

    /**
     * 获取上传错误数据文件信息
     * @param taskCode
     * @return
     */
    public Map<String, Object> getErrorUploadFile(String taskCode);

    /**
     * 分页查询错误数据
     * @param pageable
     * @param queryMap
     * @return
     */
    public Pageable<Map<String, Object>> getErrorData(Page pageable, Map<String, Object> queryMap);

    /**
     * 修改错误数据进入正常逻辑表
     * @param map
     */
    public void updateErrorTableData(Map<String, Object> map);

    /**
     * 查询所有错误数据
     * @param queryMap
     * @return
     */
    public List<Map<String, Object>> getErrorDataAll(Map<String, Object> queryMap);

    /**
     * 删除后存储数据量
     * @param taskCode
     * @param taskName
     * @param logicTableId
     * @param size
     */
    public void saveDataSize(String taskCode,String taskName, String logicTableId, String size);

    /**
     * 获取单个字段的字典值名称
     * @param groupId
     * @param taskCode
     * @param txt
     * @return
     */
	public String getCodeNameList(String groupId, String taskCode, String txt);
}
