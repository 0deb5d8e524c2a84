/*
 * Limits download operations to the two execute-type keys taken from ExecuteTypeEnums. valueOfKey
 * returns null for any other key, including null.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 申报文件下载方式（操作类型）
 */
public enum DeclareMethodEnums {

    /** 完税凭证 */
    WSPZ(ExecuteTypeEnums.WSPZ.getKey()),
    /** 申报表文件 */
    SBBFILE(ExecuteTypeEnums.SBBFILE.getKey());

    private String key;

    DeclareMethodEnums(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static DeclareMethodEnums valueOfKey(String key) {
        for (DeclareMethodEnums value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
