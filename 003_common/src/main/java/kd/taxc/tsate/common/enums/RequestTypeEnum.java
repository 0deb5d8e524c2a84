/*
 * Gives each request kind a numeric string code and a display name from the "taxc-tsate-common"
 * resources, with no lookup from code back to constant.
 */
package kd.taxc.tsate.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RequestTypeEnum {

    /**
     * loadKDString runs once, when the enum class initializes, and its result is kept in name, so
     * later calls to getName do not reload it.
     */
    DECLARE("1", ResManager.loadKDString("申报请求","RequestTypeEnum_0", "taxc-tsate-common",new Object[0])),
    PAY("2", ResManager.loadKDString("缴款请求","RequestTypeEnum_1", "taxc-tsate-common",new Object[0])),
    VOUCHER("3", ResManager.loadKDString("转开凭证请求","RequestTypeEnum_2", "taxc-tsate-common",new Object[0])),
    VERIFICATION("4", ResManager.loadKDString("税费种核定","RequestTypeEnum_3", "taxc-tsate-common",new Object[0]));

    private String code;
    private String name;

    RequestTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
