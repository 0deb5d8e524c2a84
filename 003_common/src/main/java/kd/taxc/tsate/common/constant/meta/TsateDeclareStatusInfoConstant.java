/*
 * Names the tsate_declare_status_info entity, which keeps request details for declaration and
 * payment: request id, type, tax period, org, push status, report id and recordid, plus a request
 * entry list. QueryFiled joins the header fields with entryentity and its seq, modifierfield and
 * modifydatefield paths into one comma-separated list. The channel key is declared but not placed
 * in QueryFiled.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 申报缴款状态表
 */
public class TsateDeclareStatusInfoConstant {

    /**
     * Entity key that the field constants below belong to.
     */
    public static final String ENTITYNAME = "tsate_declare_status_info";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * The unlabeled audit fields from billstatus to createtime follow billno in QueryFiled in this
     * order.
     */
    public final static String BILLSTATUS = "billstatus";

    public final static String CREATOR = "creator";

    public final static String MODIFIER = "modifier";

    public final static String AUDITOR = "auditor";

    public final static String AUDITDATE = "auditdate";

    public final static String MODIFYTIME = "modifytime";

    public final static String CREATETIME = "createtime";


    /**
     * 请求条目
     */
    public final static String ENTRYENTITY = "entryentity";
    /**
     * 业务类型
     */
    public final static String TYPE = "type";

    /**
     * 所属期起
     */
    public final static String SKSSQQ = "skssqq";

    /**
     * 所属期止
     */
    public final static String SKSSQZ = "skssqz";


    /**
     * 请求id
     */
    public final static String REQUESTID = "requestid";


    /**
     * 组织
     */
    public final static String ORG = "org";

    /**
     * 明细信息
     */
    public final static String DETAILINFO = "detailinfo";
    /**
     * Key formed by adding _tag to detailinfo; QueryFiled lists it right after detailinfo.
     */
    public final static String DETAILINFO_TAG = "detailinfo_tag";
    /**
     * 推送状态
     */
    public final static String EXECUTESTATUS = "executestatus";

    /**
     * 申报表ID
     */
    public final static String SBBID = "sbbid";

    /**
     * 请求类型
     */
    public final static String REQUESTTYPE = "requesttype";

    /**
     * 外键id
     */
    public final static String RECORDID = "recordid";


    /**
     * 征收方式
     */
    public final static String CHANNEL = "channel";

    /**
     * Dotted path to the row sequence of entryentity; QueryFiled ends with it and the two modifier
     * paths below.
     */
    public final static String ENTRYENTITY_SEQ = "entryentity.seq";
    /**
     * 修改人
     */
    public final static String ENTRYENTITY_MODIFIERFIELD = "entryentity.modifierfield";

    /**
     * 修改时间
     */
    public final static String ENTRYENTITY_MODIFYDATEFIELD = "entryentity.modifydatefield";
    /**
     * 以下为查询日志时使用字段
     */
    public final static String QueryFiled = ID + "," + BILLNO + "," + BILLSTATUS + "," + CREATOR + "," + MODIFIER + "," + AUDITOR + "," +
            AUDITDATE + "," + MODIFYTIME + "," + CREATETIME + "," + ENTRYENTITY + "," + TYPE + "," + SKSSQQ + "," + SKSSQZ + "," + REQUESTID + "," + ORG + "," + DETAILINFO
            + "," + DETAILINFO_TAG + "," + EXECUTESTATUS+ "," + SBBID + "," + REQUESTTYPE + "," + RECORDID + ","+ENTRYENTITY_SEQ+","+ENTRYENTITY_MODIFIERFIELD+","+ENTRYENTITY_MODIFYDATEFIELD;

}
