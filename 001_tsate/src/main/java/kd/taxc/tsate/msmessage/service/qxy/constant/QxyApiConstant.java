/*
 * Holds the request paths and field-name strings used when talking to the platform service,
 * grouped as paths, request and response field names, attachment URL keys and two string lists.
 * Most paths are built by prefixing API_VESION to a relative path when the class initialises, so
 * changing that constant moves all of them at once. The two organisation sync paths spell out
 * "/v2" literally and would not follow such a change. Callers share these constants when building
 * request bodies and reading the code, success, message, data and businessStatus entries of
 * responses.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 全行业接口常量类
 */
public class QxyApiConstant {


    //接口版本号
    public static final String API_VESION = "/v2";

    //服务接口地址
    /**
     * 集团主体信息同步接口
     */
    public static final String CREATE_COMPANYINFO_SB = "/v2/public/org/createInfo";
    /**
     * 集团及成员单位完善资料接口
     */
    public static final String UPDATE_COMPANY_INFO_SB = "/v2/public/org/updateInfo";
    /**
     * 单位纳税信息读取工单状态
     */
    public static final String QUERY_TASKINFO = API_VESION + "/tax/qys/queryTaskTaxInfo";
    /**
     * 网报申报数据导入接口
     */
    public static final String WRITE_TAX_DATA = API_VESION + "/tax/qys/writeTaxData";
    /**
     * 财务数据导入接口
     */
    public static final String WRITE_FI_DATA = API_VESION + "/tax/qys/writeFiData";
    /**
     * 申报数据写入接口
     */
    public static final String LOAD_DECLARE_TASK = API_VESION + "/tax/qys/loadDeclareTask";
    /**
     * 申报数据撤销接口
     */
    public static final String LOAD_CANCEL_DECLARE_TASK = API_VESION + "/tax/qys/loadCancelDeclareTask";
    /**
     * 申报缴款数据写入接口
     */
    public static final String LOAD_PAYMENT_TASK = API_VESION + "/tax/qys/loadPaymentTask";
    /**
     * 完税证明读取工单接口
     */
    public static final String LOAD_WSZM_TASK = API_VESION + "/tax/qys/loadWszmTask";
    /**
     * PDF读取工单接口
     */
    public static final String LOAD_PDF_TASK = API_VESION + "/tax/qys/loadPdfTask";
    /**
     * 完税证明PDF读取工单接口
     */
    public static final String LOAD_WQ_PDF_TASK = API_VESION + "/tax/qys/loadWqPdfTask";
    /**
     * 读取工单组信息
     */
    public static final String QUERY_TASK_IDS_INFO = API_VESION + "/tax/qys/queryTaskIdsInfo";
    /**
     * 优惠备案读取工单接口
     */
    public static final String QUERY_TAX_INCENTIVES = API_VESION + "/tax/qys/queryTaxIncentives";
    /**
     * 取消任务接口
     */
    public static final String TASK_CANCEL = API_VESION + "/tax/qxy/taskCancel";
    /**
     * 申报信息读取工单接口
     */
    public static final String LOAD_DECLAREINFO_TASK = API_VESION + "/tax/qys/loadDeclareInfoTask";
    /**
     * 纳税信息查询工单接口
     */
    public static final String QUERY_TASK_TAXINFO = API_VESION + "/tax/qys/queryTaskTaxInfo";
    /**
     * 单位纳税信息采集
     */
    public static final String LOAD_TAX_INFO = API_VESION + "/public/org/loadOrgTaxInfo";
    /**
     * 税局信息读取情况查询
     */
    public static final String HAS_READ_SJ_INFO = API_VESION + "/public/org/hasReadSJInfo";
    /**
     * 纳税人基本信息查询
     */
    public static final String QUERY_ORG_INFO = API_VESION + "/public/org/queryOrgInfo";


    //API 固定字段
    public static final String API_FIELD_AGG_ORGID = "aggOrgId";
    /**
     * Keys used in request and response maps; each constant holds the exact key spelling, so a
     * renamed value silently stops matching the platform's fields.
     */
    public static final String API_FIELD_AGG_ORGNMAE = "aggOrgName";
    public static final String YZPZZL_DM = "yzpzzlDm";
    public static final String TASK_ID = "taskId";
    public static final String ZSPM_DM = "zspmDm";
    public static final String SSQ_Q = "ssqQ";
    public static final String SSQ_Z = "ssqZ";
    public static final String ZLBSXL_DM = "zlbsxlDm";
    public static final String TEMPLATE_CODE = "templateCode";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String NSRSHH = "nsrsbh";
    public static final String ZGSWJGMC = "zgswjgmc";
    public static final String IS_FPRZ = "isFprz";
    public static final String ENCRYPTION_TYPE = "encryptionType";
    public static final String REQ_ID = "reqId";
    /**
     * Response envelope keys; businessStatus values are the codes resolved by
     * QxyBusinessStatusEnum.valueOfCode.
     */
    public static final String CODE = "code";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String DATA = "data";
    public static final String BUSSINESS_STATYS = "businessStatus";

    /**
     * Same strings as the urlApiKey values in QxyDeclareFileUrlEnum, so the two must be changed
     * together.
     */
    public static final String WSPZ_URL_KEY = "wszmOssUrl";
    public static final String SBBFILE_URL_KEY = "screenshot";

    //加密字段
    public static final List<String> NEED_ENCRYPT_FIELDS = Arrays.asList(new String[]{"gdsdlzh", "gdsdlmm", "zrrsfzh", "gryhm", "gryhmm", "sjhm", "bssjhm"});

    /**
     * Holds the same two codes as the qxyCode of QxyPzlDmEnum.CB_YB and CB_NB; Arrays.asList gives
     * a fixed-size list, so add or remove on it throws UnsupportedOperationException.
     */
    public static final List<String> CB_TYPES = Arrays.asList(new String[]{"CWBBSB", "CWBBNDSB"});
}
