/*
 * Defines eight declaration and payment statistics, each with a code, a display name and a value
 * type. Monthly success counts, pending record counts and tax totals sit beside cumulative ones.
 * Each name is resolved once through ResManager.loadKDString when the enum class loads, using its
 * DeclareSkillEnum_n key in the taxc-tsate-mservice resources.
 */
package kd.taxc.tsate.mservice.constant;

import kd.bos.dataentity.resource.ResManager;

public enum DeclareSkillEnum {


    /**
     * Codes are lowercase strings kept apart from the constant names, so callers that match on
     * getNumber must use these exact strings.
     */
    BYSBCGCS("bysbcgcs", ResManager.loadKDString("本月申报成功次数", "DeclareSkillEnum_0", "taxc-tsate-mservice", new Object[0]), "0"),

    BYDSBJLS("bydsbjls", ResManager.loadKDString("本月待申报记录数", "DeclareSkillEnum_1", "taxc-tsate-mservice", new Object[0]), "0"),

    LJSBCGCS("ljsbcgsl", ResManager.loadKDString("累计申报成功数量", "DeclareSkillEnum_2", "taxc-tsate-mservice", new Object[0]), "0"),

    BYJKCGCS("byjkcgcs", ResManager.loadKDString("本月缴款成功次数", "DeclareSkillEnum_3", "taxc-tsate-mservice", new Object[0]), "0"),

    BYDJKJLS("bydjkjls", ResManager.loadKDString("本月待缴款记录数", "DeclareSkillEnum_4", "taxc-tsate-mservice", new Object[0]), "0"),

    LJJKCGCS("ljjkcgcs", ResManager.loadKDString("累计缴款成功次数", "DeclareSkillEnum_5", "taxc-tsate-mservice", new Object[0]), "0"),

    BYJKSEHJ("byjksehj", ResManager.loadKDString("本月缴款税额合计", "DeclareSkillEnum_6", "taxc-tsate-mservice", new Object[0]), "0"),

    LJJKSEHJ("ljjksehj", ResManager.loadKDString("累计缴款税额合计", "DeclareSkillEnum_7", "taxc-tsate-mservice", new Object[0]), "0");


    private String number;

    private String name;

    /**
     * Every constant passes "0" here.
     */
    private String valueType;

    DeclareSkillEnum(String number, String name, String valueType) {
        this.number = number;
        this.name = name;
        this.valueType = valueType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }
}
