package com.telvorix.common.dataReport.dao;

import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

/**
 * Reads the report-to-transformation mapping from the main database and the transformation
 * repository from the cetl one.
 */
public interface CetlInfoDao extends BaseDao {

    /**
     * 记录cetl中的转换名
     * @param type .type 1 y2x, 2 x2w
     * @param tableCode
     * @param cetlName
     */
    void addDataReportCetlName(int type, String tableCode, String cetlName);



    /**
     * 获取数据上报 库表 集合
     * @return
     */
    List<Map<String, Object>> getDataReportTables();

    /**
     * 获取数据上报库表的血缘转换名
     * @param tableCode
     * @return
     */
    List<Map<String, Object>> getDataReprotCetl(String tableCode);

    /**
     * 根据转换表的name获取转换id
     * @param name
     */
    Map<String, Object> getTransformationByName(String name);


    /**
     * 根据转换id获取转换组件步骤和参数
     * @param
     * @return
     */
    List<Map<String, Object>> findSteps(String idTransformation);

    /**
     * 根据转换id获取组件连线
     * @param
     * @return
     */
    List<Map<String, Object>> findStepHops(String idTransformation);


    /**
     * Returns step execution totals for one step of one transformation, taken from the run log.
     */
    List<Map<String, Object>> getStepMsg(String I_ID_TRANSFORMATION, String I_STEPNAME);
}
