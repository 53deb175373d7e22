/*
 * Builds the counts shown on the center-side home page. Each public method runs a fixed set of
 * count queries through the injected CenterIndexDao, choosing the string constants and filter
 * flags for each query. It then packs the integer results into a new HashMap under fixed string
 * keys. The methods share no mutable state beyond the DAO and the constants, so they can be called
 * in any order. getDataSizeCount instead returns five parallel twelve-entry lists, one entry per
 * month.
 */
package com.telvorix.center.centerIndex.service.impl;

import com.telvorix.center.centerIndex.dao.CenterIndexDao;
import com.telvorix.center.centerIndex.service.CenterIndexService;
import com.wa.framework.log.ExpLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean and injects centerIndexDao; nothing is cached, so every call hits the
 * DAO again and reflects the data at that moment.
 */
@Service
@ExpLog(type = "中心端主页")
public class CenterIndexServiceImpl implements CenterIndexService {
    /**
     * Every method dereferences this field, so an instance created with new outside Spring throws
     * NullPointerException on its first call.
     */
    @Autowired
    CenterIndexDao centerIndexDao;

    /**
     * These strings are only ever passed as DAO arguments. They are static but not final, so
     * reassigning one would change the queries of every later call in the JVM.
     */
    private static String DT_ENTERPRISE_OBJECTION = "DT_ENTERPRISE_OBJECTION";//异议录入
    private static String DT_ENTERPRISE_REPAIR = "DT_ENTERPRISE_REPAIR";//修复录入
    private static String DT_ENTERPRISE_CREDIT = "DT_ENTERPRISE_CREDIT";//信用报告申报
    private static String DT_ENTERPRISE_REPORT_APPLY = "DT_ENTERPRISE_REPORT_APPLY";//企业信用报告申请收件
    private static String DT_PERSON_REPORT_APPLY = "DT_PERSON_REPORT_APPLY";//个人信用申请收件
    private static String DT_CREDIT_EXAMINE = "DT_CREDIT_EXAMINE";//企业信用经营审核
    private static String DT_CREDIT_EXAMINE_P = "DT_CREDIT_EXAMINE_P";//自然人信用审核
    private static String YW_L_SGSXZXK = "YW_L_SGSXZXK";//市工商行政部门许可
    private static String YW_L_SGSXZCF = "YW_L_SGSXZCF";//市工商行政部门处罚
    private static String YW_L_HONGMINGDAN = "YW_L_HONGMINGDAN";//红名单
    private static String YW_L_HEIMINGDAN = "YW_L_HEIMINGDAN";//黑名单
    private static String CN_CREDIT_COMMITMENT_QY = "CN_CREDIT_COMMITMENT_QY";//信用承诺登记
    private static String LD_JGZT = "LD_JGZT";//激励、惩戒发送
    private static String LD_JGQY = "LD_JGQY";//激励、惩戒企业
    private static String LD_JGZRR = "LD_JGZRR";//激励、惩戒自然人
    private static String LD_JGQYJGCS = "LD_JGQYJGCS";//激励反馈
    private static String DP_PROCESS_RESULT = "DP_PROCESS_RESULT";//汇聚量
    private static String YW_L_JGSLBGDJ = "YW_L_JGSLBGDJ";//注册量
    private static String YW_P_GRJBXX = "YW_P_GRJBXX";//注册量
    private static String DP_DATA_SIZE = "DP_DATA_SIZE";//各个环节变化
    /**
     * 总体申报送审，异议录入，修复录入量
     */
    @Override
    public Map<String, Object> getTrafficCount() {
        // The sixteen counters start at 0 and are all overwritten below. In each getTrafficCount
        // call, "MM" as the first argument gives the this-month figures and null gives all-time
        // totals. The last argument filters by state, and null means no state filter. The repair
        // and objection queries also pass DT_ENTERPRISE_CREDIT as the third argument. Application
        // and examine totals add the enterprise and person queries, for example 3 + 5 = 8 for
        // monthOfApply.
        int ExamineOfApplyEnterprise = 0;
        int ExamineOfApplyPerson = 0;
        int monthOfApply = 0;
        int allOfApply = 0;
        int ExamineOfExamineEnterprise = 0;
        int ExamineOfExaminePerson = 0;
        int monthOfExamine = 0;
        int allOfExamine = 0;
        int repairExamine = 0;
        int repairRepair = 0;
        int monthOfRepair = 0;
        int allOfRepair = 0;
        int objectionExamine = 0;
        int objectionRepair = 0;
        int monthOfObjection = 0;
        int allOfObjection = 0;
        //企业申请,组织账户的登录者为state=0
        ExamineOfApplyEnterprise = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_REPORT_APPLY,null,"0");
        //个人申请,组织账户的登录者为state=0
        ExamineOfApplyPerson = centerIndexDao.getTrafficCount(null,DT_PERSON_REPORT_APPLY,null,"0");
        //本月申请
        monthOfApply = centerIndexDao.getTrafficCount("MM",DT_ENTERPRISE_REPORT_APPLY,null,null)+
                       centerIndexDao.getTrafficCount("MM",DT_PERSON_REPORT_APPLY,null,null);
        //所有申请
        allOfApply = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_REPORT_APPLY,null,null)+
                centerIndexDao.getTrafficCount(null,DT_PERSON_REPORT_APPLY,null,null);

        //企业审核,组织账户的登录者为state=0
        ExamineOfExamineEnterprise = centerIndexDao.getTrafficCount(null,DT_CREDIT_EXAMINE,null,"0");
        //个人审核,组织账户的登录者为state=0
        ExamineOfExaminePerson = centerIndexDao.getTrafficCount(null,DT_CREDIT_EXAMINE_P,null,"0");
        //本月审核
        monthOfExamine = centerIndexDao.getTrafficCount("MM",DT_CREDIT_EXAMINE,null,null)+
                       centerIndexDao.getTrafficCount("MM",DT_CREDIT_EXAMINE_P,null,null);
        //所有审核
        allOfExamine = centerIndexDao.getTrafficCount(null,DT_CREDIT_EXAMINE,null,null)+
                             centerIndexDao.getTrafficCount(null,DT_CREDIT_EXAMINE_P,null,null);
        //修复审核,企业账号登录者为state=0
        repairExamine = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_REPAIR,DT_ENTERPRISE_CREDIT,"0");
        //修复录入,企业账号登录者为state=2
        repairRepair = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_REPAIR,DT_ENTERPRISE_CREDIT,"2");
        //本月修复
        monthOfRepair = centerIndexDao.getTrafficCount("MM",DT_ENTERPRISE_REPAIR,DT_ENTERPRISE_CREDIT,null);
        //所有修复
        allOfRepair = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_REPAIR,DT_ENTERPRISE_CREDIT,null);
        //异议审核,企业账号登录者为state=0
        objectionExamine = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_OBJECTION,DT_ENTERPRISE_CREDIT,"0");
        //异议录入,企业账号登录者为state=2
        objectionRepair = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_OBJECTION,DT_ENTERPRISE_CREDIT,"2");
        //本月异议
        monthOfObjection = centerIndexDao.getTrafficCount("MM",DT_ENTERPRISE_OBJECTION,DT_ENTERPRISE_CREDIT,null);
        //所有异议
        allOfObjection = centerIndexDao.getTrafficCount(null,DT_ENTERPRISE_OBJECTION,DT_ENTERPRISE_CREDIT,null);
        // The keys repeat the variable names exactly, including the capitalised Examine ones, and
        // callers must use these strings. Values are autoboxed Integers.
        Map<String, Object> cntMap = new HashMap<String, Object>();
        cntMap.put("ExamineOfApplyEnterprise", ExamineOfApplyEnterprise);
        cntMap.put("ExamineOfApplyPerson" , ExamineOfApplyPerson);
        cntMap.put("monthOfApply", monthOfApply);
        cntMap.put("allOfApply", allOfApply);
        cntMap.put("ExamineOfExamineEnterprise", ExamineOfExamineEnterprise);
        cntMap.put("ExamineOfExaminePerson" , ExamineOfExaminePerson);
        cntMap.put("monthOfExamine", monthOfExamine);
        cntMap.put("allOfExamine", allOfExamine);
        cntMap.put("repairExamine", repairExamine);
        cntMap.put("repairRepair" , repairRepair);
        cntMap.put("monthOfRepair", monthOfRepair);
        cntMap.put("allOfRepair", allOfRepair);
        cntMap.put("objectionExamine", objectionExamine);
        cntMap.put("objectionRepair" , objectionRepair);
        cntMap.put("monthOfObjection", monthOfObjection);
        cntMap.put("allOfObjection", allOfObjection);
        return cntMap;
    }
    /**
     * 各环节变化;
     * 包含当前月在内一年的变化
     * */
    @Override
    public Map<String, Object> getDataSizeCount() {
        //当前月份
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 for January through 12 for December.
        // It is read once so that all twelve labels use the same base month.
        int month = now.get(Calendar.MONTH) + 1;
        Map<String, Object> cntMap = new HashMap<String, Object>();
        //申报
        List<Integer> shangbaoCount = new LinkedList<>();
        //入库
        List<Integer> rukuCount = new LinkedList<>();
        //失败
        List<Integer> yiwenCount = new LinkedList<>();
        //变化
        List<Integer> updateCount = new LinkedList<>();
        //月份
        List<String> yuefeng = new LinkedList<>();
        // Runs i from -11 to 0, twelve passes, so index 0 of every list is eleven months back and
        // the last index is the current month. The offset i is handed directly to the DAO.
        for (int i = -11;i<1;i++){
            List<Map<String, Object>> rsList = centerIndexDao.getDataSizeCount(i);
            // Only the first row of the result is read. A null or empty result pushes zeros
            // instead, which keeps all five lists at length twelve and aligned with the labels.
            if(rsList !=null && rsList.size()>0){
                // MapUtils.getInteger falls back to the default 0 when the column key is absent or
                // its value is null.
                shangbaoCount.add(MapUtils.getInteger(rsList.get(0),"ALLSIZE",0));
                rukuCount.add(MapUtils.getInteger(rsList.get(0),"RUKUSIZE",0));
                yiwenCount.add(MapUtils.getInteger(rsList.get(0),"FAILSIZE",0));
                updateCount.add(MapUtils.getInteger(rsList.get(0),"UPDATEPROCESS",0));
            }else {
                shangbaoCount.add(0);
                rukuCount.add(0);
                yiwenCount.add(0);
                updateCount.add(0);
            }
            // Wraps month labels across the year boundary. With month = 3, i = -5 gives -2, which
            // is not positive, so the label is -2 + 12 = 10 and reads 10月. With i = -2 the sum is
            // 1, which gives 1月. The integer additions happen before the string concatenation
            // because evaluation is left to right.
            if(i+month>0){
                yuefeng.add(i+month+"月");
            } else {
                yuefeng.add(i+month+12+"月");
            }
        }
        // Each key holds a List in chronological order, and yuefeng supplies the matching labels.
        cntMap.put("shangbaoCount", shangbaoCount);
        cntMap.put("rukuCount", rukuCount);
        cntMap.put("yiwenCount", yiwenCount);
        cntMap.put("updateCount", updateCount);
        cntMap.put("yuefeng", yuefeng);
        return cntMap;
    }

    @Override
    public Map<String, Object> getTopicCount() {
        // In getTopicCount, "MM" versus null again selects this month versus all time. The four
        // licensing, penalty and list counts pass "true" as the second argument. The commitment
        // counts pass null there and vary the fourth argument instead.
        int monthOfsgsxzxk = 0;
        int allOfsgsxzxk = 0;
        int monthOfsgsxzcf = 0;
        int allOfsgsxzcf = 0;
        int monthOfhongmingdan = 0;
        int allOfhongmingdan = 0;
        int monthOfheimingdan = 0;
        int allOfheimingdan = 0;
        int monthOfCreditCommint = 0;
        int monthOfCreditCommintWithBlack = 0;
        int allOfCreditCommint = 0;
        int allOfCreditCommintWithBlack = 0;
        //市给行政许可
        monthOfsgsxzxk = centerIndexDao.getTopicCount("MM","true",YW_L_SGSXZXK,null);
        allOfsgsxzxk = centerIndexDao.getTopicCount(null,"true",YW_L_SGSXZXK,null);
        //市给行政处罚
        monthOfsgsxzcf = centerIndexDao.getTopicCount("MM","true",YW_L_SGSXZCF,null);
        allOfsgsxzcf = centerIndexDao.getTopicCount(null,"true",YW_L_SGSXZCF,null);
        //红名单
        monthOfhongmingdan = centerIndexDao.getTopicCount("MM","true",YW_L_HONGMINGDAN,null);
        allOfhongmingdan = centerIndexDao.getTopicCount(null,"true",YW_L_HONGMINGDAN,null);
        //黑名单
        monthOfheimingdan = centerIndexDao.getTopicCount("MM","true",YW_L_HEIMINGDAN,null);
        allOfheimingdan = centerIndexDao.getTopicCount(null,"true",YW_L_HEIMINGDAN,null);
        //诚信承诺+无黑名单承诺
        monthOfCreditCommint = centerIndexDao.getTopicCount("MM",null,CN_CREDIT_COMMITMENT_QY,null);
        // Identical to the previous query except for "true" in the fourth position. That argument
        // is the only thing that separates the WithBlack figures from the plain commitment
        // figures.
        monthOfCreditCommintWithBlack = centerIndexDao.getTopicCount("MM",null,CN_CREDIT_COMMITMENT_QY,"true");
        allOfCreditCommint = centerIndexDao.getTopicCount(null,null,CN_CREDIT_COMMITMENT_QY,null);
        allOfCreditCommintWithBlack = centerIndexDao.getTopicCount(null,null,CN_CREDIT_COMMITMENT_QY,"true");
        Map<String, Object> cntMap = new HashMap<>();
        cntMap.put("monthOfsgsxzxk",monthOfsgsxzxk);
        cntMap.put("allOfsgsxzxk",allOfsgsxzxk);
        cntMap.put("monthOfsgsxzcf",monthOfsgsxzcf);
        cntMap.put("allOfsgsxzcf",allOfsgsxzcf);
        cntMap.put("monthOfhongmingdan",monthOfhongmingdan);
        cntMap.put("allOfhongmingdan",allOfhongmingdan);
        cntMap.put("monthOfheimingdan",monthOfheimingdan);
        cntMap.put("allOfheimingdan",allOfheimingdan);
        cntMap.put("monthOfCreditCommint",monthOfCreditCommint);
        cntMap.put("monthOfCreditCommintWithBlack",monthOfCreditCommintWithBlack);
        cntMap.put("allOfCreditCommint",allOfCreditCommint);
        cntMap.put("allOfCreditCommintWithBlack",allOfCreditCommintWithBlack);
        return cntMap;
    }
    /**
     * 联动激励 联动惩戒 联动舆情反馈
     * */
    @Override
    public Map<String, Object> getUniteCount() {
        //联动激励
        int rewardsCount = 0;
        // All counts query LD_JGZT with "true". A null third argument gives the overall figure,
        // and LD_JGZRR or LD_JGQY narrows it. The fourth argument "0" is used for the rewards
        // figures and "1" for the punishment figures.
        int personRewards = 0;
        int enterpriseRewards = 0;
        //联动惩戒
        int punishmentCount = 0;
        int personPunishment = 0;
        int enterprisePunishment = 0;
        //联动舆情反馈
        int personFeedback = 0;
        int enterpriseFeedback = 0;

        // The totals are fetched as their own queries rather than summed from the person and
        // enterprise counts. That way, any rows matching neither constant are still counted.
        rewardsCount = centerIndexDao.getUniteCount(LD_JGZT,"true",null,"0",null);
        personRewards = centerIndexDao.getUniteCount(LD_JGZT,"true",LD_JGZRR,"0",null);
        enterpriseRewards = centerIndexDao.getUniteCount(LD_JGZT,"true",LD_JGQY,"0",null);

        punishmentCount = centerIndexDao.getUniteCount(LD_JGZT,"true",null,"1",null);
        personPunishment = centerIndexDao.getUniteCount(LD_JGZT,"true",LD_JGZRR,"1",null);
        enterprisePunishment = centerIndexDao.getUniteCount(LD_JGZT,"true",LD_JGQY,"1",null);

        // The feedback counts leave the second to fourth arguments null and filter only by the
        // literal fifth-argument strings. No combined feedback total is produced.
        personFeedback = centerIndexDao.getUniteCount(LD_JGQYJGCS,null,null,null,"监管自然人");
        enterpriseFeedback = centerIndexDao.getUniteCount(LD_JGQYJGCS,null,null,null,"监管法人");

        Map<String, Object> cntMap = new HashMap<>();
        cntMap.put("rewardsCount",rewardsCount);
        cntMap.put("personRewards",personRewards);
        cntMap.put("enterpriseRewards",enterpriseRewards);
        cntMap.put("punishmentCount",punishmentCount);
        cntMap.put("personPunishment",personPunishment);
        cntMap.put("enterprisePunishment",enterprisePunishment);
        cntMap.put("personFeedback",personFeedback);
        cntMap.put("enterpriseFeedback",enterpriseFeedback);
        return cntMap;
    }
    /**
     * 日志监控
     * */
    @Override
    public Map<String, Object> getCollectCount() {
        //汇聚量
        int allCreditCount = 0 ;
        //进入颗粒库企业量
        int allEnterpriseCount = 0 ;
        //进入颗粒库自然人量
        int allPersonCount = 0 ;

        // Only the DP_PROCESS_RESULT count passes "1" as the first argument. The two registration
        // counts pass null.
        allCreditCount = centerIndexDao.getCollectCount("1",DP_PROCESS_RESULT);
        allEnterpriseCount = centerIndexDao.getCollectCount(null,YW_L_JGSLBGDJ);
        allPersonCount = centerIndexDao.getCollectCount(null,YW_P_GRJBXX);

        // Three Integer values under fixed keys, one per query above.
        Map<String, Object> cntMap = new HashMap<String, Object>();
        cntMap.put("allCreditCount", allCreditCount);
        cntMap.put("allEnterpriseCount" , allEnterpriseCount);
        cntMap.put("allPersonCount", allPersonCount);
        return cntMap;
    }


}
