/*
 * Names the tsate_declare_config entity and its field keys: taxpayer identity, login settings, tax
 * officer and legal person details, validation status and proxy settings. QueryFiled joins every
 * field key declared here, in declaration order, into one comma-separated list with no spaces,
 * from id through taxmansfz. A field added to this class is left out of loads done with QueryFiled
 * until it is appended to that concatenation as well. ORG and TAXORGAN share the same description
 * but are separate keys, org and taxorgan.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 申报辅助配置
 */
public class TsateDeclareConfigConstant {

    /**
     * 实体名字
     */
    public final static String ENTITYNAME = "tsate_declare_config";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * 单据编号
     */
    public final static String BILLNO = "billno";

    /**
     * With the fields down to createtime, these follow billno in QueryFiled in the same order as
     * declared.
     */
    public final static String BILLSTATUS = "billstatus";

    public final static String CREATOR = "creator";

    public final static String MODIFIER = "modifier";

    public final static String AUDITOR = "auditor";

    public final static String AUDITDATE = "auditdate";

    public final static String MODIFYTIME = "modifytime";

    /**
     * Last of the standard header fields; the entity's own fields begin with org, which comes next
     * in QueryFiled.
     */
    public final static String CREATETIME = "createtime";
    /**
     * 组织
     */
    public final static String ORG = "org";

    /**
     * 纳税人名称
     */
    public final static String NSRMC = "nsrmc";

    /**
     * 纳税人识别号
     */
    public final static String NSRSBH = "nsrsbh";

    /**
     * 税号授权码
     */
    public final static String AUTHORIZATIONCODE = "authorizationcode";

    /**
     * 税种
     */
    public final static String SBLX = "sblx";

    /**
     * 启用
     */
    public final static String ENABLE = "enable";

    /**
     * 申报表类型
     */
    public final static String SBBLX = "sbblx";

    /**
     * 验证时间
     */
    public final static String VALIDATETIME = "validatetime";

    /**
     * 组织
     */
    public final static String TAXORGAN = "taxorgan";

    /**
     * 登录方式
     */
    public final static String LOGINTYPE = "logintype";

    /**
     * 办税员用户名
     */
    public final static String TAXUSERNAME = "taxusername";

    /**
     * 验证状态
     */
    public final static String VALIDATESTATUS = "validatestatus";

    /**
     * 局点号码
     */
    public final static String JGHM = "jghm";
    /**
     * 节点
     */
    public final static String JGPORT = "jgport";
    /**
     * 办税员密码
     */
    public final static String TAXMIMA = "taxpassword";

    /**
     * 法人名称
     */
    public final static String TAXMANNAME = "taxmanname";

    /**
     * 法人证件类型 + 证件号码
     */
    public final static String TAXMANMIMA = "taxmanpassword";

    /**
     * 手机号
     */
    public final static String TELEPHONE = "telephone";

    /**
     * 法人密码
     */
    public final static String CAMIMA = "capassword";

    /**
     * 代理申报
     */
    public final static String DLSF = "dlsf";

    /**
     * 委托代理人证件
     */
    public final static String TAXMANSFZ = "taxmansfz";

    /**
     * 查询字段
     */
    public final static String QueryFiled = ID + "," + BILLNO + "," + BILLSTATUS + "," + CREATOR + "," + MODIFIER + "," + AUDITOR + "," +
            AUDITDATE + "," + MODIFYTIME + "," + CREATETIME + "," +
            ORG + "," + NSRMC + "," + NSRSBH + "," + AUTHORIZATIONCODE + "," + SBLX + "," + ENABLE + "," + SBBLX + "," + VALIDATETIME + "," + TAXORGAN + "," +
            LOGINTYPE + "," + TAXUSERNAME + "," + VALIDATESTATUS + "," + JGHM + "," + JGPORT + "," + TAXMIMA + "," +
            TAXMANNAME + "," + TAXMANMIMA + "," + TELEPHONE + "," + CAMIMA + "," + DLSF + "," + TAXMANSFZ;
}
