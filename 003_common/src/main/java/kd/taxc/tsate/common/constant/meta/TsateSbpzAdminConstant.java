/*
 * Names the tsate_sbpz_admin entity, which archives declaration documents by org, period, tax
 * type, data source and archive flag, along with an entry list. QueryFiled lists every key
 * declared here. Its first nine names are string literals rather than ID through CREATETIME; they
 * match those constants' values, but changing one of those constants does not change QueryFiled.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 申报凭证档案库
 */
public class TsateSbpzAdminConstant {

    /**
     * Entity key that every field constant here refers to.
     */
    public static final String ENTITYNAME = "tsate_sbpz_admin";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * Audit fields with no comment; QueryFiled spells them out as literals instead of using these
     * constants.
     */
    public final static String BILLSTATUS = "billstatus";

    public final static String CREATOR = "creator";

    public final static String MODIFIER = "modifier";

    public final static String AUDITOR = "auditor";

    public final static String AUDITDATE = "auditdate";

    public final static String MODIFYTIME = "modifytime";

    public final static String CREATETIME = "createtime";

    /**
     * Entry list whose dotted paths, such as entryentity.seq, close QueryFiled.
     */
    public final static String ENTRYENTITY = "entryentity";

    public final static String NAME = "name";

    public final static String ORG = "org";

    public final static String SBQJ = "sbqj";

    public final static String DATASOURCE = "datasource";

    /**
     * Separate key from CREATOR, creater against creator; QueryFiled holds both.
     */
    public final static String CREATER = "creater";

    public final static String BASEDATASOURCE = "basedatasource";

    /**
     * 申报类型
     */
    public final static String DECLARETYPE = "declaretype";

    /**
     * 是否归档
     */
    public final static String ISARCHIVE = "isarchive";

    /**
     * 所属期起
     */
    public final static String SKSSQQ = "skssqq";

    /**
     * 所属期止
     */
    public final static String SKSSQZ = "skssqz";

    /**
     * 税种
     */
    public final static String TAXTYPE = "taxtype";


    /**
     * Dotted path to the row sequence of entryentity; QueryFiled includes it together with the two
     * modifier paths below.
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
     * 查询字段
     */
    public final static String QueryFiled = "id" + "," + "billno" + "," + "billstatus" + "," + "creator" + "," + "modifier" + "," + "auditor" + "," +
            "auditdate" + "," + "modifytime" + "," + "createtime" + "," + ENTRYENTITY + "," +
            NAME + "," + ORG + "," + SBQJ + "," + DATASOURCE + "," + CREATER + "," + BASEDATASOURCE + "," + DECLARETYPE +
            "," + ISARCHIVE + "," + SKSSQQ + "," + SKSSQZ + "," + TAXTYPE + "," + ENTRYENTITY_SEQ+","+ENTRYENTITY_MODIFIERFIELD+","+ENTRYENTITY_MODIFYDATEFIELD;

}
