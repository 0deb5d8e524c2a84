/*
 * Handles each request made to the qxy tax-service supplier by handing it to a static method on
 * one of several qxy service classes, with the operation type on the message object choosing the
 * target. The refresh method first lets any task service registered for the operation type sync
 * its data, then branches on the execute type to run the matching status refresh. Most other
 * methods wrap a single start call, log any exception with the taxpayer number, and put the
 * exception message on the returned ApiResult instead of rethrowing it. The only field is the
 * logger, so calls share no state here.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCompanyInfoService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyDeclareFileService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyDeclareService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyPayServie;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyQcService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySbqcService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyServiceInterface;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySyncTaxStatusService;
import kd.taxc.tsate.msmessage.service.qxy.service.enums.QxyTaskServiceEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * @desc qxy服务商被调用的各个接口的处理实现类
 **/
public class QxyMessageSendServiceImpl implements MessageSendService {
    private static Log logger = LogFactory.getLog(QxyMessageSendServiceImpl.class);

    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        String type = vo.getOperationType();
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(type);
        String nsrsbh = vo.getNsrsbh();
        // The supplier-side company id is looked up from the taxpayer number for every type,
        // though only the SJYZ and WSPZ/SBBFILE branches below use it.
        String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        Long rocordId = vo.getId();
        logger.info("qxy-开始进行任务状态查询 type={} nsrsbh={} recordId={}", type, nsrsbh, rocordId);
        // 操作类型对应有task服务时，先同步其数据
        QxyServiceInterface qxyService = QxyTaskServiceEnum.getServiceByTypeNumber(vo.getOperationType());
        // The enum lookup gives null when no task service is registered for this operation type;
        // syncData always runs before the type-specific refresh below.
        if (qxyService != null) {
            qxyService.syncData(vo);
        }
        // A type that matches none of these branches gets only the sync above and still returns an
        // empty result.
        if (ExecuteTypeEnums.SJYZ == executeType) {
            QxyCompanyInfoService.synVerifyResult(qyId, rocordId);
        } else if (ExecuteTypeEnums.ZLSB == executeType) {
            QxyDeclareService.refreshDeclare(vo);
        } else if (ExecuteTypeEnums.SBZF == executeType) {
            QxyDeclareService.refreshUndo(vo);
        } else if (ExecuteTypeEnums.ZLJK == executeType) {
            QxyPayServie.refresh(vo);
        } else if (ExecuteTypeEnums.WSPZ == executeType || ExecuteTypeEnums.SBBFILE == executeType) {
            QxyDeclareFileService.synDeclareFileResult(qyId, vo);
        } else if (ExecuteTypeEnums.QCXZ == executeType) {
            QxyQcService.refresh(vo);
        } else if (ExecuteTypeEnums.TBZT == executeType) {
            QxySyncTaxStatusService.refresh(vo);
        } else if (ExecuteTypeEnums.SBQC == executeType) {
            QxySbqcService.refresh(vo);
        }
        // Nothing in refresh catches exceptions, so a failing sync or refresh reaches the caller
        // as an exception instead of a result message.
        return new ApiResult();
    }

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            // On success the default ApiResult is returned unchanged; on failure only its message
            // is set.
            QxyDeclareService.declare(vo);
        } catch (Exception e) {
            logger.error("申报异常:{}", vo.getNsrsbh());
            logger.error(ExceptionUtil.toString(e));
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            QxyPayServie.pay(vo);
        } catch (Exception e) {
            logger.error("缴款异常:{}", vo.getNsrsbh());
            logger.error(ExceptionUtil.toString(e));
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        // The result starts as the default failure response, so if dealCompanyInfo throws, the
        // caller still gets a failed result, now with the localized prefix and the exception
        // message.
        ApiResult result = CustomApiResult.buildDefultFailResponse();
        String nsrsbh = vo.getNsrsbh();
        try {
            logger.info("qxy-开始保存企业信息 nsrsbh={}", nsrsbh);
            result = QxyCompanyInfoService.dealCompanyInfo(vo);
        } catch (Exception e) {
            logger.error("保存企业信息时发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), nsrsbh);
            result.setMessage(ResManager.loadKDString("保存企业信息时发生异常：", "QxyMessageSendServiceImpl_3", "taxc-tsate-mservice",
                new Object[0]) + e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return null;
    }

    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        // The result starts as unsuccessful so that, if the task call throws, the finally block
        // still sees a failure and records it.
        TaxResult result = new TaxResult(false, null,
            ResManager.loadKDString("调用下载接口异常,详情", "QxyMessageSendServiceImpl_2", "taxc-tsate-mservice", new Object[0]),
            null);
        Long recordId = vo.getId();
        StringBuilder failedlog = new StringBuilder(ResManager.loadKDString("调用下载接口异常,详情：", "QxyMessageSendServiceImpl_5",
            "taxc-tsate-mservice", new Object[0]));
        try {
            result = QxyDeclareFileService.sendDownLoadDeclareFileTask(vo);
        } catch (Exception e) {
            String message = e.getMessage();
            String stackMsg = ExceptionUtil.toString(e);
            logger.error("qxy-调用文件下载失败,recordId={}" + message, recordId);
            logger.error(stackMsg);
            failedlog.append(message);
        } finally {
            // The finally block runs after both success and failure. If the call throws with
            // message "timeout", failedlog becomes the prefix, then "timeout", then the initial
            // result's message, and the record is set to status "3".
            if (!result.isSuccess()) {
                failedlog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(recordId, "3", failedlog);
            }
        }
        // An empty ApiResult is returned in every case, so callers see the outcome only through
        // the record status written above.
        return new ApiResult();
    }

    @Override
    public ApiResult undo(SBMessageBaseVo sbMessageBaseVo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始作废");
            QxyDeclareService.undo(sbMessageBaseVo);
        } catch (Exception e) {
            logger.error("作废发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), sbMessageBaseVo.getNsrsbh());
            result.setMessage(ResManager.loadKDString("作废发生异常：", "QxyMessageSendServiceImpl_4", "taxc-tsate-mservice",
                new Object[0]) + e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult downloadQcData(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始下载期初数据 nsrsbh={}", vo.getNsrsbh());
            // The refresh method routes the QCXZ type to this same service class.
            QxyQcService.startQcTask(vo);
        } catch (Exception e) {
            logger.error("下载期初发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult getStatus(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始同步税局状态 nsrsbh={}", vo.getNsrsbh());
            // The refresh method routes the TBZT type to this same service class.
            QxySyncTaxStatusService.syncStatus(vo);
        } catch (Exception e) {
            logger.error("同步税局状态发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult downloadSbsx(SBMessageBaseVo vo) {
        // This method has no try/catch, so the service's own ApiResult, or any exception it
        // throws, goes straight back to the caller.
        return QxySbqcService.startSbxxTask(vo);
    }

    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始税务信息采集 nsrsbh={}", vo.getNsrsbh());
            // The task service is looked up by operation type here without the null check that
            // refresh makes, and any exception from the lookup or from sendTask is caught below
            // and returned as the result message.
            QxyTaskServiceEnum.getServiceByTypeNumber(vo.getOperationType()).sendTask(vo);
        } catch (Exception e) {
            logger.error("税务信息采集发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
