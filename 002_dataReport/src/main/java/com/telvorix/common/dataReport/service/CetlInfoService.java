package com.telvorix.common.dataReport.service;

import java.util.Map;

/**
 * Looks up the lineage graph of a report table by its table code.
 */
public interface CetlInfoService {

    /**
     * 根据tablecode 查cetl
     * @param tableCode
     * @return
     */
    Map<String, Object> getStepInfo(String tableCode, boolean showLog);
}
