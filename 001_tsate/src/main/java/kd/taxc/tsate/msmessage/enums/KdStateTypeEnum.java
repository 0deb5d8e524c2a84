/*
 * Maps a state-query type to the stateType value to look for in state-query results. In every
 * constant, key and stateType are identical.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 账无忧任务状态查询（tax-info/get/state）返回的 stateList[].stateType 与查询类型的对应
 */
public enum KdStateTypeEnum {

    /** 申报 */
    DIRECTDECLARE("directdeclare", "directdeclare"),
    /** 缴款 */
    FASTPAY("fastpay", "fastpay"),
    /** 预约缴款 */
    YYJK("yyjk", "yyjk"),
    /** 数据获取 */
    GETDATA("getData", "getData");

    private String key;

    private String stateType;

    KdStateTypeEnum(String key, String stateType) {
        this.key = key;
        this.stateType = stateType;
    }

    public String getKey() {
        return key;
    }

    public String getStateType() {
        return stateType;
    }

    /**
     * @param key 查询类型
     * @return 状态类型，未登记时为 null
     */
    public static String getTypeByKey(String key) {
        // Because key and stateType match, the lookup returns its own argument for the four listed
        // types and null for anything else, including null.
        for (KdStateTypeEnum value : values()) {
            if (value.key.equals(key)) {
                return value.stateType;
            }
        }
        return null;
    }
}
