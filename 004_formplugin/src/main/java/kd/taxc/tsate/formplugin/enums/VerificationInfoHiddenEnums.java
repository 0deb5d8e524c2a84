/*
 * Maps a verification info type to the columns hidden for it. Only type "1" has an entry, so every
 * other value, including null, hides nothing.
 */
package kd.taxc.tsate.formplugin.enums;

/**
 * 核定信息列表按信息类型（infotype）隐藏的列
 */
public enum VerificationInfoHiddenEnums {
    /**
     * 信息类型 1 不做差异比对与更新（列表同时隐藏比对、更新按钮），隐藏比对与更新状态列
     */
    TYPE_1("1", "comparestatus,updatestatus");

    private final String infoType;
    private final String hiddenColumns;

    VerificationInfoHiddenEnums(String infoType, String hiddenColumns) {
        this.infoType = infoType;
        this.hiddenColumns = hiddenColumns;
    }

    public String getInfoType() {
        return infoType;
    }

    public String getHiddenColumns() {
        return hiddenColumns;
    }

    /**
     * 信息类型要隐藏的列，逗号分隔；其他类型返回空串（不隐藏）
     */
    public static String getHiddenColumnsByTaskType(String infoType) {
        for (VerificationInfoHiddenEnums value : values()) {
            // The match is an exact string comparison on infoType, so "01" does not match "1".
            if (value.infoType.equals(infoType)) {
                return value.hiddenColumns;
            }
        }
        return "";
    }
}
