/*
 * Lists declaration and report types, each pairing a Chinese display name with a code string and
 * an id string, and provides static lookups from either string back to the constant or to its
 * display name. Lookups scan values() in declaration order and return the first constant whose
 * field equals the argument exactly, so matching is case-sensitive. getNameByCode builds on
 * valueOfCode and turns a miss into a single space instead of null.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.Optional;

public enum DeclareTypeEnum {
	
    /**
     * For this constant and most others the code and id strings are identical, so valueOfCode and
     * valueOfId return the same constant for the same string; only the last three constants
     * differ.
     */
    BBFZ("报表附注", "bbfz", "bbfz"),
    CCXWS("财产行为税", "ccxws", "ccxws"),
    DKDJ("代扣代缴", "dkdj", "dkdj"),
    DRAFT_QYSDSJB("企业所得税预缴计提底稿", "draft_qysdsjb", "draft_qysdsjb"),
    DRAFT_ZZSXGMNSR("增值税小规模纳税人底稿", "draft_zzsxgmnsr", "draft_zzsxgmnsr"),
    DRAFT_ZZSXGMNSR_SJJT("增值税计提小规模纳税人底稿", "draft_zzsxgmnsr_sjjt", "draft_zzsxgmnsr_sjjt"),
    DRAFT_ZZSYBNSR("增值税一般纳税人底稿", "draft_zzsybnsr", "draft_zzsybnsr"),
    DRAFT_ZZSYBNSR_HZ_ZJG_SJJT("一般企业汇总申报仅汇总计提增值税底稿", "draft_zzsybnsr_hz_zjg_sjjt", "draft_zzsybnsr_hz_zjg_sjjt"),
    DRAFT_ZZSYBNSR_SJJT("增值税计提一般纳税人底稿", "draft_zzsybnsr_sjjt", "draft_zzsybnsr_sjjt"),
    DRAFT_ZZSYBNSR_YBHZ("增值税汇总一般企业底稿", "draft_zzsybnsr_ybhz", "draft_zzsybnsr_ybhz"),
    DRAFT_ZZSYBNSR_YBHZ_SJJT("汇总一般企业计提增值税底稿", "draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_ybhz_sjjt"),
    DRAFT_ZZSYBNSR_YZ_ZJG_SJJT("一般企业汇总申报预征方式总机构计提增值税底稿", "draft_zzsybnsr_yz_zjg_sjjt",  "draft_zzsybnsr_yz_zjg_sjjt"),
    DRAWBACK ("出口退税", "drawback", "drawback"),
    ETRSC ("生产企业出口退税明细", "etrsc", "etrsc"),
    ETRSCSUM ("生产企业出口退税汇总", "etrscsum", "etrscsum"),
    FCSCZTDSYS ("房产和城镇土地使用税", "fcscztdsys", "fcscztdsys"),
    FJSF ("附加税费", "fjsf", "fjsf"),
    /**
     * These codes are upper case and matching uses String.equals, so valueOfCode("FR0001") returns
     * FR0001 while valueOfCode("fr0001") returns null.
     */
    FR0001 ("财务报表（一般企业_未执行）", "FR0001", "FR0001"),
    FR0002 ("财务报表（一般企业_已执行）", "FR0002", "FR0002"),
    FR0003 ("财务报表（小企业会计准则）", "FR0003", "FR0003"),
    FR0004 ("财务报表（企业会计制度）", "FR0004", "FR0004"),
    FR0011 ("财务报表（金融企业会计准则）", "FR0011", "FR0011"),
    GENERALINCOME_TAX ("通用所得税", "generalincome_tax", "generalincome_tax"),
    GLJYSB ("关联交易申报", "gljysb", "gljysb"),
    HBBBFZ ("合并报表附注", "hbbbfz", "hbbbfz"),
    HBLRB ("合并利润表", "hblrb", "hblrb"),
    HBSYZQYBDB ("合并所有者权益变动表", "hbsyzqybdb", "hbsyzqybdb"),
    HBXJLLB ("合并现金流量表", "hbxjllb", "hbxjllb"),
    HBZCFZB ("合并资产负债表", "hbzcfzb", "hbzcfzb"),
    JTYSBBD_BD ("计提与申报比对（本地）", "jtysbbd_bd", "jtysbbd_bd"),
    JTYSBBD_JT ("计提与申报比对（集团）", "jtysbbd_jt", "jtysbbd_jt"),
    KJQYSDS ("扣缴企业所得税", "kjqysds", "kjqysds"),
    LATQS ("土地增值税清算税源", "latqs", "latqs"),
    LATWP ("土地增值税尾盘税源", "latwp", "latwp"),
    LATYJ ("土地增值税预缴税源", "latyj", "latyj"),
    LRB ("利润表", "lrb", "lrb"),
    NCPDG ("农产品核定扣除底稿", "ncpdg", "ncpdg"),
    OVERSEAS_CIT ("海外所得税", "Overseas_CIT", "Overseas_CIT"),
    OVERSEAS_VAT ("海外增值税", "Overseas_VAT", "Overseas_VAT"),
    QHJTBS ("千户集团报送", "qhjtbs", "qhjtbs"),
    QHJTYDBS ("千户集团月度报送", "qhjtydbs", "qhjtydbs"),
    QTSF_FSSTYSBB ("非税收入通用申报表", "qtsf_fsstysbb", "qtsf_fsstysbb"),
    QTSF_TYSBB ("通用申报表（税及附征税费）", "qtsf_tysbb", "qtsf_tysbb"),
    QYSDS_HDZS_JB ("核定所得税季报", "qysds_hdzs_jb", "qysds_hdzs_jb"),
    QYSDS_HDZS_NB ("核定所得税年报", "qysds_hdzs_nb", "qysds_hdzs_nb"),
    QYSDS_HDZS_YB ("核定所得税月报", "qysds_hdzs_yb", "qysds_hdzs_yb"),
    QYSDSJB ("企业所得税季报", "qysdsjb", "qysdsjb"),
    QYSDSNB ("企业所得税年报", "qysdsnb", "qysdsnb"),
    QYSDSNB_DG ("所得税年报底稿", "qysdsnb_dg", "qysdsnb_dg"),
    QYSDSNB_FZJG ("分支机构企业所得税年报", "qysdsnb_fzjg", "qysdsnb_fzjg"),
    QYSDSYB ("企业所得税月报", "qysdsyb", "qysdsyb"),
    /**
     * RDESD_FZZ and RDESD_YHMXB share the same display name, so the text returned by getNameByCode
     * cannot tell them apart; their codes differ.
     */
    RDESD_FZZ ("优惠明细表", "rdesd_fzz", "rdesd_fzz"),
    RDESD_FZZHZ ("辅助帐", "rdesd_fzzhz", "rdesd_fzzhz"),
    RDESD_YHMX ("研发加计优惠明细表", "rdesd_yhmx", "rdesd_yhmx"),
    RDESD_YHMXB ("优惠明细表", "rdesd_yhmxb", "rdesd_yhmxb"),
    SDSJT ("所得税计提", "sdsjt", "sdsjt"),
    SDSJT_BD ("所得税计提（本地）", "sdsjt_bd",  "sdsjt_bd"),
    SDSJT_JT ("所得税计提（集团）", "sdsjt_jt", "sdsjt_jt"),
    SGP_VAT ("GST F5 Return", "sgp_vat", "sgp_vat"),
    SYZQYBDB ("所有者权益变动表", "syzqybdb", "syzqybdb"),
    SZYS_A ("水资源税纳税申报表A", "szys_a", "szys_a"),
    SZYS_B ("水资源税纳税申报表B", "szys_b", "szys_b"),
    TCEPT ("环保税", "tcept", "tcept"),
    TCRT ("资源税", "tcrt", "tcrt"),
    TCTCT ("契税", "tctct", "tctct"),
    TCVAT_TAXREFUND ("退税申请", "tcvat_taxrefund", "tcvat_taxrefund"),
    TCVVT ("车船税", "tcvvt", "tcvvt"),
    TEST ("test", "test", "test"),
    TOTF_CJRJYBZJ ("残疾人就业保障金缴费申报表", "totf_cjrjybzj", "totf_cjrjybzj"),
    TVPT ("车辆购置税", "tvpt", "tvpt"),
    USA_CIT ("海外美国所得税", "USA_CIT", "USA_CIT"),
    WHSYJSF ("文化事业建设费", "whsyjsf", "whsyjsf"),
    XFS ("烟类消费税", "xfs", "xfs"),
    XFSJYPF ("卷烟批发消费税", "xfsjypf", "xfsjypf"),
    XJLLB ("现金流量表", "xjllb", "xjllb"),
    YHS ("印花税", "yhs", "yhs"),
    YYS ("烟叶税", "yys", "yys"),
    ZCFZB ("资产负债表", "zcfzb", "zcfzb"),
    ZDSYBS_JD ("重点税源报送(季度)", "zdsybs_jd", "zdsybs_jd"),
    ZDSYBSQYXXB ("重点税源企业基本信息表", "zdsybsqyxxb", "zdsybsqyxxb"),
    ZDSYBS_YD ("重点税源报送(月度)", "zdsybs_yd", "zdsybs_yd"),
    ZZSACCOUNT ("增值税小规模台账", "zzsaccount", "zzsaccount"),
    ZZSACCOUNTMONTH ("增值税小规模小微免税月度台账", "zzsaccountmonth", "zzsaccountmonth"),
    ZZSACCOUNTMONTH_SJJT ("增值税计提小规模小微免税月度台账", "zzsaccountmonth_sjjt", "zzsaccountmonth_sjjt"),
    ZZSACCOUNT_SJJT ("增值税计提小规模台账", "zzsaccount_sjjt", "zzsaccount_sjjt"),
    ZZSTZ ("增值税台账", "zzstz", "zzstz"),
    ZZSXGMNSR ("增值税小规模纳税人", "zzsxgmnsr", "zzsxgmnsr"),
    ZZSYBNSR ("增值税一般纳税人", "zzsybnsr", "zzsybnsr"),
    ZZSYBNSR_FZJG ("一般纳税人分支机构汇总申报", "zzsybnsr_fzjg", "zzsybnsr_fzjg"),
    ZZSYBNSR_HZ_ZJG ("一般企业汇总申报仅汇总", "zzsybnsr_hz_zjg", "zzsybnsr_hz_zjg"),
    ZZSYBNSR_YBHZ ("一般纳税人总机构一般企业汇总申报", "zzsybnsr_ybhz", "zzsybnsr_ybhz"),
    ZZSYBNSR_YZ_FZJG ("一般企业汇总申报预征方式分支机构", "zzsybnsr_yz_fzjg", "zzsybnsr_yz_fzjg"),
    ZZSYBNSR_YZ_ZJG ("一般企业汇总申报预征方式总机构", "zzsybnsr_yz_zjg", "zzsybnsr_yz_zjg"),
    ZZSYBNSR_ZJG ("一般纳税人总机构汇总申报", "zzsybnsr_zjg", "zzsybnsr_zjg"),
    ZZSYJSKB ("增值税预缴税款表", "zzsyjskb", "zzsyjskb"),
    
    /**
     * In these three constants code and id differ: valueOfCode("fcs") and valueOfId("ccxw_fcs")
     * both yield CCXWS_FCS, but valueOfId("fcs") returns null, so callers must pass the string
     * that matches the lookup they use.
     */
    CCXWS_FCS("财行税-房产税", "fcs", "ccxw_fcs"),
    CCXWS_CZTDSYS("财行税-城镇土地使用税", "cztdsys", "ccxw_cztdsys"),
    CCXWS_FCJTDSYS("财行税-城镇土地使用税和房产税", "fcjtdsys", "ccxw_fcjtdsys");

	/**
	 * All three fields are set once by the constructor and have no setters; code feeds valueOfCode
	 * and getNameByCode, and id feeds valueOfId.
	 */
	private String name;
	private String code;
	private String id;

	DeclareTypeEnum(String name, String code,String id) {
		this.name = name;
		this.code = code;
		this.id = id;
	}
	
    public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}

	/**
	 * Streams over all constants and takes the first whose code equals the argument, returning
	 * null when none does. Because equals is called on the constant's own code, a null argument
	 * finds no match and yields null rather than throwing.
	 */
	public static DeclareTypeEnum valueOfCode(String code){
        Optional<DeclareTypeEnum>  op = Arrays.stream(DeclareTypeEnum.values()).filter(e -> e.code.equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
	
	/**
	 * Same scan as valueOfCode but against id; for example valueOfId("ccxw_cztdsys") returns
	 * CCXWS_CZTDSYS, and an unknown or null id returns null.
	 */
	public static DeclareTypeEnum valueOfId(String id){
        Optional<DeclareTypeEnum>  op = Arrays.stream(DeclareTypeEnum.values()).filter(e -> e.id.equals(id)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
	
    /**
     * A miss returns a single space, so the result is never null and never empty; for example an
     * unknown code "xyz" yields " ", while "yhs" yields 印花税.
     */
    public static String getNameByCode(String code) {
        DeclareTypeEnum declareTypeEnum = valueOfCode(code);
        return declareTypeEnum == null ? " " : declareTypeEnum.getName();
    }

}
