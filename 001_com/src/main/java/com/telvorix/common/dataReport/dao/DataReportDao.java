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
     * @param logicTableId 逻辑表id
     * @param deptId 部门id
     * @param versionId 版本id
     * @return
     */
    Map<String, Object> getTaskMsg(String logicTableId,String deptId,String versionId);

    /**
     * 获取某一任务的逻辑表信息
     * @param tableId
     * @param versionId
     * @return
     */
    List<Map<String, Object>> getTable(String tableId,String versionId);

    /**
     * 验收规则表对象
     *
     * @param tableId
     * @return
     */
    List<Map<String, Object>> isCheckDate(String tableId, String versionId);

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
    public int deleteByRowId(String id, String tablecode);

    /***
     * 根据数据id删除数据
     */
    int deleteByRowIds(List<String> idList,String code);

    /**
     * 手动填报保存数据
     * @param dataMap 上报数据
     * @param tableName 逻辑表名称
     * @param typeMap 字段code列表
     * @return
     */
    public int saveData(Map<String,Object> dataMap, String tableName, Map<String,Object> typeMap);

    /**
     * 编辑数据
     * @param newData 更新信息
     * @param logicTableName 逻辑表名称
     * @param typeMap 字段code列表
     * @param id 数据id
     * @return
     */
    public int editData(Map<String,Object> newData,String logicTableName,Map<String,Object> typeMap,String id);

    /***
     * 数据批量插入
     */
    int insertData(String sql,Map<String,Object> newData);

    /**
     * 将错误数据存入dp_data_report_error
     * @param map 待插入数据信息
     * @param tableCode 逻辑表名称
     * @return
     */
    public int insertErrorData(Map<String,Object> map,String tableCode,String reportWay);

    /**
     * 根据当前数据集code关联的版本id获取规则code、规则名称
     * @param versionId 版本id
     * @param columnId 字段id
     * @return
     */
    List<Map<String,Object>> getRules(String versionId,String columnId,String userType);

    /**
     * 获取版本所包含的所有规则记录
     * @param versionId 版本id
     * @param tableId
     * @return
     */
    List<Map<String ,Object>> getRequiredGroupList(String versionId,String tableId);

    /**
     * 根据逻辑表id和组织id查询扩展数据id
     * @param id 扩展数据id
     * @param tableId 逻辑表id
     * @return
     */
    public Map<String,Object> getDataById(String id,String tableId);

    /**
     * 查询科室dp_file_parse_error表内相关数据
     * @param taskCode 任务编码
     * @param id 错误数据表主键
     */
    public Map<String,Object> getDpFileParseErrorData(String taskCode,String id);

    /**
     * 根据数据id列表查询数据
     * @param dataIds
     * @param tableId
     * @return
     */
    List<Map<String ,Object>> getDataByIds(List<String> dataIds, String tableId);

    /**
     * 根据逻辑表id获取表名
     * @param taskcode 任务id
     * @return
     */
    String getTableNameByTaskCode(String taskcode);

    /**
     * 查询etl错误的表以code形式返回
     * @param errorCode 错误编码
     * @return
     */
    List<Map<String,Object>> getEtlErrorCode(String errorCode);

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
     * Returns the logic-table details for a table code.
     */
    public List<Map<String, Object>> getTableMessage(String tableCode);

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
     * @param logicTableId
     * @param tableCode
     * @param taskCode
     * @param versionId
     */
    public void saveDataSize(String logicTableId,String tableCode, String taskCode, String versionId);

    /**
     * 获取单个字段的字典值名称
     * @param tableId
     * @param versionId
     * @param code
     * @return
     */
	public String getCodeNameList(String tableId, String versionId, String code);
}
