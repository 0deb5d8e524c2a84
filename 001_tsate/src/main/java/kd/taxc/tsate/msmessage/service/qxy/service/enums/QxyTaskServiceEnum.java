/*
 * Maps task types to the service object that handles them. Each constant pairs an ExecuteTypeEnums
 * value with one service instance, created once when the enum loads and shared by every lookup.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.enums;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyServiceInterface;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySjOrgInfoService;

public enum QxyTaskServiceEnum {

    SFZHDXX(ExecuteTypeEnums.SFZHDXX, new QxySjOrgInfoService());

    private ExecuteTypeEnums taskType;

    private QxyServiceInterface qxyService;

    public ExecuteTypeEnums getTaskType() {
        return taskType;
    }

    public QxyServiceInterface getQxyService() {
        return qxyService;
    }

    QxyTaskServiceEnum(ExecuteTypeEnums taskType, QxyServiceInterface qxyService){
        this.taskType = taskType;
        this.qxyService = qxyService;
    }

    /**
     * Scans every constant and compares the task type's key to taskNumber. The first match wins;
     * with no match, including a null taskNumber, it returns null, so callers must handle a
     * missing service.
     */
    public static QxyServiceInterface getServiceByTypeNumber(String taskNumber){
        QxyTaskServiceEnum[] serviceEnums = QxyTaskServiceEnum.values();
        for (QxyTaskServiceEnum serviceEnum : serviceEnums) {
            if(serviceEnum.getTaskType().getKey().equals(taskNumber)){
                return serviceEnum.getQxyService();
            }
        }
        return null;
    }
}
