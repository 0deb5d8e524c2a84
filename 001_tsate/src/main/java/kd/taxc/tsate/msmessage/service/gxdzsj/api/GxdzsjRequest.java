/*
 * Builds, encrypts and sends XML requests to a tax service gateway, with one static method per
 * transaction. Each method fills a TechContent header with the app id, a transaction id, the date
 * and time, version V1.0, a sequence number, the taxpayer id, a token and finally a signature. It
 * then builds a plain XML business payload and SM4-encrypts it with the configured key.
 * getRequestXmlContent wraps the header and cipher text into one envelope, httpRequest posts it,
 * and GxdzsjResponseHelper.checkRepTechContent turns the reply into an ApiResult. The only shared
 * state is the logger, so calls need no particular order.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.Identification;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.QcInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.SjSysConfig;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.TechContent;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.GxdzsjResponseHelper;
import kd.taxc.tsate.msmessage.util.GxSM4Util;

/**
 * Stateless holder of request builders. Every public method takes the same SjSysConfig, whose key
 * is used for the token, the signature, payload encryption and the response check, plus an
 * Identification that produces the token.
 */
public class GxdzsjRequest {
    /**
     * Shared by all methods. It records encryption failures, and in the DeclareInfo variant of
     * cancellation it also records the plaintext payload.
     */
    private static Log logger = LogFactory.getLog(GxdzsjRequest.class);

    /**
     * 申报作废接口
     */
    public static ApiResult cancellation(String nsrsbh, String pzxh,String skssqq,String skssqz,Identification identification, SjSysConfig config) {
        // Cancels a declaration identified by pzxh and the tax period skssqq to skssqz. Only these
        // four values and nsrsbh go into the payload. The helper's check result is returned
        // unchanged, with no further parsing.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.SB.BCSBZF");
        // One Date instance feeds both formatters, so tranDate and tranTime describe the same
        // instant. For example, 14:05:09.123 on a given day becomes tranTime 140509123 next to
        // that day's yyyyMMdd. SimpleDateFormat is created per call, so nothing here is shared
        // between threads.
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        // A random UUID is 36 characters with four hyphens, so removing the hyphens leaves a
        // 32-character hex sequence number, the same length that declare requires from its
        // callers.
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        // The token is derived from the Identification with the same config key that later signs
        // the header and encrypts the body.
        techContent.setToken(identification.genToken(config.getKey()));
        // The signature is generated only after every other header field, the token included, has
        // been set on techContent. It is then stored back on the same object, so
        // getRequestXmlContent can emit it with the rest.
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        String businessContent =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><taxML><sbSbzfxxVO xmlbh=\"String\" bbh=\"String\" xmlmc=\"String\">" +
                "<pzxh>$pzxh</pzxh><nsrsbh>$nsrsbh</nsrsbh><skssqq>$skssqq</skssqq><skssqz>$skssqz</skssqz>" +
                "</sbSbzfxxVO></taxML>";
        // String.replace substitutes every occurrence and throws NullPointerException for a null
        // replacement, so all four arguments must be non-null. Values are inserted verbatim and
        // are not XML-escaped. Because nsrsbh is inserted first, a value containing text such as
        // $pzxh would itself be rewritten by a later replacement.
        businessContent = businessContent.replace("$nsrsbh", nsrsbh);
        businessContent = businessContent.replace("$pzxh", pzxh);
        businessContent = businessContent.replace("$skssqq", skssqq);
        businessContent = businessContent.replace("$skssqz", skssqz);
        String encryptBusinessContent = null;
        try {
            // If encryption throws, nothing is sent. The caller gets a failed result built by
            // CustomApiResult.dealResponse with the exception message and error code "3".
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        // The envelope carries the header in clear text and the encrypted payload in its body.
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }


    /**
     * 申报作废接口（按申报信息）
     */
    public static ApiResult cancellation(DeclareInfo declareInfo, Identification identification, SjSysConfig config) {
        // Cancels a declaration using every identifying field of a DeclareInfo, so the payload
        // also carries zsxmDm, yzpzzlDm, sbuuid, sbrq1 and ybtse. The header taxpayer id comes
        // from the same object as the payload's nsrsbh.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.SB.BCSBZF");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(declareInfo.getNsrsbh());
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        String businessContent =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><taxML><sbSbzfxxVO xmlbh=\"String\" bbh=\"String\" xmlmc=\"String\">" +
                "<pzxh>$pzxh</pzxh><nsrsbh>$nsrsbh</nsrsbh><skssqq>$skssqq</skssqq><skssqz>$skssqz</skssqz><zsxmDm>$zsxmDm</zsxmDm><yzpzzlDm>$yzpzzlDm</yzpzzlDm>" +
                "<sbuuid>$sbuuid</sbuuid><sbrq1>$sbrq1</sbrq1><ybtse>$ybtse</ybtse>" +
                "</sbSbzfxxVO></taxML>";
        // All nine getters must return non-null values, or String.replace throws
        // NullPointerException before anything is sent. The placeholder for the declaration date
        // is $sbrq1, and it is filled from getSbrq.
        businessContent = businessContent.replace("$nsrsbh", declareInfo.getNsrsbh());
        businessContent = businessContent.replace("$pzxh", declareInfo.getPzxh());
        businessContent = businessContent.replace("$skssqq", declareInfo.getSkssqq());
        businessContent = businessContent.replace("$skssqz", declareInfo.getSkssqz());
        businessContent = businessContent.replace("$zsxmDm", declareInfo.getZsxmDm());
        businessContent = businessContent.replace("$yzpzzlDm", declareInfo.getYzpzzlDm());
        businessContent = businessContent.replace("$sbuuid", declareInfo.getSbuuid());
        businessContent = businessContent.replace("$sbrq1", declareInfo.getSbrq());
        businessContent = businessContent.replace("$ybtse", declareInfo.getYbtse());
        String encryptBusinessContent = null;
        // This is the only method here that logs the plaintext business payload. It does so at
        // info level, before the payload is encrypted.
        logger.info("请求参数（明文）：{}", businessContent);
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }


    /**
     * 获取年度评价等级接口
     */
    public static ApiResult queryYearEvaluation(String nsrsbh, String year, Identification identification, SjSysConfig config) {
        // Queries the annual evaluation result for one taxpayer. The year argument is written into
        // the pjnd element, and the helper's result is returned without further parsing.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.JC2B.NSXY.NDPJJGCX");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // Unlike most payloads here, this root element declares a default namespace and an
        // xsi:type attribute. The template has two placeholders, and both must be filled with
        // non-null values.
        String businessContent =
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><taxML xsi:type=\"RSJ2XY901Request\" xmlns=\"http://www.chinatax.gov.cn/dataspec/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                        "<nsrsbh>$nsrsbh</nsrsbh><pjnd>$pjnd</pjnd></taxML>";
        businessContent = businessContent.replace("$nsrsbh", nsrsbh);
        businessContent = businessContent.replace("$pjnd", year);
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return checkResult;
    }

    /**
     * 获取待办事项接口
     */
    public static ApiResult queryTodo(String nsrsbh, Identification identification, SjSysConfig config) {
        // Queries pending declaration items for one taxpayer. It then replaces the result data,
        // which is the response XML string, with a list of QcInfo parsed from it.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.SFPTFW.SB.CXDQSBSX");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        String businessContent =
                "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?><taxML><nsrsbh>$nsrsbh</nsrsbh></taxML>";
        businessContent = businessContent.replace("$nsrsbh", nsrsbh);
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        // The cast relies on a successful check carrying the response body as a String in data. A
        // different type would raise ClassCastException here.
        String repXml = (String)checkResult.getData();
        // After this call the caller receives a List<QcInfo> in data instead of raw XML. On
        // failure the data is left as the helper set it.
        List<QcInfo> data = GxdzsjResponseHelper.parsePmFromQc(repXml);
        checkResult.setData(data);
        return  checkResult;
    }

    /**
     * 获取增值税一般纳税人申报期初数据接口
     */
    public static ApiResult queryDeclareInit(String nsrsbh, String qq, String qz,Identification identification, SjSysConfig config) {
        // Fetches initial declaration data for the period qq to qz. Like queryTodo, it returns the
        // data parsed into a List<QcInfo> rather than raw XML.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.SB.ZZSYBRSBSQJKJHQQCSJ");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // This payload has no XML declaration. sbsxDm1 and yzpzzlDm are fixed literals set below,
        // so only nsrsbh and the two period bounds come from the caller.
        String businessContent =
                "<taxML><sbNsrxxJhVO><nsrsbh>$nsrsbh</nsrsbh><skssqq>$skssqq</skssqq><skssqz>$skssqz</skssqz><sbsxDm1>$sbsxDm1</sbsxDm1><yzpzzlDm>$yzpzzlDm</yzpzzlDm></sbNsrxxJhVO></taxML>";
        businessContent = businessContent.replace("$nsrsbh", nsrsbh).replace("$nsrsbh", nsrsbh).replace("$skssqq", qq).replace("$skssqz", qz) .replace("$sbsxDm1", "11") .replace("$yzpzzlDm", "BDA0610606");
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        String repXml = (String)checkResult.getData();
        // Uses the same parser as queryTodo, so both methods hand their callers the same element
        // type.
        List<QcInfo> data = GxdzsjResponseHelper.parsePmFromQc(repXml);
        checkResult.setData(data);
        return  checkResult;
    }

    /**
     * 按交易流水号查询申报信息接口
     */
    public static ApiResult queryDeclareStatusByRequestId(String nsrsbh,String requestId, String qq, String qz, Identification identification, SjSysConfig config) {
        // The token is generated before the header object exists. The order still works because
        // the token is set before the signature is computed.
        String token = identification.genToken(config.getKey());
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        // Shares its transaction id with queryDeclareStatusByPeriod. The two differ only in that
        // this payload also carries the jylsh transaction serial number.
        techContent.setTranId("SFPT.GX.SFPTFW.SB.CXSBXX");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(token);
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // 使用 String.format 进行格式化
        String businessContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><taxML>" +
                "<jylsh>%s</jylsh>" +
                "<nsrsbh>%s</nsrsbh>" +
                "<skssqq>%s</skssqq>" +
                "<skssqz>%s</skssqz>" +
                "<zsxmDm>10101</zsxmDm>" +
                "<yzpzzlDm>BDA0610606</yzpzzlDm>" +
                "</taxML>";
        // Arguments fill the four %s slots in order: requestId, nsrsbh, qq, qz. Unlike
        // String.replace, %s turns a null argument into the text "null" rather than throwing. A
        // null qq therefore sends <skssqq>null</skssqq>.
        businessContent = String.format(businessContent, requestId,nsrsbh, qq, qz);
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);

        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        String repXml = (String)checkResult.getData();
        // 处理返回结果
        if(StringUtils.isNotEmpty(repXml)) {
            checkResult.setData(repXml);
        }
        return checkResult;
    }

    /**
     * 增值税一般纳税人申报接口，申报流水号须为32位
     */
    public static ApiResult declare(String tranSeq, String nsrsbh, String businessContent, Identification identification, SjSysConfig config) {
        // The caller's sequence number must be exactly 32 characters, the length of a hyphen-free
        // UUID. A null tranSeq throws NullPointerException here, before any request is built.
        if(tranSeq.length() != 32){
            logger.error("广西税局申报-申报流水号需要32位字符串");
            // A wrong length is rejected locally with error code "3", and no request is sent.
            return CustomApiResult.dealResponse(null, "system error，transeq length should be 32", "3", false);
        }
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.SB.BCZZSYBRSB");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        // Here the sequence number is the caller's rather than a fresh UUID, so the caller can
        // correlate this submission with later queries such as queryDeclareStatusByRequestId.
        techContent.setTranSeq(tranSeq);
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        String encryptBusinessContent = null;
        try {
            // The payload arrives fully built from the caller and is encrypted verbatim. This
            // method adds no template and checks nothing about its content.
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败");
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            String msg = checkResult.getMessage();
            // A failure whose message contains the localized text loaded under key GxdzsjRequest_0
            // has its error code overwritten with "2". Every other failure keeps the code the
            // helper assigned. An empty or null message is never matched.
            if(StringUtils.isNotEmpty(msg) && msg.indexOf(ResManager.loadKDString("税局接口异常","GxdzsjRequest_0",  "taxc-tsate-mservice", new Object[0]))!=-1){
                checkResult.setErrorCode("2");
            }
            return checkResult;
        }
        return checkResult;
    }

    /**
     * 按所属期查询申报信息接口
     */
    public static ApiResult queryDeclareStatusByPeriod(String nsrsbh,  String qq, String qz,Identification identification, SjSysConfig config) {
        // Queries declarations for one taxpayer over the period qq to qz. It uses the same
        // transaction as the request-id variant, but the payload has no jylsh element.
        String token = identification.genToken(config.getKey());
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.SFPTFW.SB.CXSBXX");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(token);
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // zsxmDm and yzpzzlDm are fixed literals identical to those in
        // queryDeclareStatusByRequestId. Only the three placeholders are filled from the
        // arguments.
        String businessContent =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><taxML><nsrsbh>$nsrsbh</nsrsbh><skssqq>$skssqq</skssqq><skssqz>$skssqz</skssqz>" +
                        "<zsxmDm>10101</zsxmDm><yzpzzlDm>BDA0610606</yzpzzlDm>" +
                        "</taxML>";
        businessContent = businessContent.replace("$nsrsbh", nsrsbh);
        businessContent = businessContent.replace("$skssqq", qq);
        businessContent = businessContent.replace("$skssqz", qz);
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        String repXml = (String)checkResult.getData();
        // 处理返回结果
        if(StringUtils.isNotEmpty(repXml)) {
            checkResult.setData(repXml);
        }
        return checkResult;
    }


    /**
     * 查询纳税人信用荣辱信息接口
     */
    public static ApiResult queryCredit(String nsrsbh, String year, String month, Identification identification, SjSysConfig config) {
        // Queries the taxpayer's credit records for a given year and month. The result is returned
        // without further parsing.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.SFPTFW.NSXY.CXNSRXYRCXX");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        String businessContent = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" +
                "<taxML><nsrsbh>$nsrsbh</nsrsbh><nd>$nd</nd><yf>$yf</yf></taxML>";
        // The placeholder $nd is not a prefix of $nsrsbh, so replacing $nsrsbh first leaves $nd
        // intact. All three values must be non-null.
        businessContent = businessContent.replace("$nsrsbh", nsrsbh);
        businessContent = businessContent.replace("$nd", year);
        businessContent = businessContent.replace("$yf", month);
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }

    /**
     * 查询应缴税费接口
     */
    public static ApiResult queryPayInfo(String nsrsbh,String qq,String qz,String zsxmDm,String yzpzzlDm,String pzxh,String jylsh, Identification identification, SjSysConfig config) {
        // Queries taxes and fees payable for a period and a tax item, optionally narrowed by pzxh
        // and jylsh. The result is returned unparsed.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.SFPTFW.ZS.CXYJSF");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        String businessContent = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" +
                "<taxML><nsrsbh>$nsrsbh</nsrsbh><nd>$nd</nd><yf>$yf</yf></taxML>";
        // This template is the payload that is actually encrypted. Its seven placeholders are
        // filled below.
        businessContent = "<taxML><jylsh>$jylsh</jylsh><pzxh>$pzxh</pzxh><nsrsbh>$nsrsbh</nsrsbh>" +
                "<skssqq>$skssqq</skssqq><skssqz>$skssqz</skssqz><zsxmDm>$zsxmDm</zsxmDm>" +
                "<yzpzzlDm>$yzpzzlDm</yzpzzlDm></taxML>";
        // jylsh is optional. A null or empty value yields an empty <jylsh></jylsh> element instead
        // of an exception.
        if(StringUtils.isNotEmpty( jylsh)) {
            businessContent = businessContent.replace("$jylsh", jylsh);
        } else {
            businessContent = businessContent.replace("$jylsh", "");
        }
        // These five values are required. A null in any of them makes String.replace throw
        // NullPointerException, while the optional pzxh below is handled like jylsh.
        businessContent = businessContent.replace("$nsrsbh", nsrsbh);
        businessContent = businessContent.replace("$skssqq", qq);
        businessContent = businessContent.replace("$skssqz", qz);
        businessContent = businessContent.replace("$zsxmDm", zsxmDm);
        businessContent = businessContent.replace("$yzpzzlDm", yzpzzlDm);
        if(StringUtils.isNotEmpty( pzxh)) {
            businessContent = businessContent.replace("$pzxh", pzxh);
        } else {
            businessContent = businessContent.replace("$pzxh", "");
        }
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent, config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }

    /**
     * 税款缴纳接口
     */
    public static ApiResult pay(String tranSeq,String nsrsbh,String sfxyh,List<YjsfInfo> yjsfInfoList , Identification identification, SjSysConfig config) {
        // Submits a tax payment for the listed items. The caller supplies the sequence number,
        // which, unlike in declare, is not length-checked, and the result is returned unparsed.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.ZS.SKYSKJN");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(tranSeq);
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // Each YjsfInfo becomes one yzpzmxxhGridlb entry holding its yzpzmxxh, zsuuid and ybtse,
        // the last written as kkje. A null field is appended as the text "null". For example, two
        // items produce two sibling entries in list order.
        StringBuilder detail = new StringBuilder();
        yjsfInfoList.forEach((yjsfInfo)->{
            detail.append("<yzpzmxxhGridlb>")
                    .append("<yzpzmxxh>")
                    .append(yjsfInfo.getYzpzmxxh())
                    .append("</yzpzmxxh>")
                    .append("<zsuuid>")
                    .append(yjsfInfo.getZsuuid())
                    .append("</zsuuid>")
                    .append("<kkje>")
                    .append(yjsfInfo.getYbtse())
                    .append("</kkje>")
                    .append("</yzpzmxxhGridlb>");
        });
        // Only the first item's yzpzxh is read. An empty list throws IndexOutOfBoundsException
        // here, and a null list already failed in the forEach above.
        String yzpzxh = yjsfInfoList.get(0).getYzpzxh();
        StringBuilder businessContent = new StringBuilder();
        // The payload holds exactly one yzpzxhGridlb group, and every detail entry from the list
        // is nested inside it under the first item's yzpzxh.
        businessContent.append("<taxML><nsrsbh>")
                .append(nsrsbh)
                .append("</nsrsbh><sfxyh>")
                .append(sfxyh)
                .append("</sfxyh><yzpzxhGrid>")
                .append("<yzpzxhGridlb>")
                .append("<yzpzxh>")
                .append(yzpzxh)
                .append("</yzpzxh><yzpzmxxhGrid>")
                .append(detail)
                .append("</yzpzmxxhGrid></yzpzxhGridlb></yzpzxhGrid></taxML>");
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent.toString(), config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }


    /**
     * 开具税收完税证明接口
     */
    public static ApiResult issueVoucher(String tranSeq,String nsrsbh,String qq,String qz,String dzsphm, Identification identification, SjSysConfig config) {
        // Requests a tax payment certificate for the period qq to qz and the number dzsphm, using
        // the caller's sequence number. The result is returned unparsed.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.ZS.ZKSSWSZM");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(tranSeq);
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // StringBuilder appends a null argument as the text "null", so a missing value is sent
        // inside its element rather than failing locally.
        StringBuilder businessContent = new StringBuilder();
        businessContent.append("<taxML><nsrsbh>")
                .append(nsrsbh)
                .append("</nsrsbh><skssqq>")
                .append(qq)
                .append("</skssqq><skssqz>")
                .append(qz)
                .append("</skssqz><dzsphm>")
                .append(dzsphm)
                .append("</dzsphm></taxML>");
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent.toString(), config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }

    /**
     * 查询税收完税证明接口
     */
    public static ApiResult queryVoucher(String nsrsbh, String wszmuuid, String fileUuid, Identification identification, SjSysConfig config) {
        // Queries an issued certificate by wszmuuid and fileUuid with a fresh UUID sequence
        // number. The result is returned unparsed.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.SFPTFW.ZS.CXZKSSWSZM");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh( nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        // The three values are concatenated verbatim, so each must already be valid XML text.
        StringBuilder businessContent = new StringBuilder();
        businessContent.append("<taxML><nsrsbh>")
                .append( nsrsbh)
                .append("</nsrsbh>" +
                        "<wszmuuid>")
                .append(wszmuuid)
                .append(
                        "</wszmuuid>" +
                                "<fileUuid>")
                .append(fileUuid)
                .append(
                        "</fileUuid>" +
                                "</taxML>");
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent.toString(), config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }

    /**
     * 查询三方协议信息接口
     */
    public static ApiResult queryTripleAgreement(String nsrsbh, Identification identification, SjSysConfig config) {
        // Queries the tripartite agreement records of one taxpayer. Its payload carries only
        // nsrsbh, and the result is returned unparsed.
        TechContent techContent = new TechContent();
        techContent.setAppId(config.getAppid());
        techContent.setTranId("SFPT.GX.HXZG.ZS.CXSFXYXX");
        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmssSSS");
        techContent.setTranTime(sdfTime.format(now));
        techContent.setTranDate(sdfDate.format(now));
        techContent.setTranVersion("V1.0");
        techContent.setTranSeq(UUID.randomUUID().toString().replace("-", ""));
        techContent.setNsrsbh(nsrsbh);
        techContent.setToken(identification.genToken(config.getKey()));
        String sign = techContent.genSign(config.getKey());
        techContent.setSign(sign);
        StringBuilder businessContent = new StringBuilder();
        businessContent.append("<taxML><nsrsbh>")
                .append(nsrsbh)
                .append("</nsrsbh></taxML>");
        String encryptBusinessContent = null;
        try {
            encryptBusinessContent = GxSM4Util.encryptByEcb(businessContent.toString(), config.getKey());
        } catch (Exception e) {
            logger.error("国密SM4加密失败" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        String xml = getRequestXmlContent(techContent, encryptBusinessContent);
        // 请求接口
        String rep = httpRequest(xml);
        // 处理返回值
        ApiResult checkResult = GxdzsjResponseHelper.checkRepTechContent(rep, config.getKey());
        if (!checkResult.getSuccess()) {
            return checkResult;
        }
        return  checkResult;
    }

    /**
     * Wraps invokeService so that no exception reaches the public methods. Any exception,
     * including one from a null remote result, leaves rep null.
     */
    private static String httpRequest(String xml) {
        String rep = null;
        try {
            // 使用发外部请求公共API接口
            rep = invokeService(xml);
        } catch (Exception e) {
            // 请求异常时返回 null
        }
        return rep;
    }

    // 发送外部请求公共API接口
    private static String invokeService(String xmlBody) {
        // The envelope travels under the single key xmlbody. The remaining dispatch arguments are
        // passed as fixed literals.
        Map<String, Object> param = new HashMap();
        param.put("xmlbody", xmlBody);
        // A synchronous call through the platform's service dispatcher. The first argument array
        // element names the external API entry, the second is the parameter map, and the third is
        // a fixed string.
        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeExternalApi2", new Object[]{"taxc_gxtax_common_post", param, "taxc-tsate"});
        // A null result makes toString throw NullPointerException, which httpRequest catches and
        // turns into a null response.
        return result.toString();
    }

    /**
     * Builds the envelope by string concatenation, with no escaping. Header values are written as
     * given, so they must already be valid XML text.
     */
    private static String getRequestXmlContent(TechContent techContent, String businessContetent) {
        StringBuilder xml = new StringBuilder();
        // Header elements are written in a fixed order: app_id, tran_id, tran_version, tran_seq,
        // tran_date, tran_time, nsrsbh, token and sign. The same TechContent that was signed
        // supplies all of them.
        xml.append(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><service xmlns=\"http://www.chinatax.gov.cn/spec/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><head><app_id>");
        xml.append(techContent.getAppId());
        xml.append("</app_id>").append("<tran_id>");
        xml.append(techContent.getTranId());
        xml.append("</tran_id>").append("<tran_version>");
        xml.append(techContent.getTranVersion());
        xml.append("</tran_version>").append("<tran_seq>");
        xml.append(techContent.getTranSeq());
        xml.append("</tran_seq>").append("<tran_date>");
        xml.append(techContent.getTranDate());
        xml.append("</tran_date>").append("<tran_time>");
        xml.append(techContent.getTranTime());
        xml.append("</tran_time>").append("<nsrsbh>");
        xml.append(techContent.getNsrsbh());
        xml.append("</nsrsbh>").append("<token>");
        xml.append(techContent.getToken());
        xml.append("</token>").append("<sign>");
        xml.append(techContent.getSign());
        // The encrypted payload is placed inside a CDATA section, so its characters are not parsed
        // as markup within the body element.
        xml.append("</sign></head><body><![CDATA[");
        xml.append(businessContetent);
        xml.append("]]></body></service>");
        return xml.toString();
    }
}
