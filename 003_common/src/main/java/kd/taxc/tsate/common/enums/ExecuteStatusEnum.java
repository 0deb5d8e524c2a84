/*
 * Maps the status codes "1", "2" and "3" to processing, success and failure states with Chinese
 * descriptions, and resolves a code back to its constant.
 */
package kd.taxc.tsate.common.enums;

public enum ExecuteStatusEnum {
    PROCESSING("1", "执行中"),
    SUCCESS("2", "处理成功"),
    FAIL("3", "处理失败");


    private String code;
    private String descr;

    public String getCode() {
        return code;
    }

    public String getDescr() {
        return descr;
    }

    ExecuteStatusEnum(String code, String descr) {
        this.code = code;
        this.descr = descr;
    }

    /**
     * Linear search in declaration order; any other code, including null, returns null.
     */
    public static ExecuteStatusEnum valueOfCode(String code){
        for(ExecuteStatusEnum item :values()){
            if(item.code.equals(code)){
                return item;
            }
        }
        return null;
    }
}
