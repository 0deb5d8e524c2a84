/*
 * Holds the constants that the automated tax messaging code shares: report codes for each kind of
 * return, business and message type tags, request field keys, status codes and the relative paths
 * of the automation service. Every field is a static final compile-time constant except TAX_TYPE,
 * so other classes get these values inlined when they compile and must be recompiled after a value
 * changes. A static block fills TAX_TYPE once, at class load, with pairs of report code and tax
 * type code, and getTaxTypeMap hands that map out. Some values repeat across groups, for example
 * QUERY and MSG_TYPE_QUERY are both query, so pick a constant by its meaning, not by its value.
 */
package kd.taxc.tsate.common.constant.kd;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 消息推送常量
 */
public class KdMessageSendConstant {
    /**
     * 增值税一般纳税人：增值税一般纳税人（一般企业适用）报表代码
     */
    public final static String ZZSYBNSR_YBHZ = "zzsybnsr_ybhz";
    /**
     * 增值税一般纳税人：增值税一般纳税人（一般企业适用）报表代码
     */
    public final static String ZZSYBNSR = "zzsybnsr";
    /**
     * 增值税小规模纳税人：增值税小规模纳税人报表代码
     */
    public final static String ZZSXGMNSR = "zzsxgmnsr";
    /**
     * 企业所得税季报
     */
    public final static String QYSDSJB = "qysdsjb";

    /**
     * 企业所得税年报
     */
    public final static String QYSDSNB = "qysdsnb";

    /**
     * 企业所得税年报（大港）
     */
    public final static String QYSDSNB_DG = "qysdsnb_dg";

    /**
     * 现金流量表（通用报表）
     */
    public final static String XJLLB = "xjllb";
    /**
     * 资产负债表（通用报表）
     */
    public final static String ZCFZB = "zcfzb";
    /**
     * 利润表（通用报表）
     */
    public final static String LRB = "lrb";

    /**
     * 附加税费报表
     */
    public final static String FJSF = "fjsf";
    /**
     * 印花税
     */
    public final static String YHS = "yhs";
    /**
     * Separate report code from YHS, yet the static block maps YHSYB and YHS to the same tax type
     * code, so a lookup of either one gives that value.
     */
    public final static String YHSYB = "yhsyb";
    /**
     * Maps in the static block to a code different from the one that YHSYB and YHS share.
     */
    public final static String YHSCB = "yhscb";
    /**
     * 青岛代增值税预缴税款表
     */
    public final static String FR0001 = "FR0001";
    /**
     * 青岛代附加税费预缴税款表
     */
    public final static String FR0002 = "FR0002";
    /**
     * 青岛代企业所得税月（季）度预缴税款表
     */
    public final static String FR0003 = "FR0003";
    /**
     * 青岛代扣缴个人所得税报告表
     */
    public final static String FR0004 = "FR0004";

    /**
     * 青岛代印花税转让契据
     */
    public final static String FR0011 = "FR0011";

    /**
     * 消费税
     */
    public final static String XFS = "xfs";

    /**
     * 消费税减、免、抵、退税额申报表
     */
    public final static String XFSJYPF = "xfsjypf";
    /**
     * 文化事业建设费
     */
    public final static String WHSYJSF = "whsyjsf";
    /**
     * 房产税、城镇土地使用税
     */
    public final static String FCSCZTDSYS = "fcscztdsys";

    /**
     * 土地增值税-普通
     */
    public final static String TVPT = "tvpt";
    /**
     * 其他项目附加税
     */
    public final static String QTSF_TY = "qtsf_tysbb";

    /**
     * 分税种其他项目附加税
     */
    public final static String QTSF_FSSTYSBB = "qtsf_fsstysbb";

    /**
     * 车船含综保区
     */
    public final static String CCXWS = "ccxws";
    /**
     * 房产税、城镇土地使用税ys
     */
    public final static String FCJTDSYS = "fcjtdsys";
    /**
     * Report code with no entry in TAX_TYPE, so getTaxTypeMap().get(NSRJBXX) returns null.
     */
    public final static String NSRJBXX = "nsrjbxx";
    /**
     * 税务报送业务类型 - 提交
     */
    public final static String SUMBIT = "submit";

    /**
     * 税务报送业务类型 - 查询
     */
    public final static String QUERY = "query";

    /**
     * 税务报送业务类型 - 下载
     */
    public final static String DOWNLOAD = "download";
    /**
     * 税务报送业务类型 - 缴款
     */
    public final static String PAY = "fastpay";

    /**
     * 来源
     */
    public final static String SOURCE = "directdeclare";

    /**
     * Exact, case-sensitive key string; the constant name does not spell it out, so refer to it
     * through the constant.
     */
    public final static String MESSAGE_KEY = "glpzhm";


    /**
     * 是
     */
    public final static String YES = "Y";
    /**
     * 否
     */
    public final static String NO = "N";


    /**
     * Boxed Integer holding 10; compare it through intValue or equals rather than with == against
     * another Integer.
     */
    public final static Integer RETRY_TIMES = 10;


    /**
     * Same value as QUERY, so an exact string check cannot tell a query message type from the
     * query business type.
     */
    public final static String MSG_TYPE_QUERY = "query";

    /**
     * Holds declare, not SOURCE's directdeclare, so the two never match each other.
     */
    public final static String MSG_TYPE_DECLARE = "declare";

    /**
     * Holds pay while PAY holds fastpay; neither matches the other in an exact string check.
     */
    public final static String MSG_TYPE_PAY = "pay";
    /**
     * Same value as DOWNLOAD.
     */
    public final static String MSG_TYPE_PRE_DATA_DOWNLOAD = "download";

    /**
     * 请提供申报所需税费信息
     */
    public static final String VALIDATE_MESSAGE_CODE = "2932";

    /**
     * Starts with a slash and carries no scheme or host, so a caller has to join it to a base
     * address.
     */
    public static final String QUERY_RESULT_URL = "/queryresult";


    /**
     * Must stay above the static block, because the block names TAX_TYPE by its simple name and
     * Java rejects that before the declaration; protected, so this package and subclasses can
     * reach the map without going through getTaxTypeMap.
     */
    protected final static Map<String, String> TAX_TYPE = new HashMap<>();

    /**
     * 登记序号
     */
    public final static String DJXH = "djxh";
    /**
     * 征管所关代码
     */
    public final static String ZGSWJGDM = "zgswjDm";

    /**
     * 完税凭证序号
     */
    public final static String YZPZXH = "yzpzxh";

    /**
     * 电子税票号码
     */
    public final static String DZSPHM = "dzsphm";
    /**
     * 纳税人识别号
     */
    public final static String NSRSBH = "nsrsbh";

    /**
     * operationType字段
     */
    public final static String OPERATION_TYPE_KEY = "operationType";
    /**
     * 代理申报标识
     */
    public final static String ZDSYBS_YD = "zdsybs_yd";

    //自动化中台接口链接常量
    public final static String ZWY_INTERFACE_CODE_TOKEN = "/taxopenservice/auth/token/get";
    /**
     * Like every ZWY path here, it begins with /taxopenservice and has no host; most sit under
     * /auto-tax/tax-info, while the verify and screenshot-get paths sit under
     * /auto-tax/tax-company.
     */
    public final static String ZWY_INTERFACE_CODE_WITH_DATA = "/taxopenservice/auto-tax/tax-info/save/with-data";
    public final static String ZWY_INTERFACE_CODE_SAVE_QYXX = "/taxopenservice/auto-tax/company/save"; // 保存企业信息
    public final static String ZWY_INTERFACE_CODE_DECLARE = "/taxopenservice/auto-tax/tax-info/submit";
    public final static String ZWY_INTERFACE_CODE_PAY = "/taxopenservice/auto-tax/tax-info/debit";
    /**
     * Equals ZWY_INTERFACE_CODE_GET plus /state, so a prefix match on the GET path would also
     * catch this one.
     */
    public final static String ZWY_INTERFACE_CODE_QUERY = "/taxopenservice/auto-tax/tax-info/get/state";
    public final static String ZWY_INTERFACE_CODE_VERIFY = "/taxopenservice/auto-tax/tax-company/verify";
    /**
     * Spelled with an underscore in obtain_qc, while the history path uses a hyphen in
     * obtain-history; keep each exactly as written.
     */
    public final static String ZWY_INTERFACE_CODE_OBTAIN_QC = "/taxopenservice/auto-tax/tax-info/obtain_qc";
    public final static String ZWY_INTERFACE_CODE_DOWNLOAD_QC = "/taxopenservice/auto-tax/tax-info/get/qc-taxdata";
    public final static String ZWY_INTERFACE_CODE_OBTAIN_HISTORY = "/taxopenservice/auto-tax/tax-info/obtain-history";
    public final static String ZWY_INTERFACE_CODE_DOWNLOAD_HISTORY = "/taxopenservice/auto-tax/tax-info/get/taxdata";
    public final static String ZWY_INTERFACE_CODE_DOWNLOAD_PDF = "/taxopenservice/auto-tax/tax-info/get/data/pdf";
    public final static String ZWY_INTERFACE_CODE_SEARCH_RESULT = "/taxopenservice/auto-tax/tax-info/get/search/result";
    /**
     * Prefix of several other paths, such as the query, search result, PDF and tax prove paths, so
     * compare paths whole.
     */
    public final static String ZWY_INTERFACE_CODE_GET = "/taxopenservice/auto-tax/tax-info/get";
    /**
     * Lives under tax-company, unlike ZWY_INTERFACE_CODE_SCREENSHOT under tax-info, although both
     * deal with screenshots.
     */
    public final static String ZWY_SCREENSHOT_GET = "/taxopenservice/auto-tax/tax-company/screenshot/get";
    public final static String ZWY_INTERFACE_CODE_SCREENSHOT = "/taxopenservice/auto-tax/tax-info/screenshot";
    public final static String ZWY_INTERFACE_CODE_TAXPROVE = "/taxopenservice/auto-tax/tax-info/get/tax/prove";

    public final static String ZWY_INTERFACE_CODE_SBSXXZ = "/taxopenservice/auto-tax/tax-info/get/home/information";

    public final static String ZWY_INTERFACE_CODE_APPROVED_INFOS = "/taxopenservice/auto-tax/tax-info/get/approvedInfos";

    /**
     * Differs from ZWY_INTERFACE_CODE_APPROVED_INFOS only by the missing /get segment.
     */
    public final static String ZWY_INTERFACE_CODE_APPROVED_INFOS_TASK = "/taxopenservice/auto-tax/tax-info/approvedInfos";

    /**
     * Status codes are numeric strings compared with equals; EXCEPTION_STATUS is 001, which does
     * not equal INIT_STATUS 1 even though both parse to the number 1.
     */
    public final static String INIT_STATUS = "1";
    public final static String WAIT_STATUS = "2";
    public final static String FAIL_STATUS = "3";
    public final static String SUCCESS_STATUS = "4";
    /**
     * 001-推送状态为失败时，任务中心接收其他回调，给出该状态
     */
    public final static String EXCEPTION_STATUS = "001";
    /**
     * 临电提示
     */
    public final static String LDTS_STATUS = "5";
    public final static String IMPORTING_STATUS = "6";
    /**
     * Two-digit code 91, apart from the single-digit run from 1 to 6 above.
     */
    public final static String SZYH_NOPAY_STATUS = "91";
    /**
     * Same value 5 as LDTS_STATUS, so an equals check against one also matches the other.
     */
    public final static String DLSF_BSY = "5";
    public final static String SBB_PDF = "7";
    /**
     * Same value 6 as IMPORTING_STATUS; SBB_PDF and PROVE_PDF differ from each other, 7 against 6.
     */
    public final static String PROVE_PDF = "6";


    static {
        // Both general taxpayer report codes map to the same tax type code, so values repeat and
        // the map cannot be turned around to find a single report code.
        TAX_TYPE.put(ZZSYBNSR, "1010102");
        TAX_TYPE.put(ZZSYBNSR_YBHZ, "1010102");
        TAX_TYPE.put(FJSF, "10109");
        TAX_TYPE.put(QYSDSJB, "1010401");
        TAX_TYPE.put(ZZSXGMNSR, "1010101");
        // The FR keys are uppercase and HashMap lookups are case-sensitive, so fr0001 would find
        // nothing.
        TAX_TYPE.put(FR0001, "298010201");
        TAX_TYPE.put(FR0002, "298010202");
        TAX_TYPE.put(FR0003, "2980101");
        TAX_TYPE.put(FR0004, "2980106");
        TAX_TYPE.put(FR0011,"298011102");
        TAX_TYPE.put(YHSYB, "10111");
        TAX_TYPE.put(YHSCB, "20111");
        // FCJTDSYS and FCSCZTDSYS both map to the same code, as YHSYB and YHS do.
        TAX_TYPE.put(FCJTDSYS, "10110");
        TAX_TYPE.put(QYSDSNB, "2010401");
        TAX_TYPE.put(XFS, "1010201");
        TAX_TYPE.put(XFSJYPF, "1010202");
        TAX_TYPE.put(WHSYJSF, "30217");
        TAX_TYPE.put(YHS, "10111");
        TAX_TYPE.put(FCSCZTDSYS, "10110");
        TAX_TYPE.put(TVPT, "10116");
        // The only key taken from the field-key group rather than from the report codes, yet it is
        // read through the same map.
        TAX_TYPE.put(ZDSYBS_YD, "900615569");
    }


    /**
     * Returns the map object itself, not a copy, so each caller sees the entries the static block
     * put in; a code with no entry, such as XJLLB or QYSDSNB_DG, gives null from get.
     */
    public static Map<String, String> getTaxTypeMap() {
        return TAX_TYPE;
    }
}
