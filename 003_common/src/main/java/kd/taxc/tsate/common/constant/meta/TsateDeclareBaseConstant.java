/*
 * Names the tsate_declare_base entity and its field keys, then joins them into QueryFiled, a
 * comma-separated selection list with no spaces, built at compile time from the constants. The
 * list starts id,billno,billstatus and ends xzqh,declarechannel. It holds the bare sblx field but
 * none of the dotted sblx paths. A new field appears in loads done with QueryFiled only once it is
 * added to that concatenation.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 申报统一渠道表
 */
public class TsateDeclareBaseConstant {

    /**
     * Entity key that every field constant in this class refers to.
     */
    public static final String ENTITYNAME = "tsate_declare_base";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * This and the six audit fields down to createtime have no comment; they follow billno in
     * QueryFiled in this same order.
     */
    public final static String BILLSTATUS = "billstatus";

    public final static String CREATOR = "creator";

    public final static String MODIFIER = "modifier";

    public final static String AUDITOR = "auditor";

    public final static String AUDITDATE = "auditdate";

    public final static String MODIFYTIME = "modifytime";

    public final static String CREATETIME = "createtime";

    /**
     * 征收方式
     */
    public final static String CHANNEL = "channel";

    /**
     * 组织
     */
    public final static String TAXORGAN = "taxorgan";

    /**
     * 税种
     */
    public final static String SBLX = "sblx";

    /**
     * Dotted paths below the sblx field; QueryFiled leaves all three out, so a caller that needs
     * them adds them to its own selection.
     */
    public final static String SBLX_ID = "sblx.id";

    public final static String SBLX_NUMBER = "sblx.number";

    public final static String SBLX_NAME = "sblx.name";

    /**
     * 启用
     */
    public final static String ENABLE = "enable";

    /**
     * 是否是其他
     */
    public final static String ISSPECIAL = "isspecial";

    /**
     * 登录方式
     */
    public final static String LOGINTYPE = "logintype";

    /**
     * 是否内置
     */
    public final static String ISSYSTEM = "issystem";

    /**
     * 行政区划
     */
    public final static String XZQH = "xzqh";

    /**
     * 申报渠道
     */
    public final static String DECLARECHANNEL = "declarechannel";
	/**
	 * 查询字段
	 */
    public final static String QueryFiled = ID+","+BILLNO+","+BILLSTATUS+","+ CREATOR+","+MODIFIER+","+AUDITOR+","+AUDITDATE+","+MODIFYTIME+","+CREATETIME+","+CHANNEL+","+TAXORGAN
            +","+ SBLX+","+ENABLE+","+ISSPECIAL+","+LOGINTYPE+","+ISSYSTEM+","+XZQH+","+DECLARECHANNEL;
}
