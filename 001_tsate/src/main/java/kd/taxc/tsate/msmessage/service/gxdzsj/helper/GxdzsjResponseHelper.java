/*
 * Checks and unpacks responses from the Guangxi electronic tax bureau and maps decrypted business
 * XML into result beans. checkRepTechContent validates the return code, recomputes the signature
 * and SM4-decrypts the body, returning the plain business XML as data; the parse methods turn such
 * XML into beans. Every parser goes through parse, which returns null on blank or malformed input,
 * so parsers return an empty list or a bean with null fields instead of throwing. Row parsers
 * locate rows with rows and collect and read each field with value, which falls back to ancestor
 * elements for fields shared by several rows.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.helper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.PayStatusInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.QcInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.TechContent;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;
import kd.taxc.tsate.msmessage.util.GxSM4Util;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 广西电子税局响应处理。响应报文与请求同构：
 * service/head 含 app_id、tran_id、tran_version、tran_seq、tran_date、tran_time、nsrsbh、token、
 * rtn_code（000 成功）、rtn_msg、sign（TechContent.genSign 规则），service/body 为 SM4 加密的业务报文。
 * 业务报文中的明细行按字段名取值，行内没有的字段取其上级元素的同名子元素。
 */
public class GxdzsjResponseHelper {

    private static Log logger = LogFactory.getLog(GxdzsjResponseHelper.class);

    /**
     * Compared as exact text after trimming, so "0000" or a missing rtn_code counts as failure.
     */
    private static final String SUCCESS_CODE = "000";

    private GxdzsjResponseHelper() {
    }

    /**
     * 检查响应：返回码、验签并解密业务报文
     *
     * @param rep 响应报文
     * @param key 应用密钥
     * @return 成功时 data 为业务报文（无业务报文时为 null）
     */
    public static ApiResult checkRepTechContent(String rep, String key) {
        // A blank response fails with status 3 before any parsing is attempted.
        if (StringUtils.isBlank(rep)) {
            return fail(ResManager.loadKDString("税局接口未返回数据", "GxdzsjResponseHelper_0", "taxc-tsate-mservice", new Object[0]));
        }
        Element root = parse(rep);
        Element head = root == null ? null : root.element("head");
        // Unparsable XML and XML without a head element both end here, with the raw response
        // appended to the message.
        if (head == null) {
            return fail(ResManager.loadKDString("税局接口返回数据格式错误：", "GxdzsjResponseHelper_1", "taxc-tsate-mservice", new Object[0]) + rep);
        }
        String rtnCode = head.elementTextTrim("rtn_code");
        String rtnMsg = head.elementTextTrim("rtn_msg");
        // The failure message carries rtn_code and rtn_msg; a missing rtn_msg is shown as an empty
        // string instead of the text null.
        if (!SUCCESS_CODE.equals(rtnCode)) {
            return fail(ResManager.loadKDString("税局接口返回失败：", "GxdzsjResponseHelper_2", "taxc-tsate-mservice", new Object[0])
                    + rtnCode + " " + (rtnMsg == null ? "" : rtnMsg));
        }
        // The signature is rebuilt through TechContent.genSign from the eight head fields and the
        // shared key, then compared with the sign text, so a changed head field or a different key
        // fails verification.
        TechContent techContent = new TechContent();
        techContent.setAppId(head.elementTextTrim("app_id"));
        techContent.setTranId(head.elementTextTrim("tran_id"));
        techContent.setTranVersion(head.elementTextTrim("tran_version"));
        techContent.setTranSeq(head.elementTextTrim("tran_seq"));
        techContent.setTranDate(head.elementTextTrim("tran_date"));
        techContent.setTranTime(head.elementTextTrim("tran_time"));
        techContent.setNsrsbh(head.elementTextTrim("nsrsbh"));
        techContent.setToken(head.elementTextTrim("token"));
        if (!techContent.genSign(key).equals(head.elementTextTrim("sign"))) {
            return fail(ResManager.loadKDString("税局接口返回数据验签失败", "GxdzsjResponseHelper_3", "taxc-tsate-mservice", new Object[0]));
        }
        // The body is a sibling of head under the root; an absent or empty body still gives
        // success with status 4 and null data.
        String body = root.elementTextTrim("body");
        if (StringUtils.isEmpty(body)) {
            return CustomApiResult.dealResponse(null, rtnMsg, "4", true);
        }
        try {
            // GxSM4Util strips whitespace from the Base64 body before decoding; any exception from
            // decoding or decryption becomes a failure result carrying the exception message.
            return CustomApiResult.dealResponse(GxSM4Util.decryptByEcb(body, key), rtnMsg, "4", true);
        } catch (Exception e) {
            logger.error("国密SM4解密失败" + e.getMessage());
            return fail(ResManager.loadKDString("税局接口返回数据解密失败：", "GxdzsjResponseHelper_4", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        }
    }

    /**
     * 解析申报事项（待办、期初）
     */
    public static List<QcInfo> parsePmFromQc(String xml) {
        // Rows are the outermost elements that have a zsxmDm child; a field such as swjgmc that is
        // missing from a row is read from the row's ancestors.
        List<QcInfo> list = new ArrayList<>(8);
        for (Element row : rows(xml, null, "zsxmDm")) {
            QcInfo info = new QcInfo();
            info.setZsxm(value(row, "zsxm"));
            info.setZsxmDm(value(row, "zsxmDm"));
            info.setZsxmmc(value(row, "zsxmmc"));
            info.setZspmDm(value(row, "zspmDm"));
            info.setZspmmc(value(row, "zspmmc"));
            info.setSkssqq(value(row, "skssqq"));
            info.setSkssqz(value(row, "skssqz"));
            info.setNssbrq(value(row, "nssbrq"));
            info.setSbqx(value(row, "sbqx"));
            info.setSwjgmc(value(row, "swjgmc"));
            list.add(info);
        }
        return list;
    }

    /**
     * 申报事项的申报、缴款状态
     *
     * @return {申报状态（1 已申报，0 未申报）, 缴款状态（0 未缴款）}
     */
    public static int[] parsePayAndDeclareStatusFromTodo(QcInfo info) {
        // Declaration status depends only on nssbrq: a non-blank filing date gives 1, blank or
        // null gives 0. Payment status is the literal 0; nothing in the QcInfo is consulted for
        // it.
        int sbzt = StringUtils.isNotBlank(info.getNssbrq()) ? 1 : 0;
        return new int[]{sbzt, 0};
    }

    /**
     * 解析按流水号查询申报的处理状态
     *
     * @return code、codeName、message
     */
    public static Map<String, String> parseDeclareStatusFromRequest(String xml) {
        // Each value is the first leaf element of that name anywhere in the document; unparsable
        // XML gives an empty map, and an absent element is stored as a null value.
        Map<String, String> map = new HashMap<>(4);
        Element root = parse(xml);
        if (root != null) {
            map.put("code", first(root, "code"));
            map.put("codeName", first(root, "codeName"));
            map.put("message", first(root, "message"));
        }
        return map;
    }

    /**
     * 解析申报信息查询结果（sbxxGridlb 行）
     */
    public static List<DeclareInfo> parseDeclareInfoFromStatusQuery(String xml) {
        List<DeclareInfo> list = new ArrayList<>(4);
        // Rows are matched by the element name sbxxGridlb rather than by a key child; collect
        // stops at a match, so an sbxxGridlb nested inside another one is not returned separately.
        for (Element row : rows(xml, "sbxxGridlb", null)) {
            DeclareInfo info = new DeclareInfo();
            info.setNsrsbh(value(row, "nsrsbh"));
            info.setPzxh(value(row, "pzxh"));
            info.setSkssqq(value(row, "skssqq"));
            info.setSkssqz(value(row, "skssqz"));
            info.setZsxmDm(value(row, "zsxmDm"));
            info.setYzpzzlDm(value(row, "yzpzzlDm"));
            info.setSbuuid(value(row, "sbuuid"));
            info.setSbrq(value(row, "sbrq"));
            info.setYbtse(value(row, "ybtse"));
            list.add(info);
        }
        return list;
    }

    /**
     * 解析缴款结果
     */
    public static PayStatusInfo parsePayStatusFromPay(String xml) {
        PayStatusInfo info = new PayStatusInfo();
        Element root = parse(xml);
        // kkfhDm becomes an empty string when it is missing or the XML cannot be parsed, while
        // kkfhmc stays null in those cases.
        String code = root == null ? null : first(root, "kkfhDm");
        info.setKkfhDm(code == null ? "" : code);
        info.setKkfhmc(root == null ? null : first(root, "kkfhmc"));
        return info;
    }

    /**
     * 解析应缴税费查询结果（应征凭证明细行）
     */
    public static List<YjsfInfo> parsePayInfoFromQuery(String xml) {
        List<YjsfInfo> list = new ArrayList<>(8);
        // A yzpzmxxh child marks a detail row; voucher-level fields such as yzpzxh may sit on a
        // parent element and are then found by value's ancestor fallback.
        for (Element row : rows(xml, null, "yzpzmxxh")) {
            YjsfInfo info = new YjsfInfo();
            info.setYzpzxh(value(row, "yzpzxh"));
            info.setYzpzmxxh(value(row, "yzpzmxxh"));
            info.setZsuuid(value(row, "zsuuid"));
            info.setYbtse(value(row, "ybtse"));
            info.setKkje(value(row, "kkje"));
            info.setZsxmmc(value(row, "zsxmmc"));
            info.setZspmmc(value(row, "zspmmc"));
            info.setYpzh(value(row, "ypzh"));
            info.setJkzt(value(row, "jkzt"));
            info.setStatus(value(row, "status"));
            info.setMessage(value(row, "message"));
            list.add(info);
        }
        return list;
    }

    /**
     * 解析完税证明（转开、查询）
     */
    public static VoucherInfo parseVoucherFromIssure(String xml) {
        VoucherInfo info = new VoucherInfo();
        Element root = parse(xml);
        // Only the first layoutFile leaf is kept; it is null when the XML is blank or malformed or
        // has no such element.
        info.setLayoutFile(root == null ? null : first(root, "layoutFile"));
        return info;
    }

    /**
     * Every failure built here has status 3, no data and success false.
     */
    private static ApiResult fail(String message) {
        return CustomApiResult.dealResponse(null, message, "3", false);
    }

    /**
     * Blank input returns null without logging, while malformed input is logged and also returns
     * null, so callers cannot tell the two apart.
     */
    private static Element parse(String xml) {
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        try {
            SAXReader reader = new SAXReader();
            // With external entities and external DTD loading switched off, a DOCTYPE in the
            // response cannot make the reader fetch outside files or URLs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The text is trimmed first because whitespace before an XML declaration makes the
            // parser reject the document.
            Document document = reader.read(new StringReader(xml.trim()));
            return document.getRootElement();
        } catch (DocumentException | SAXException e) {
            logger.error("gxdzsj 报文解析失败" + e.getMessage());
            return null;
        }
    }

    /**
     * 明细行：名称为 rowName 的元素，或含名为 keyField 的子元素的元素
     */
    private static List<Element> rows(String xml, String rowName, String keyField) {
        List<Element> rows = new ArrayList<>(8);
        Element root = parse(xml);
        if (root != null) {
            collect(root, rowName, keyField, rows);
        }
        return rows;
    }

    private static void collect(Element element, String rowName, String keyField, List<Element> rows) {
        // In name mode an element is a row when its name equals rowName; in key mode, when it has
        // a keyField child. A match stops the descent, so for <a><zsxmDm/><b><zsxmDm/></b></a>
        // only a is returned.
        boolean isRow = rowName != null ? rowName.equals(element.getName()) : element.element(keyField) != null;
        if (isRow) {
            rows.add(element);
            return;
        }
        for (Element child : element.elements()) {
            collect(child, rowName, keyField, rows);
        }
    }

    /**
     * 取行内字段，行内没有时取上级元素的同名子元素
     */
    private static String value(Element row, String field) {
        // Walks from the row up to the root and returns the first same-named child that is a leaf;
        // a same-named child with children of its own is skipped and the search goes one level up.
        // For example, with <list><swjgmc>X</swjgmc><r>...</r></list>, value(r, "swjgmc") returns
        // X.
        for (Element current = row; current != null; current = current.getParent()) {
            Element child = current.element(field);
            if (child != null && child.elements().isEmpty()) {
                return child.getTextTrim();
            }
        }
        return null;
    }

    /**
     * 文档顺序中第一个同名元素的文本
     */
    private static String first(Element element, String name) {
        // Depth-first pre-order search, so the first leaf with this name in document order wins; a
        // same-named element that has children is searched into, not returned.
        if (name.equals(element.getName()) && element.elements().isEmpty()) {
            return element.getTextTrim();
        }
        for (Element child : element.elements()) {
            String text = first(child, name);
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
