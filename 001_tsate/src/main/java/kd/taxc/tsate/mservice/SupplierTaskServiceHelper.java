/*
 * Routes a declaration-channel request to that channel's MessageSendService, and builds failure
 * results when no route exists. invoke resolves the service from the channel code, fills in a
 * missing business type, and takes the key from name, or from operationType when name is null.
 * Query requests always go to refresh. Two fixed keys go to forced declaration and credit-level
 * download, and ExecuteTypeEnums keys go to the matching channel method. buildCcxwsTaxType
 * rewrites the business type of property and behaviour tax forms. fail logs the message, writes
 * failure status to the declaration or task record, and returns status 3.
 */
package kd.taxc.tsate.mservice;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.mservice.constant.SupplierDeclareServiceEnum;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.enums.CcxwsInterfaceSupportEnum;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 渠道任务分发：按渠道编码取渠道服务（SupplierDeclareServiceEnum），
 * 仅查询的请求交给渠道的 refresh 查询并回写处理结果，其余按操作类型（请求的 key）调用渠道对应的方法
 */
public class SupplierTaskServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SupplierTaskServiceHelper.class);

    /** 强制申报 */
    private static final String KEY_QZSB = "qzsb";

    /** 纳税信用等级下载 */
    private static final String KEY_XYDJXZ = "xydjxz";

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private SupplierTaskServiceHelper() {
    }

    /**
     * 调用渠道服务
     *
     * @param supplierLabel 渠道编码（tsate_channel 的编码）
     * @param vo            请求信息
     * @return 渠道处理结果；未找到渠道服务或渠道无对应操作时为失败结果
     */
    public static ApiResult invoke(String supplierLabel, SBMessageBaseVo vo) {
        MessageSendService service = SupplierDeclareServiceEnum.getServiceBySupplierCode(supplierLabel);
        // An unknown channel code fails before any dispatch, and fail also marks the related
        // records as failed.
        if (service == null) {
            return fail(vo, ResManager.loadKDString("未找到申报渠道的处理服务，渠道：", "SupplierTaskServiceHelper_0",
                    "taxc-tsate-mservice", new Object[0]) + supplierLabel);
        }
        // 渠道按申报表类型取报文模板与税种编码：消息入口只传申报表类型时以其为业务类型
        if (vo.getBusinessType() == null) {
            // The change is made on the caller's vo, so later readers of that object see the
            // filled type.
            vo.setBusinessType(vo.getType());
        }
        // name wins over operationType. When both are null the key is null, and neither fixed key
        // below matches.
        String key = vo.getName() != null ? vo.getName() : vo.getOperationType();
        LOGGER.info("渠道任务分发 supplier={} key={} isQuery={} recordId={}", supplierLabel, key, vo.getQuery(), vo.getId());
        // Boolean.TRUE.equals treats a null query flag as false. The query check runs before any
        // key, so a query request with key zlsb calls refresh, not sendMessage.
        if (Boolean.TRUE.equals(vo.getQuery())) {
            return service.refresh(vo);
        }
        // The fixed keys are checked before the enum lookup, so they never depend on
        // ExecuteTypeEnums.
        if (KEY_QZSB.equals(key)) {
            return service.addSbQzsbBean(vo);
        }
        if (KEY_XYDJXZ.equals(key)) {
            return service.creditLevelDownload(vo);
        }
        // When the lookup returns null the switch is skipped and the request falls through to the
        // unsupported-operation failure.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(key);
        if (executeType != null) {
            switch (executeType) {
                case ZLSB:
                    return service.sendMessage(vo);
                case ZLJK:
                    return service.paymentRequest(vo);
                case SJYZ:
                    return service.verify(vo);
                // Both screenshot kinds share one channel method.
                case SBJT:
                case KKJT:
                    return service.screenshot(vo);
                // Tax vouchers and declaration-form files share downloadVoucher.
                case WSPZ:
                case SBBFILE:
                    return service.downloadVoucher(vo);
                case TBZT:
                    return service.getStatus(vo);
                case SBZF:
                    return service.undo(vo);
                case YYJK:
                    // 预约缴款随申报提交，之后只查询预约结果
                    return service.refresh(vo);
                case LSXZ:
                    return service.downloadHistoryData(vo);
                case QCXZ:
                    return service.downloadQcData(vo);
                case SFZHDXX:
                    return service.downloadVerification(vo);
                case SBQC:
                    return service.downloadSbsx(vo);
                // Any other enum constant breaks out and ends in the failure below.
                default:
                    break;
            }
        }
        // The failure message appends the key as text, including "null" when there was none.
        return fail(vo, ResManager.loadKDString("申报渠道不支持的操作：", "SupplierTaskServiceHelper_1",
                "taxc-tsate-mservice", new Object[0]) + key);
    }

    /**
     * 财产和行为税申报表按所申报的税种确定业务类型（报文模板、渠道税种）：
     * 印花税为 yhs；房产税、城镇土地使用税合并为 fcjtdsys，按税种拆分申报的渠道单个税种为 fcs、cztdsys。
     * 申报表下没有税种时保持 ccxws。
     *
     * @param businessId    申报表id
     * @param vo            请求信息，结果写入 businessType
     * @param supplierLabel 渠道编码
     */
    public static void buildCcxwsTaxType(Long businessId, SBMessageBaseVo vo, String supplierLabel) {
        // The id is turned into text because the query takes string ids and keys its result by the
        // same string.
        String sbbId = String.valueOf(businessId);
        Map<String, Set<TaxEnum>> taxMap = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(Collections.singletonList(sbbId));
        Set<TaxEnum> taxes = taxMap.get(sbbId);
        if (taxes == null || taxes.isEmpty()) {
            LOGGER.info("财行税申报表无税种信息，业务类型保持 ccxws，sbbId={}", sbbId);
            return;
        }
        // Stamp duty wins over any other tax on the same form, e.g. {YHS, FCS} gives yhs.
        if (taxes.contains(TaxEnum.YHS)) {
            vo.setBusinessType(DeclareTypeEnum.YHS.getCode());
            return;
        }
        TaxEnum tax = null;
        // support is null for channels that are not registered; tax then stays null and the
        // combined type is chosen.
        CcxwsInterfaceSupportEnum support = CcxwsInterfaceSupportEnum.valueOfSupplier(SupplierEnum.valueOfCode(supplierLabel));
        // Only channels whose supported types include the CCXWS_FCS code get the single-tax
        // business types.
        if (support != null && support.getTypes().contains(DeclareTypeEnum.CCXWS_FCS.getCode())) {
            // 按税种拆分的任务带有税种编码，否则申报表只有一个税种时按该税种
            Object taxCode = vo.getParams() == null ? null : vo.getParams().get("taxtype");
            // The taxtype parameter is read as text. When it is missing or not recognized as a
            // tax, the single-tax fallback below decides.
            tax = taxCode == null ? null : TaxEnum.valueOfCode(String.valueOf(taxCode));
            // Example: taxes {CZTDSYS} with no taxtype parameter give cztdsys; taxes {FCS,
            // CZTDSYS} with no parameter keep tax null and give fcjtdsys.
            if (tax == null && taxes.size() == 1) {
                tax = taxes.iterator().next();
            }
        }
        if (tax == TaxEnum.FCS) {
            vo.setBusinessType(DeclareTypeEnum.CCXWS_FCS.getCode());
        } else if (tax == TaxEnum.CZTDSYS) {
            vo.setBusinessType(DeclareTypeEnum.CCXWS_CZTDSYS.getCode());
        } else {
            vo.setBusinessType(DeclareTypeEnum.CCXWS_FCJTDSYS.getCode());
        }
    }

    /**
     * 无法分发时记录失败：申报、缴款同时回写申报表状态，其余只回写任务记录
     */
    private static ApiResult fail(SBMessageBaseVo vo, String message) {
        LOGGER.error(message);
        StringBuilder failedLog = new StringBuilder(message);
        String key = vo.getName();
        String businessId = vo.getBusinessId();
        // Only an all-digit businessId counts as a declaration id: "123" qualifies, but "" and
        // "abc" do not.
        boolean hasDeclare = businessId != null && businessId.matches("\\d+");
        // Only vo.getName() decides here. A request keyed by operationType alone therefore updates
        // just the task record.
        if (hasDeclare && ExecuteTypeEnums.ZLSB.getKey().equals(key)) {
            // Declaration failures set declarestatus to declarefailed with status 3 and pass the
            // message as the log.
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(businessId, vo.getId(), "declarestatus",
                    "declarefailed", "3", failedLog);
        } else if (hasDeclare && ExecuteTypeEnums.ZLJK.getKey().equals(key)) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(businessId, vo.getId(), "paystatus",
                    "payfailed", "3", failedLog);
        } else if (vo.getId() != null) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return CustomApiResult.dealResponse(null, message, ErrorCode.FAIL.getCode(), false);
    }
}
