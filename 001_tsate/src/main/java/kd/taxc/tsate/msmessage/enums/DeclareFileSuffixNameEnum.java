/*
 * Gives each download operation type a display name used as a file-name suffix. valueOfType falls
 * back to a generic voucher label rather than null.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 渠道下载文件的文件名后缀（凭证名称），按操作类型区分
 */
public enum DeclareFileSuffixNameEnum {

    /**
     * Labels are loaded once, when the enum class initialises.
     */
    WSPZ("wspz", ResManager.loadKDString("申报凭证", "DeclareFileSuffixNameEnum_0", "taxc-tsate-mservice", new Object[0])),
    SBBFILE("sbbfile", ResManager.loadKDString("申报表文件", "DeclareFileSuffixNameEnum_1", "taxc-tsate-mservice", new Object[0])),
    SBJT("sbjt", ResManager.loadKDString("申报记录", "DeclareFileSuffixNameEnum_2", "taxc-tsate-mservice", new Object[0])),
    KKJT("kkjt", ResManager.loadKDString("扣款记录", "DeclareFileSuffixNameEnum_3", "taxc-tsate-mservice", new Object[0]));

    private String type;

    private String name;

    DeclareFileSuffixNameEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * @param operationType 操作类型
     * @return 文件名后缀，未登记的操作为“凭证”
     */
    public static String valueOfType(String operationType) {
        for (DeclareFileSuffixNameEnum value : values()) {
            // The comparison runs on the constant's type, so a null operationType matches nothing
            // and goes to the fallback.
            if (value.type.equals(operationType)) {
                return value.name;
            }
        }
        // Any operation type without an entry, including null, gets this generic voucher label.
        return ResManager.loadKDString("凭证", "DeclareFileSuffixNameEnum_4", "taxc-tsate-mservice", new Object[0]);
    }
}
