/*
 * Contract that every declaration channel implements. The six core actions are abstract, and the
 * eight optional ones default to unsupported, which returns a failed result with code "3" whose
 * message ends with the task name from vo. Channels override only the optional actions they
 * support. GzdzsjMessageSendServiceImpl reuses unsupported and also marks its own task record
 * failed.
 */
package kd.taxc.tsate.msmessage.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 申报渠道服务：每个渠道实现申报、缴款、验证、截图、凭证下载与状态刷新，
 * 其余操作由支持该操作的渠道覆盖，默认返回“渠道不支持”的失败结果
 */
public interface MessageSendService {

    /** 申报 */
    ApiResult sendMessage(SBMessageBaseVo vo);

    /** 缴款 */
    ApiResult paymentRequest(SBMessageBaseVo vo);

    /** 税局验证 */
    ApiResult verify(SBMessageBaseVo vo);

    /** 申报、扣款截图 */
    ApiResult screenshot(SBMessageBaseVo vo);

    /** 凭证下载 */
    ApiResult downloadVoucher(SBMessageBaseVo vo);

    /** 查询并刷新处理状态 */
    ApiResult refresh(SBMessageBaseVo vo);

    /** 期初数据下载 */
    default ApiResult downloadQcData(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 历史申报数据下载 */
    default ApiResult downloadHistoryData(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 申报事项下载 */
    default ApiResult downloadSbsx(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 同步申报状态 */
    default ApiResult getStatus(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 税费种核定信息下载 */
    default ApiResult downloadVerification(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 申报作废 */
    default ApiResult undo(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 强制申报 */
    default ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /** 纳税信用等级下载 */
    default ApiResult creditLevelDownload(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /**
     * 渠道不支持的操作
     */
    static ApiResult unsupported(SBMessageBaseVo vo) {
        // Builds the result without writing any status; callers that need a record update do it
        // themselves. The appended value is vo.getName(), for example the task name
        // "directdeclare".
        return CustomApiResult.dealResponse(null, ResManager.loadKDString("当前渠道不支持该操作：", "MessageSendService_0",
                "taxc-tsate-mservice", new Object[0]) + vo.getName(), "3", false);
    }
}
