/*
 * Maps an app id to the declare template keys that app handles, and valueOfAppId resolves the
 * constant from an app id by exact match, returning null for an unknown id or null.
 */
package kd.taxc.tsate.common.enums;

public enum TaxTypeEnum {

    TCVAT("tcvat",new String[]{"zzsybnsr","zzsybnsr_zjg","zzsybnsr_fzjg","zzsxgmnsr","fjsf","zzsybnsr_ybhz"}),
    TCCIT("tccit",new String[]{"qysdsjb","qysdsnb","qysdsnb_fzjg","qysds_hdzs_jb","qysds_hdzs_nb"}),
    TCSD("tcsd",new String[]{"yhs"}),
    TCRET("tcret",new String[]{"fcscztdsys"}),
    TCCT("tcct",new String[]{"xfs","xfsjypf","fjsf"}),
    /**
     * "fjsf" appears under TCVAT, TCCT, TOTF and TSATE, so a template key cannot be traced back to
     * one app, and "tcvvt" is both a TOTF template and the app id of TCVVT_.
     */
    TOTF("totf",new String[]{"fjsf","tcept","tcrt","yys","tcvvt"}),
    TCVVT_("tcvvt",new String[]{"qhjtbs","zdsybsqyxxb"}),
    TSATE("tsate",new String[]{"zzsybnsr","zzsybnsr_zjg","zzsybnsr_fzjg","zzsxgmnsr","zzsyjskb","fjsf","zzsybnsr_ybhz",

            "qysdsjb","qysdsnb","qysdsnb_fzjg","qysds_hdzs_jb","qysds_hdzs_nb",

            "ccxws",

            "yhs",

            "fcscztdsys",

            "FR0001","FR0002","FR0003","FR0004",

            "qtsf_fsstysbb","qtsf_tysbb","zzsybnsr_yz_fzjg","zzsybnsr_yz_zjg","zzsybnsr_hz_zjg",

            "zdsybs_yd"

    });

    private String appId;

    private String[] templates;

    TaxTypeEnum(String appId,String[] templates) {
        this.appId = appId;
        this.templates = templates;
    }

    public String getAppId() {
        return appId;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the internal array, so writing into it changes the templates every caller sees.
     */
    public String[] getTemplates() {
        return templates;
    }

    private void setTemplates(String[] templates) {
        this.templates = templates;
    }

    public static TaxTypeEnum valueOfAppId(String appId) {
        for (TaxTypeEnum taxTypeEnum: TaxTypeEnum.values()) {
            if (taxTypeEnum.getAppId().equals(appId)) {
                return taxTypeEnum;
            }
        }
        return null;
    }
}
