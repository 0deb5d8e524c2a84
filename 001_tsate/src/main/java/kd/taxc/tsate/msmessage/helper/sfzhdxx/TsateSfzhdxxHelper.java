/*
 * Turns a channel's tax-verification data into verification XML and stores it as tax-type cards.
 * doDataCollection builds a MessageSend tagged "verification" and passes it, with the data, to
 * MessageService. dataConversion parses the resulting XML and keeps only its Root node.
 * saveAndCompareData calls the tctb TaxtypeCardService save, and runs its compare on the saved
 * result only after the save succeeds. Every failure surfaces as KDBizException, so a caller needs
 * only one catch.
 */
package kd.taxc.tsate.msmessage.helper.sfzhdxx;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 税费种核定信息处理：渠道数据经核定模板转换，保存到税种卡片（tctb TaxtypeCardService）并做差异比对。
 * 失败时抛出 KDBizException，由调用方更新执行记录。
 */
public class TsateSfzhdxxHelper {

    private static Log logger = LogFactory.getLog(TsateSfzhdxxHelper.class);

    /**
     * The same value is set as both the message type and the business type of the collection
     * request.
     */
    private static final String VERIFICATION = "verification";

    private TsateSfzhdxxHelper() {
    }

    /**
     * 按核定模板转换渠道数据
     *
     * @param vo       请求信息
     * @param data     渠道返回的核定数据
     * @param supplier 渠道
     * @return 核定报文（XML）
     */
    public static String doDataCollection(SBMessageBaseVo vo, Map<String, Object> data, SupplierEnum supplier) {
        MessageSend send = new MessageSend();
        send.setMsgtype(VERIFICATION);
        send.setBusinessid(vo.getBusinessId());
        send.setBusinesstype(VERIFICATION);
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(supplier.getName());
        // The checked MessageException becomes an unchecked KDBizException. Its text is the
        // localized prefix followed by the cause's message, so callers of this helper don't have
        // to declare it.
        try {
            return MessageService.collectionHistoryData(send, data, vo.getNsrsbh());
        } catch (MessageException e) {
            logger.error("税费种核定报文转换失败 " + vo.getNsrsbh(), e);
            throw new KDBizException(ResManager.loadKDString("税费种核定数据转换失败：", "TsateSfzhdxxHelper_0",
                    "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        }
    }

    /**
     * 转换渠道数据并取核定报文根节点数据
     *
     * @return 核定数据（报文 Root 节点）
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> dataConversion(SBMessageBaseVo vo, Map<String, Object> data, SupplierEnum supplier) {
        String xml = doDataCollection(vo, data, supplier);
        // If the XML has no Root element this returns null, which saveAndCompareData rejects as
        // empty data.
        return (Map<String, Object>) XmlTJsonUtil.xml2ObjectMap(xml).get("Root");
    }

    /**
     * 保存核定数据并做差异比对
     *
     * @param sfzhdMap 核定数据
     * @param org      组织id
     * @param recordId 执行记录id
     */
    public static void saveAndCompareData(Map<String, Object> sfzhdMap, String org, Long recordId) {
        // Null and empty maps are rejected before any remote call, so nothing is saved for an
        // empty download.
        if (sfzhdMap == null || sfzhdMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("下载税种核定信息数据返回为空", "TsateSfzhdxxHelper_1",
                    "taxc-tsate-mservice", new Object[0]));
        }
        Map<String, Object> saveMap = new HashMap<>(2);
        // org must be a decimal id string; Long.valueOf throws NumberFormatException for a value
        // such as "abc".
        saveMap.put("orgId", Long.valueOf(org));
        logger.info("保存税种核定信息开始 recordId=" + recordId);
        // Both arguments are sent as JSON text: first the verification data, then the options map
        // that holds the organization id.
        String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "save",
                new Object[]{SerializationUtils.toJsonString(sfzhdMap), SerializationUtils.toJsonString(saveMap)});
        logger.info("保存税种核定信息完成 recordId=" + recordId + " " + response);
        if (StringUtils.isEmpty(response)) {
            throw new KDBizException(ResManager.loadKDString("下载税种核定信息任务保存返回为空", "TsateSfzhdxxHelper_2",
                    "taxc-tsate-mservice", new Object[0]));
        }
        // The save service replies with a serialized RequestResult, and its data is what the
        // comparison is fed.
        RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
        if (!result.getSuccess()) {
            throw new KDBizException(ResManager.loadKDString("下载税种核定信息任务保存失败：", "TsateSfzhdxxHelper_3",
                    "taxc-tsate-mservice", new Object[0]) + result.getMessage());
        }
        Map<String, String> extensionParams = new HashMap<>(2);
        extensionParams.put("isAuto", "1");
        // Compare can only run after a successful save, because its input is result.getData() from
        // the save reply; isAuto "1" is passed as an extension parameter.
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "compare",
                new Object[]{SerializationUtils.toJsonString(result.getData()), SerializationUtils.toJsonString(extensionParams)});
        logger.info("税种核定信息差异比对完成 recordId=" + recordId);
    }
}
