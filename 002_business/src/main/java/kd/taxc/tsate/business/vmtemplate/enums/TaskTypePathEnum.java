/*
 * Maps each execute type to the Velocity template folder and file used to render it; CKBGDXZ is
 * the only constant, for export declarations. getByExecuteType scans the constants in declaration
 * order and returns the first whose execute type matches, or null when none does.
 */
package kd.taxc.tsate.business.vmtemplate.enums;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public enum  TaskTypePathEnum {
    // 出口报关单
    CKBGDXZ("exportdeclaration","exportdeclaration.vm",ExecuteTypeEnums.CKBGDXZ),
    ;
    // 模板路径
    private String packageName;
    // 模板名称
    private String vmName;
    // 执行类型
    private ExecuteTypeEnums executeType;

    private TaskTypePathEnum(String packageName,String vmName,ExecuteTypeEnums executeType) {
        this.packageName = packageName;
        this.vmName = vmName;
        this.executeType = executeType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVmName() {
        return vmName;
    }

    public ExecuteTypeEnums getExecuteType() {
        return executeType;
    }

    public static TaskTypePathEnum getByExecuteType(ExecuteTypeEnums executeType) {
        TaskTypePathEnum[] values = TaskTypePathEnum.values();
        for (TaskTypePathEnum taskTypePathEnum : values) {
            // Enum constants are singletons, so == compares identity here, and a null argument
            // matches no constant.
            if (taskTypePathEnum.getExecuteType() == executeType) {
                return taskTypePathEnum;
            }
        }
        return null;
    }
}
