package com.telvorix.center.centerIndex.service;

import java.util.Map;

/**
 * 中心端主页
 */
public interface CenterIndexService {

    /**
     * 总体申报送审，异议录入，修复录入量
     */
    Map<String, Object> getTrafficCount();
   /**
    * 资讯
    */
   Map<String,Object> getTopicCount();
   /**
    * 联动激励 联动惩戒 舆情
    * */
   Map<String, Object> getUniteCount();
   /**
    * 日志监控
    * */
   Map<String, Object> getCollectCount();
    /**
     * 数据汇聚量及各个环节变化
     * */
   Map<String, Object> getDataSizeCount();
}
