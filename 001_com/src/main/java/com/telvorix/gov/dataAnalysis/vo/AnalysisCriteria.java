package com.telvorix.gov.dataAnalysis.vo;

import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;

/**
 * 分析查询条件，由请求参数封装；条件与数据量统计的相同
 */
public class AnalysisCriteria extends StatisticsCriteria {
}
