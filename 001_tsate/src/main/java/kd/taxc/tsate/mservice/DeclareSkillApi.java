/*
 * Supplies indicator data for one skill code. When the context's skill number matches
 * SKILL_NUMBER, ignoring case, pullData builds one map per DeclareSkillEnum constant and computes
 * each value through getCountByNumber. It stores that list, plus a cumulative declared count as
 * totalCount, in the context's result object. getCountByNumber maps each indicator code to a
 * DeclareSkillBusiness query filtered by status and returns either a record count or a sum of the
 * bqybtse field, as a string. Any other skill number returns the context's result untouched.
 */
package kd.taxc.tsate.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.taxc.tsate.business.DeclareSkillBusiness;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.mservice.constant.DeclareSkillEnum;

/**
 * @Description 申报助手api
 */
public class DeclareSkillApi implements ISkillRunnable {

    // 申报助手指标编码
    private static String SKILL_NUMBER = "yjbsjqr";

    /**
     * 拉取指标数据
     */
    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        String skillNum = skillRunContext.getSkillNum();
        Date startTime = skillRunContext.getStartTime();
        Date endTime = skillRunContext.getEndTime();
        // equalsIgnoreCase lets "YJBSJQR" match, and a null skillNum simply fails the test.
        if (SKILL_NUMBER.equalsIgnoreCase(skillNum)) {
            // 构造数据格式
            List<Map<String, String>> list = new ArrayList<>(3);
            Date now = new Date();
            // 开始日期为当前月的1号
            Date startDate = DateUtils.getFirstDateOfMonth(now);
            // 结束日期为当前月的最后一天
            Date endDate = DateUtils.getLastDateOfMonth(now);
            for (DeclareSkillEnum skillEnum : DeclareSkillEnum.values()) {
                String number = skillEnum.getNumber();
                String count = getCountByNumber(number, startDate, endDate);
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("number", number);
                paramMap.put("name", skillEnum.getName());
                paramMap.put("valueType", skillEnum.getValueType());
                paramMap.put("value", String.valueOf(count));
                list.add(paramMap);
            }
            // Unlike the per-indicator values, this total uses the context's start and end times
            // rather than the current month.
            String totalCount = getCountByNumber("ljsbcgsl", startTime, endTime);
            skillResult.setData(list);
            skillResult.setDate(skillRunContext.getStartTime());
            skillResult.setSkillNum(skillNum);
            skillResult.setFailCount(0);
            // Parsing is sound here because the "ljsbcgsl" branch returns either "0" or an array
            // length, always a plain non-negative integer.
            skillResult.setTotalCount(Integer.parseInt(String.valueOf(totalCount)));
        }
        return skillResult;
    }

    /**
     * Each count branch returns "0" when EmptyCheckUtils reports the query result empty, otherwise
     * the array length as text. Unknown codes fall through to "0".
     */
    private String getCountByNumber(String number, Date startTime, Date endTime) {
        switch (number) {
            case "bysbcgcs":
                DynamicObject[] declareObjs = DeclareSkillBusiness.queryBysbxgs(Collections.singletonList("declared"));
                return EmptyCheckUtils.isEmpty(declareObjs) ? "0" : String.valueOf(declareObjs.length);
            case "bydsbjls":
                // These five statuses together form the pending-declaration count, as opposed to
                // the single "declared" status above.
                DynamicObject[] dsbjls = DeclareSkillBusiness.queryBysbxgs(Arrays.asList("declaring", "editing", "declarefailed",
                        "importing", "submitted"));
                return EmptyCheckUtils.isEmpty(dsbjls) ? "0" : String.valueOf(dsbjls.length);
            case "ljsbcgsl":
                DynamicObject[] ljsbjls = DeclareSkillBusiness.queryLjsbxgs(Collections.singletonList("declared"), startTime, endTime);
                return EmptyCheckUtils.isEmpty(ljsbjls) ? "0" : String.valueOf(ljsbjls.length);
            case "byjkcgcs":
                DynamicObject[] payObjs = DeclareSkillBusiness.queryByjkxgs(Collections.singletonList("paid"));
                return EmptyCheckUtils.isEmpty(payObjs) ? "0" : String.valueOf(payObjs.length);
            case "bydjkjls":
                // Four statuses form the unpaid-or-in-progress count, separate from the "paid"
                // queries.
                DynamicObject[] bydjkObjs = DeclareSkillBusiness.queryByjkxgs(Arrays.asList("payfailed",
                        "paying", "submitted", "unpaid"));
                return EmptyCheckUtils.isEmpty(bydjkObjs) ? "0" : String.valueOf(bydjkObjs.length);
            case "ljjkcgcs":
                DynamicObject[] ljjks = DeclareSkillBusiness.queryLjjkxgs(Collections.singletonList("paid"), startTime, endTime);
                return EmptyCheckUtils.isEmpty(ljjks) ? "0" : String.valueOf(ljjks.length);
            case "byjksehj":
                DynamicObject[] byjkse = DeclareSkillBusiness.queryByjkxgs(Collections.singletonList("paid"));
                // BigDecimal.valueOf(0.00) has scale 1 and prints "0.0", so no records gives "0.0"
                // rather than "0". add keeps the larger scale, e.g. 0.0 + 12.50 + 3.1 = 15.60.
                BigDecimal totalBqybtse = BigDecimal.valueOf(0.00);
                if (EmptyCheckUtils.isNotEmpty(byjkse)) {
                    for (DynamicObject obj : byjkse) {
                        totalBqybtse = totalBqybtse.add(obj.getBigDecimal("bqybtse"));
                    }
                }
                return totalBqybtse.toString();
            case "ljjksehj":
                // Same summation as the monthly branch, but over the context's time window instead
                // of the current month.
                DynamicObject[] ljjkse = DeclareSkillBusiness.queryLjjkxgs(Collections.singletonList("paid"), startTime, endTime);
                BigDecimal ljtotalBqybtse = BigDecimal.valueOf(0.00);
                if (EmptyCheckUtils.isNotEmpty(ljjkse)) {
                    for (DynamicObject obj : ljjkse) {
                        ljtotalBqybtse = ljtotalBqybtse.add(obj.getBigDecimal("bqybtse"));
                    }
                }
                return ljtotalBqybtse.toString();
            default:
                return "0";
        }
    }
}
