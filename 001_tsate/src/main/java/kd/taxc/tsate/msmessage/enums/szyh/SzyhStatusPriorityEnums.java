/*
 * Orders per-tax-type results when they are merged: a smaller level wins. getStatusByLevel turns
 * the winning level back into a status code; for example, level 1 gives "3", and level 5 or null
 * gives null.
 */
package kd.taxc.tsate.msmessage.enums.szyh;

/**
 * 多税种处理结果合并时的状态优先级：级别越小越优先（失败、处理中、初始化、成功）
 */
public enum SzyhStatusPriorityEnums {

    FAIL(1, "3"),
    WAIT(2, "2"),
    INIT(3, "1"),
    SUCCESS(4, "4");

    private Integer level;

    private String status;

    SzyhStatusPriorityEnums(Integer level, String status) {
        this.level = level;
        this.status = status;
    }

    public Integer getLevel() {
        return level;
    }

    public String getStatus() {
        return status;
    }

    /**
     * @param level 优先级
     * @return 处理状态码，未登记时为 null
     */
    public static String getStatusByLevel(Integer level) {
        for (SzyhStatusPriorityEnums value : values()) {
            // equals compares Integer values, so a boxed level that is a different object still
            // matches, where == could fail.
            if (value.level.equals(level)) {
                return value.status;
            }
        }
        return null;
    }
}
