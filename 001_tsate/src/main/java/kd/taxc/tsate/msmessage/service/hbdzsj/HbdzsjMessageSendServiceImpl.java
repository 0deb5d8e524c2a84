/*
 * Implements MessageSendService for a channel that offers no interface. Every operation goes
 * through fail, which logs the event, marks the task record failed and returns an unsuccessful
 * result whose message is a localized text followed by the task name. Declaration and payment
 * requests also pass the declaration status field and the failed value to write; verify,
 * screenshot, voucher download and refresh pass neither.
 */
package kd.taxc.tsate.msmessage.service.hbdzsj;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 湖北电子税局渠道：渠道已登记但未提供接口，各操作返回失败并把任务记录（申报、缴款时连同申报表状态）置为失败
 */
public class HbdzsjMessageSendServiceImpl implements MessageSendService {

    private static Log logger = LogFactory.getLog(HbdzsjMessageSendServiceImpl.class);

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        return fail(vo, "declarestatus", "declarefailed");
    }

    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        return fail(vo, "paystatus", "payfailed");
    }

    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        return fail(vo, null, null);
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return fail(vo, null, null);
    }

    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        return fail(vo, null, null);
    }

    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        return fail(vo, null, null);
    }

    /**
     * The callers above pass updateType and status either both set or both null.
     */
    private static ApiResult fail(SBMessageBaseVo vo, String updateType, String status) {
        String message = ResManager.loadKDString("湖北电子税局渠道未开通接口，无法处理：", "HbdzsjMessageSendServiceImpl_0",
                "taxc-tsate-mservice", new Object[0]) + vo.getName();
        logger.info(message + " " + vo.getNsrsbh());
        StringBuilder failedLog = new StringBuilder(message);
        // The declaration row is updated only when a status field was given and businessId is made
        // of digits alone. Otherwise the task status is set by itself, provided the task id is
        // present. If both ids are missing, nothing is written.
        if (updateType != null && vo.getBusinessId() != null && vo.getBusinessId().matches("\\d+")) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), updateType, status, "3",
                    failedLog);
        } else if (vo.getId() != null) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        // No data is returned, and the caller gets the same message that was logged and passed to
        // the task record.
        return CustomApiResult.dealResponse(null, message, "3", false);
    }
}
