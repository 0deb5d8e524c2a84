/*
 * Names the tsate_declare_channel entity and its field keys, including the taxorgancopy and
 * taxtypecopy collections, and joins the main ones into QueryFiled, a comma-separated list with no
 * spaces that ends taxorgan,declarechannel. QueryFiled lists taxorgancopy, taxtypecopy and
 * declarechannel only by their bare names.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 申报渠道管理表
 */
public class TsateDeclareChannelConstant {

    /**
     * Entity key that the field constants below belong to.
     */
    public static final String ENTITYNAME = "tsate_declare_channel";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * The audit fields from billstatus to createtime come right after billno in QueryFiled, in
     * declaration order.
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
     * 启用
     */
    public final static String ENABLE = "enable";

    /**
     * 税务机关集合
     */
    public final static String TAXORGANCOPY = "taxorgancopy";

    /**
     * Dotted paths into taxorgancopy; QueryFiled does not include them.
     */
    public final static String TAXORGANCOPY_ID = "taxorgancopy.id";

    public final static String TAXORGANCOPY_NUMBER = "taxorgancopy.number";

    /**
     * 税种集合
     */
    public final static String TAXTYPECOPY = "taxtypecopy";

    /**
     * Dotted paths into taxtypecopy, likewise absent from QueryFiled.
     */
    public final static String TAXTYPECOPY_ID = "taxtypecopy.id";

    public final static String TAXTYPECOPY_NUMBER = "taxtypecopy.number";


    /**
     * 组织
     */
    public final static String TAXORGAN = "taxorgan";

    /**
     * 申报渠道
     */
    public final static String DECLARECHANNEL = "declarechannel";

    /**
     * Dotted paths into declarechannel; QueryFiled carries only the bare declarechannel key.
     */
    public final static String DECLARECHANNEL_ID = "declarechannel.id";

    public final static String DECLARECHANNEL_NUMBER = "declarechannel.number";
    /**
     * 查询字段
     */
    public final static String QueryFiled = ID + "," + BILLNO + "," + BILLSTATUS + "," + CREATOR + "," + MODIFIER + "," + AUDITOR + "," +
            AUDITDATE + "," + MODIFYTIME + "," + CREATETIME + "," + CHANNEL + ","+ENABLE+","+TAXORGANCOPY+","+TAXTYPECOPY+","+TAXORGAN+","+ DECLARECHANNEL;
}
