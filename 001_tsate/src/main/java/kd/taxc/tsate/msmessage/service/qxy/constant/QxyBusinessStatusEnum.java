/*
 * Lists the task states the platform reports, each pairing the platform's status code string with
 * a localised description. valueOfCode turns a code from a response into a constant, which
 * QyxToKdStatusMappingEnum then maps onto the system's own execution status.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;

/**
 * 全行业返回接口业务状态
 */
public enum QxyBusinessStatusEnum {

    /**
     * Descriptions are resolved through ResManager once, when the enum class initialises, using
     * keys in the taxc-tsate-mservice resource bundle.
     */
    NOTSTART("0", ResManager.loadKDString("未开始", "QxyBusinessStatusEnum_0", "taxc-tsate-mservice", new Object[0])),
    RUNNING("1", ResManager.loadKDString("任务执行中", "QxyBusinessStatusEnum_1", "taxc-tsate-mservice", new Object[0])),
    FAILD("2", ResManager.loadKDString("执行失败", "QxyBusinessStatusEnum_2", "taxc-tsate-mservice", new Object[0])),
    SUCCESS("3", ResManager.loadKDString("执行成功", "QxyBusinessStatusEnum_3", "taxc-tsate-mservice", new Object[0])),
    CANCELSUCCESS("4", ResManager.loadKDString("撤销成功", "QxyBusinessStatusEnum_4", "taxc-tsate-mservice", new Object[0]));

    private String code;
    private String descr;

    QxyBusinessStatusEnum(String code, String descr) {


        this.code = code;
        this.descr = descr;
    }

    public String getCode() {
        return code;
    }


    public String getDescr() {
        return descr;
    }

    /**
     * Linear search over the constants by code; an unknown code, or null, matches nothing and
     * returns null, so callers must check before dereferencing.
     */
    public static QxyBusinessStatusEnum valueOfCode(String code){
        Optional<QxyBusinessStatusEnum> op = Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst();
        return op.isPresent()?op.get():null;
    }
}
