/*
 * Converts platform task states into the system's execution status so polled results can update
 * local tasks. Each platform state has exactly one entry, and two lookups differ only in how a
 * cancelled task is reported.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 *  平台状态映射枚举类
 */
public enum QyxToKdStatusMappingEnum {

    /**
     * Not-started and running both count as still processing, and a successful cancellation is
     * reported as a failure.
     */
    NOTSTART(QxyBusinessStatusEnum.NOTSTART, ExecuteStatusEnum.PROCESSING),
    RUNNING(QxyBusinessStatusEnum.RUNNING, ExecuteStatusEnum.PROCESSING),
    FAILD(QxyBusinessStatusEnum.FAILD, ExecuteStatusEnum.FAIL),
    SUCCESS(QxyBusinessStatusEnum.SUCCESS, ExecuteStatusEnum.SUCCESS),
    CANCELSUCCESS(QxyBusinessStatusEnum.CANCELSUCCESS, ExecuteStatusEnum.FAIL),
    ;

    //平台状态码
    private QxyBusinessStatusEnum qxyStatus;

    //系统任务状态码
    private ExecuteStatusEnum kdTaskStatus;


    public QxyBusinessStatusEnum getQxyStatus() {
        return qxyStatus;
    }

    public ExecuteStatusEnum getKdTaskStatus() {
        return kdTaskStatus;
    }

    QyxToKdStatusMappingEnum(QxyBusinessStatusEnum qxyStatus, ExecuteStatusEnum kdTaskStatus) {
        this.qxyStatus=qxyStatus;
        this.kdTaskStatus=kdTaskStatus;
    }

    /**
     *  获取kd任务状态码
     * @param qxyStatus : 平台状态码
     */
    public static ExecuteStatusEnum  getKdTaskStatus(QxyBusinessStatusEnum qxyStatus){
        // A null or unlisted status matches no entry and returns null.
        for (QyxToKdStatusMappingEnum mappingEnuma:QyxToKdStatusMappingEnum.values()) {
            if (mappingEnuma.getQxyStatus()==qxyStatus){
                return   mappingEnuma.getKdTaskStatus();
            }
        }
        return null;
    }

    /**
     *  获取kd任务状态码，撤销成功时返回null
     * @param qxyStatus : 平台状态码
     */
    public static ExecuteStatusEnum  getKdTaskStatusExcludeCannel(QxyBusinessStatusEnum qxyStatus){
        // Differs from getKdTaskStatus only for CANCELSUCCESS: the check fires on the first loop
        // pass, so a cancelled task returns null here instead of FAIL. All other states, including
        // null, give the same result as the plain lookup.
        for (QyxToKdStatusMappingEnum mappingEnuma:QyxToKdStatusMappingEnum.values()) {

            if (QxyBusinessStatusEnum.CANCELSUCCESS == qxyStatus){
                return  null;
            }
            if (mappingEnuma.getQxyStatus()==qxyStatus){
                return  mappingEnuma.getKdTaskStatus();
            }
        }
        return null;
    }
}
