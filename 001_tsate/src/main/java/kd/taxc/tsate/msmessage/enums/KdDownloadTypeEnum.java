/*
 * Maps a download type constant to the name of the service method that fetches that file.
 * getMethodNameByType returns null when the type has no entry.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.taxc.tsate.common.constant.kd.KdMessageSendConstant;

/**
 * 账无忧文件下载类型对应的 KdDirectDeclareService 方法（参数为 SBMessageBaseVo、IdentityData）
 */
public enum KdDownloadTypeEnum {

    /** 申报表PDF */
    SBB_PDF(KdMessageSendConstant.SBB_PDF, "obtainPdf"),
    /** 完税证明 */
    PROVE_PDF(KdMessageSendConstant.PROVE_PDF, "obtainpRrove");

    private String type;

    /**
     * A plain method name string; nothing checks at compile time that such a method exists, so it
     * must be kept in step with the service by hand.
     */
    private String methodName;

    KdDownloadTypeEnum(String type, String methodName) {
        this.type = type;
        this.methodName = methodName;
    }

    public String getType() {
        return type;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * @param type 凭证类型
     * @return 方法名，未登记时为 null
     */
    public static String getMethodNameByType(String type) {
        for (KdDownloadTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value.methodName;
            }
        }
        return null;
    }
}
