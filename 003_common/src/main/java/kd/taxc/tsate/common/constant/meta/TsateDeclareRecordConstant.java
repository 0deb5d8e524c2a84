/*
 * Names the tsate_declare_record entity, which stores a record of each automated declaration run,
 * with field keys for the tax period, execution type and status, logs, screenshots, channel, task
 * type and tax type. Two selection lists are built from them at compile time. QueryFiled also
 * takes in the importlogs entry and its seq, logtitle and log sub-fields. QueryFiledS2 has the
 * same fields in the same order without those four. Neither list holds logdetail or declaretype,
 * so loads through them do not select those two.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 自动化申报明细记录表
 */
public class TsateDeclareRecordConstant {

    /**
     * Entity key that all field constants in this class refer to.
     */
    public static final String ENTITYNAME = "tsate_declare_record";

    /**
     * 日志详情
     */
    public final static String LOG_DETAIL = "logdetail";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * This and the audit fields down to createtime come right after billno in both QueryFiled and
     * QueryFiledS2.
     */
    public final static String BILLSTATUS = "billstatus";

    public final static String CREATOR = "creator";

    public final static String MODIFIER = "modifier";

    public final static String AUDITOR = "auditor";

    public final static String AUDITDATE = "auditdate";

    public final static String MODIFYTIME = "modifytime";

    /**
     * Ends the standard header; QueryFiled puts importlogs next, while QueryFiledS2 goes straight
     * on to org.
     */
    public final static String CREATETIME = "createtime";

    /**
     * 导入日志
     */
    public final static String IMPORTLOGS = "importlogs";

    /**
     * 组织
     */
    public final static String ORG = "org";

    /**
     * 所属期起
     */
    public final static String SKSSQQ = "skssqq";

    /**
     * 所属期止
     */
    public final static String SKSSQZ = "skssqz";

    /**
     * 执行方式
     */
    public final static String EXECUTETYPE = "executetype";

    /**
     * 执行状态
     */
    public final static String EXECUTESTATUS = "executestatus";

    /**
     * 处理日志
     */
    public final static String DEALLOG = "deallog";

    /**
     * 业务类型
     */
    public final static String TYPE = "type";

    /**
     * 明细日志
     */
    public final static String DETAILLOG = "detaillog";
    /**
     * 明细日志tag标签
     */
    public final static String DETAILLOG_TAG = "detaillog_tag";

    /**
     * 征收方式
     */
    public final static String CHANNEL = "channel";

    /**
     * 申报表id
     */
    public final static String SBBID = "sbbid";

    /**
     * 申报期间
     */
    public final static String SBQJ = "sbqj";

    /**
     * 申报截图
     */
    public final static String PICLOG = "piclog";

    /**
     * 申报渠道
     */
    public final static String DECLARECHANNEL = "declarechannel";

    /**
     * 任务类型
     */
    public final static String TASKTYPE = "tasktype";

    /**
     * 税种
     */
    public final static String TAXTYPE = "taxtype";

    /**
     * 申报类型
     */
    public final static String DECLARETYPE = "declaretype";


    /**
     * Dotted paths into the importlogs entry; QueryFiled appends all three after taxtype, and
     * QueryFiledS2 has none of them.
     */
    public final static String IMPORTLOGS_SEQ = "importlogs.seq";
    public final static String IMPORTLOGS_LOGTITLE = "importlogs.logtitle";
    public final static String IMPORTLOGS_LOG = "importlogs.log";
    /**
     * 以下为查询日志时使用字段
     */
    public final static String QueryFiled = ID + "," + BILLNO + "," + BILLSTATUS + "," + CREATOR + "," + MODIFIER + "," + AUDITOR + "," +
            AUDITDATE + "," + MODIFYTIME + "," + CREATETIME + "," + IMPORTLOGS + "," +
            ORG + "," + SKSSQQ + "," + SKSSQZ + "," + EXECUTETYPE + "," + EXECUTESTATUS + "," + DEALLOG + "," + TYPE + "," +DETAILLOG+","+DETAILLOG_TAG+ "," + CHANNEL + "," +
            SBBID + "," + SBQJ + "," + PICLOG + "," + DECLARECHANNEL+ ","+TASKTYPE + "," + TAXTYPE+","+IMPORTLOGS_SEQ+","+IMPORTLOGS_LOGTITLE+","+IMPORTLOGS_LOG;

    /**
     * 以下为查询日志时使用字段-s2
     */
    public final static String QueryFiledS2 = ID + "," + BILLNO + "," + BILLSTATUS + "," + CREATOR + "," + MODIFIER + "," + AUDITOR + "," +
            AUDITDATE + "," + MODIFYTIME + "," + CREATETIME + "," +
            ORG + "," + SKSSQQ + "," + SKSSQZ + "," + EXECUTETYPE + "," + EXECUTESTATUS + "," + DEALLOG + "," + TYPE + "," +DETAILLOG+","+DETAILLOG_TAG+ "," + CHANNEL + "," +
            SBBID + "," + SBQJ + "," + PICLOG + "," + DECLARECHANNEL+ ","+TASKTYPE + "," + TAXTYPE;
}
