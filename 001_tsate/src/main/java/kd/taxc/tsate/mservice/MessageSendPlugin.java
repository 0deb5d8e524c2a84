/*
 * Builds an SBMessageBaseVo from a direct-connection request map and hands it to
 * SupplierTaskServiceHelper.invoke with a channel label, returning that call's result.
 * Export-declaration download requests go to ExportDeclarationBusiness before any of this and
 * return plain success. For the fastpay and directdeclare keys every name in fields must be
 * non-empty, and for all keys nsrsbh must be present, filled from the tax org's unified social
 * credit code when only org is sent. A failed check records the message through
 * DirectDeclareLogUtils and returns E0006. An exception returns a FAIL result carrying its
 * message.
 */
package kd.taxc.tsate.mservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationBusiness;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * @Description 直连消息发起接口
 */
public class MessageSendPlugin implements IBillWebApiPlugin {
    private static Log LOGGER = LogFactory.getLog(MessageSendPlugin.class);
    /**
     * These names are checked in array order, and only the first empty one is reported and logged.
     */
    private String[] fields = {"messageId", "transrc",
            "type", "nsrsbh", "skssqq", "skssqz", "sbdq", "businessId"};

    /**
     * This key and DIRECT_PAY are the only ones that trigger the full required-field check.
     */
    private static final String DIRECT_DECLARE = "directdeclare";

    private static final String DIRECT_PAY = "fastpay";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("直连申报请求参数：", "MessageSendPlugin_0",
                "taxc-tsate-mservice") + params);
        ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            // The download's outcome is not inspected, so this path returns SUCCESS unless the
            // call throws.
            if (ExecuteTypeEnums.CKBGDXZ.getExecuteType().equals(params.get("key"))) {
                ExportDeclarationBusiness.downloadExportDeclaration(params);
                return result;
            }
            // Collects the failure message so the log utilities can store it with the failed
            // status.
            StringBuilder failedLog = new StringBuilder();
            SBMessageBaseVo vo = new SBMessageBaseVo();
            vo.setParams(params);
            String businessId = String.valueOf(params.get("businessId"));
            // id stays null when no recordid is sent and is passed on to the log updates as is.
            Long id = null;
            // 直连申报补录的记录ID
            if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
                id = Long.valueOf(String.valueOf(params.get("recordid")));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("downLoadYears"))) {
                vo.setDownLoadYears((List<String>) params.get("downLoadYears"));
            }
            // 传入组织时，未传纳税人识别号则取组织的统一社会信用代码
            if (params.get("org") != null) {
                vo.setOrg(params.get("org").toString());
                if (EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                    // This writes nsrsbh back into the caller's map, so the checks below accept an
                    // org-derived taxpayer number. It runs before those checks for that reason.
                    DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode",
                            new QFilter[]{new QFilter("id", "=", params.get("org"))});
                    params.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                }
            }
            if (StringUtils.equals(DIRECT_PAY, String.valueOf(params.get("key"))) ||
                    StringUtils.equals(DIRECT_DECLARE, String.valueOf(params.get("key")))) {
                for (String field : fields) {
                    if (EmptyCheckUtils.isEmpty(params.get(field))) {
                        result.setErrorCode(ErrorCode.E0006.getCode());
                        result.setMessage(ResManager.loadKDString("参数", "MessageSendPlugin_9",
                                "taxc-tsate-mservice") + field + ResManager.loadKDString("不能为空，请联系技术人员",
                                "MessageSendPlugin_13", "taxc-tsate-mservice"));
                        failedLog.append(result.getMessage());
                        // For these keys a missing field marks the declaration record, looked up
                        // by businessId, as declarefailed and stores status "3" with the message.
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(businessId, id,
                                "declarestatus", "declarefailed","3", failedLog);
                        return result;
                    }
                }
            }
            // Every other key still needs nsrsbh. Here only the record located by id gets status
            // "3"; no declaration status is changed.
            if (EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                result.setErrorCode(ErrorCode.E0006.getCode());
                result.setMessage(ResManager.loadKDString("纳税人识别号为空，请联系技术人员",
                        "MessageSendPlugin_14", "taxc-tsate-mservice"));
                failedLog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(id,"3", failedLog);
                return result;
            }
            String sbbId = String.valueOf(params.get("businessId"));
            // 标识是否是查询操作
            if (params.get("isQuery") != null) {
                vo.setQuery((Boolean) params.get("isQuery"));
            } else {
                vo.setQuery(false);
            }
            vo.setMessageId(String.valueOf(params.get("messageId")));
            vo.setNsrsbh(String.valueOf(params.get("nsrsbh")));
            // A missing sbdq becomes the text "null" here. That value is only replaced when sbdq
            // was actually sent, as shown below.
            vo.setSbdq(String.valueOf(params.get("sbdq")));
            if (EmptyCheckUtils.isNotEmpty(params.get("type"))) {
                vo.setType(String.valueOf(params.get("type")));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
                vo.setId(Long.valueOf(String.valueOf(params.get("recordid"))));
            }
            vo.setOperationType(String.valueOf(params.get("key")));
            // Screenshot type is "1" for sbjt and "2" for kkjt. Any other key leaves it unset.
            if (StringUtils.equals("sbjt", String.valueOf(params.get("key")))) {
                vo.setScreenshotType("1");
            } else if (StringUtils.equals("kkjt", String.valueOf(params.get("key")))) {
                vo.setScreenshotType("2");

            }
            vo.setFormPkId(String.valueOf(params.get("formPkId")));
            if (params.get("skssqq") != null) {
                // Both period dates must be in yyyy-MM-dd form for DateUtils.stringToDate.
                vo.setSkssqq(DateUtils.stringToDate(params.get("skssqq").toString(), "yyyy-MM-dd"));
            }
            if (params.get("skssqz") != null) {
                vo.setSkssqz(DateUtils.stringToDate(params.get("skssqz").toString(), "yyyy-MM-dd"));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("ybtse"))) {
                // A non-numeric ybtse throws NumberFormatException into the catch block.
                vo.setYbtse(new BigDecimal(String.valueOf(params.get("ybtse"))));
            }
            vo.setBusinessId(sbbId);
            String supplierLabel = null;
            // With no supplier, the channel is looked up by sbbId, which must then parse as a
            // long. If no channel is found, supplierLabel stays null and invoke receives null.
            if (EmptyCheckUtils.isEmpty(params.get("supplier"))) {
                DynamicObject channelObj = CommonInfoUtil.getChannel(Long.valueOf(sbbId));
                if (channelObj != null) {
                    supplierLabel = channelObj.getDynamicObject("declarechannel").getString("number");
                }
            } else {
                supplierLabel = String.valueOf(params.get("supplier"));
            }
            if (params.get("key") != null) {
                vo.setName(params.get("key").toString());
                // The key's own value is used as a map key. For example, key "abc" with params
                // "abc" set to "x" gives pzTypeName "x".
                if (params.get(params.get("key")) != null) {
                    vo.setPzTypeName(params.get(params.get("key")).toString());
                }
            }
            // datasource is set only from an explicit supplier, never from the channel found
            // above.
            if (params.get("supplier") != null) {
                vo.setDatasource(params.get("supplier").toString());
            }
            if (params.get("sbdq") != null) {
                // The area found by nsrsbh overrides the sbdq passed in. The passed value remains
                // only when no area record exists.
                DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(vo.getNsrsbh());
                if (obj != null) {
                    String sbdq = obj.getString("xzqh");
                    vo.setSbdq(sbdq);
                }
            }
            if (params.get("orgname") != null) {
                vo.setOrgName(params.get("orgname").toString());
            }
            return SupplierTaskServiceHelper.invoke(supplierLabel, vo);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("处理失败，请联系技术人员：", "MessageSendPlugin_15",
                    "taxc-tsate-mservice") + e);
            LOGGER.error(ResManager.loadKDString("处理失败，请联系技术人员：", "MessageSendPlugin_15",
                    "taxc-tsate-mservice") + e.getMessage());
            LOGGER.error(ExceptionUtil.toString(e));
            result.setSuccess(false);
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(ResManager.loadKDString("处理失败，请联系技术人员：", "MessageSendPlugin_15",
                    "taxc-tsate-mservice") + e.getMessage());
        }
        return result;
    }

}
