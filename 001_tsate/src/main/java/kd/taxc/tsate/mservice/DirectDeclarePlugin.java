/*
 * Turns a direct-declaration web API request into an SBMessageBaseVo and passes it to
 * SupplierTaskServiceHelper.invoke under a channel label, then returns that call's ApiResult as it
 * is. When a businessId is sent, the matching tcvat_nsrxx record supplies the taxpayer, period,
 * amount, area and org fields. The record's configured declare channel, if it has one, replaces
 * the supplier named in the request. Any exception is logged and turned into a failed ApiResult.
 */
package kd.taxc.tsate.mservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * @Description 将请求信息转换为具体业务类请求信息
 */
public class DirectDeclarePlugin implements IBillWebApiPlugin {
    private static Log LOGGER = LogFactory.getLog(DirectDeclarePlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("直连申报请求参数：", "DirectDeclarePlugin_0",
                "taxc-tsate-mservice") + params);
        // This result is only returned from the catch path, because a successful run returns the
        // helper's result instead.
        ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());

            SBMessageBaseVo vo = new SBMessageBaseVo();
            vo.setParams(params);
            // String.valueOf turns a missing supplier into the text "null". This label is the
            // fallback channel when no record channel overrides it.
            String supplierLabel = String.valueOf(params.get("supplier"));
            vo.setMessageId(String.valueOf(params.get("messageId")));
            // The request key serves as both the operation type and the name.
            vo.setOperationType(String.valueOf(params.get("key")));
            vo.setName(String.valueOf(params.get("key")));
            if (EmptyCheckUtils.isNotEmpty(params.get("forceCodes"))) {
                // The cast checks only that the value is a List at runtime, not the type of its
                // elements.
                vo.setForceCodes((List<String>) params.get("forceCodes"));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("businessId"))) {
                // businessId must parse as a long. Otherwise NumberFormatException reaches the
                // catch block and the call fails.
                DynamicObject declare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx",
                        MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "=",
                                Long.valueOf(String.valueOf(params.get("businessId"))))});
                if (declare != null) {
                    DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
                    if (channelObj != null) {
                        // The record's declare channel wins over the supplier passed in the
                        // request.
                        supplierLabel = channelObj.getDynamicObject("declarechannel").getString("number");
                    }

                    // 补录的直连申报记录ID信息
                    if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
                        vo.setId(Long.valueOf(String.valueOf(params.get("recordid"))));
                    }
                    String type = declare.getString("type");
                    vo.setBusinessType(type);
                    // For ccxws records the helper gets the businessId, the vo and the channel
                    // label, which is already resolved at this point.
                    if ("ccxws".equals(type)) {
                        Long businessId = Long.valueOf(String.valueOf(params.get("businessId")));
                        SupplierTaskServiceHelper.buildCcxwsTaxType(businessId, vo, supplierLabel);
                    }
                    vo.setNsrsbh(declare.getString("nsrsbh"));
                    vo.setType(declare.getString("type"));
                    vo.setSkssqq(declare.getDate("skssqq"));
                    vo.setSkssqz(declare.getDate("skssqz"));
                    vo.setYbtse(declare.getBigDecimal("bqybtse"));
                    vo.setBusinessId(declare.getString("id"));
                    vo.setOrgName(declare.getString("nsrmc"));
                    vo.setPayDate(declare.getDate("paydate"));
                    // 关联单据Id
                    if (EmptyCheckUtils.isNotEmpty(params.get("relationid"))) {
                        vo.setRelationIds(Collections.singletonList(Long.valueOf(String.valueOf(params.get("relationid")))));
                    }
                    // sbdq is set only when area info exists for the record. Otherwise it keeps
                    // whatever the vo already held.
                    DynamicObject dqdmObj = CommonInfoUtil.getAreaInfo(declare.getLong("id"));
                    if (dqdmObj != null) {
                        vo.setSbdq(dqdmObj.getString("xzqh"));
                    }
                    // This reads the org reference's id, so a record with no org throws here and
                    // the call returns the FAIL result.
                    vo.setOrg(declare.getDynamicObject("org").getString("id"));
                }
            }
            // isQuery must hold a Boolean, since any other type throws ClassCastException into the
            // catch block. When it is absent the request is not a query.
            if (params.get("isQuery") != null) {
                vo.setQuery((Boolean) params.get("isQuery"));
            } else {
                vo.setQuery(false);
            }
            vo.setDatasource(supplierLabel);
            LOGGER.info(ResManager.loadKDString("当前通道","DirectDeclarePlugin_2",
                    "taxc-tsate-mservice") + supplierLabel);
            return SupplierTaskServiceHelper.invoke(supplierLabel, vo);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("处理失败：","DirectDeclarePlugin_1",
                    "taxc-tsate-mservice")  + e);
            LOGGER.error(ResManager.loadKDString("处理失败：","DirectDeclarePlugin_1",
                    "taxc-tsate-mservice") + e.getMessage());
            LOGGER.error(ExceptionUtil.toString(e));
            result.setSuccess(false);
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(e.getMessage());
        }
        return result;
    }

}
