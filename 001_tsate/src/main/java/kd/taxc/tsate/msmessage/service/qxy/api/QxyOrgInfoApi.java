/*
 * Adds company-level calls on top of QxyApi: loading and reading tax registration info and
 * checking data-binding status. Each call sends only the company id through the inherited req and
 * parses the reply into RepTaskData.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 机构信息加载、查询
 */
public class QxyOrgInfoApi extends QxyApi {
    private static Log logger = LogFactory.getLog(QxyOrgInfoApi.class);

    /**
     * 企业信息加载申报任务
     */
    public static TaxResult<RepTaskData> loadOrgTaxInfo(String qyId) {
        return orgInfoReq(qyId, "/v2/public/org/loadOrgTaxInfo");
    }

    /**
     * 数据领取绑定状态接口
     */
    public static TaxResult<RepTaskData> hasReadSJInfo(String qyId) {
        return orgInfoReq(qyId, "/v2/public/org/hasReadSJInfo");
    }

    /**
     * Delegates to the inherited getTaskStatus, so it polls tasks started by loadOrgTaxInfo the
     * same way as any other task.
     */
    public static TaxResult<RepTaskData> queryTaskStatus(String qyId, String taskId) {
        return getTaskStatus(qyId, taskId);
    }

    /**
     * 获取企业信息
     */
    public static TaxResult<RepTaskData> queryOrgInfo(String qyId) {
        return orgInfoReq(qyId, "/v2/public/org/queryOrgInfo");
    }

    /**
     * Common body for the three org calls: a single aggOrgId field, with the endpoint chosen by
     * apiUrl.
     */
    private static TaxResult<RepTaskData> orgInfoReq(String qyId, String apiUrl) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        String requestJsonString = json.toJSONString();
        JSONObject rep = req(apiUrl, requestJsonString);
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }
}
