/*
 * Field-name map for one channel's verified tax-type rows. Each constant pairs the field name used
 * in the channel's row with the system field it fills; the enum has no lookup method.
 */
package kd.taxc.tsate.msmessage.enums.sfzhdxz;

/**
 * 账无忧税费种核定信息（data[] 行）字段与系统字段的对应
 */
public enum SfzhdxxKdEunms {

    /** 征收项目（税种名称） */
    ZSXM("zsxmmc", "zsxm"),
    /** 征收品目（品目名称） */
    ZSPM("zspmmc", "zspm"),
    /** 征收方式 */
    ZSFS("zsfsmc", "levytype"),
    /** 纳税期限 */
    NSQX("nsqxdm", "taxlimit"),
    /** 有效期起 */
    YXQQ("yxqq", "yxqq"),
    /** 有效期止 */
    YXQZ("yxqz", "yxqz");

    private String channelField;

    private String sysField;

    SfzhdxxKdEunms(String channelField, String sysField) {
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
