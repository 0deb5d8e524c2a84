/*
 * Field-name map for another channel's verified tax-type rows, filling the same system fields.
 * Channel names differ only in letter case from the other map, for example zsxmMc here against
 * zsxmmc there, so the two maps cannot be swapped.
 */
package kd.taxc.tsate.msmessage.enums.sfzhdxz;

/**
 * 企享云税费种核定信息（sfzxxDtos[] 行）字段与系统字段的对应，系统字段同 SfzhdxxKdEunms
 */
public enum SfzhdxxQxyEnums {

    /** 征收项目（税种名称） */
    ZSXM("zsxmMc", "zsxm"),
    /** 征收品目（品目名称） */
    ZSPM("zspmMc", "zspm"),
    /** 征收方式 */
    ZSFS("zsfsMc", "levytype"),
    /** 纳税期限 */
    NSQX("nsqxDm", "taxlimit"),
    /** 有效期起 */
    YXQQ("yxqQ", "yxqq"),
    /** 有效期止 */
    YXQZ("yxqZ", "yxqz");

    private String channelField;

    private String sysField;

    SfzhdxxQxyEnums(String channelField, String sysField) {
        this.channelField = channelField;
        this.sysField = sysField;
    }

    public String getChannelField() {
        return channelField;
    }

    public String getSysField() {
        return sysField;
    }
}
