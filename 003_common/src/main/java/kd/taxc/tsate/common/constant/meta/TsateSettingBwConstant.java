/*
 * Names the tsate_setting_bw entity, which holds a name, a token path, an end date, an enable flag
 * and content, and lists every one of its field keys in QueryFiled.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 位为排序配置
 */

public class TsateSettingBwConstant {
    /**
     * Entity key that the field constants below belong to.
     */
    public static final String ENTITYNAME = "tsate_setting_bw";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * Audit fields with no comment; they follow billno in QueryFiled in declaration order.
     */
    public final static String BILLSTATUS = "billstatus";

    public final static String CREATOR = "creator";

    public final static String MODIFIER = "modifier";

    public final static String AUDITOR = "auditor";

    public final static String AUDITDATE = "auditdate";

    public final static String MODIFYTIME = "modifytime";

    public final static String CREATETIME = "createtime";

    /**
     * 名称
     */
    public final static String NAME = "name";

    /**
     * 获取token路径
     */
    public final static String PATH = "path";

    /**
     * 存活链接
     */
    public final static String ENDDATE = "enddate";

    /**
     * 启用状态
     */
    public final static String ENABLE = "enable";

    /**
     * 在用表明
     */
    public final static String CONTENT = "content";
    /**
     * Key formed by adding _tag to content; it comes last in QueryFiled.
     */
    public final static String CONTENT_TAG = "content_tag";

    /**
     * Comma-separated with no spaces, in declaration order from id to content_tag, so a new field
     * must be appended here before loads using this list select it.
     */
    public final static String QueryFiled = ID + "," + BILLNO + "," + BILLSTATUS + "," + CREATOR + "," + MODIFIER + "," + AUDITOR + "," +
            AUDITDATE + "," + MODIFYTIME + "," + CREATETIME + "," + NAME + "," + PATH + "," + ENDDATE+ "," + ENABLE+ "," + CONTENT+ ","+CONTENT_TAG;
}
