/*
 * Maps declare types to the platform's tax type codes, with lookups by declare type, declare type
 * code string or platform code. The string lookup first resolves the code through DeclareTypeEnum
 * and then reuses the enum lookup.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 全行业税种代码
 */
public enum QxyTaxTypeEnum {

    /**
     * Codes repeat: ZZSYBNSR and ZZSYBNSR_YBHZ share one value, and the three financial-report
     * entries all hold "cbData" rather than a BDA code.
     */
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR,"BDA0610606"),
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR,"BDA0610611"),
    QYSDSJB(DeclareTypeEnum.QYSDSJB,"BDA0611159"),
    YHS(DeclareTypeEnum.YHS,"BDA0610794"),
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS,"BDA0610791"),
    CCXWS_TDS(DeclareTypeEnum.CCXWS_CZTDSYS,"BDA0610790"),
    FCSCZTDSYS(DeclareTypeEnum.CCXWS_FCJTDSYS,"BDA0000000"),
    FR0003(DeclareTypeEnum.FR0003,"cbData"),
    FR0001(DeclareTypeEnum.FR0001,"cbData"),
    FR0002(DeclareTypeEnum.FR0002,"cbData"),
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ,"BDA0610606"),
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB,"BDA0611054"),
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB,"BDA0610100");

    private DeclareTypeEnum declareType;
    //平台税种代码
    private String qxyCode;


    QxyTaxTypeEnum(DeclareTypeEnum declareType, String code) {
        this.qxyCode=code;
        this.declareType=declareType;
    }


    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }


    public String getQxyCode() {
        return qxyCode;
    }



    /**
     * If DeclareTypeEnum.valueOfCode yields null, the following lookup also returns null, since
     * every constant carries a non-null declare type.
     */
    public static QxyTaxTypeEnum valueOfDeclareTypeCode(String declareTypeCode){
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
        return valueOfDeclareType(declareType);
    }

    public static QxyTaxTypeEnum valueOfDeclareType(DeclareTypeEnum declareType){
        Optional<QxyTaxTypeEnum> op = Arrays.stream(values()).filter(item -> item.declareType==(declareType)).findFirst();
        return op.isPresent()?op.get():null;
    }

    /**
     * First declared match wins, so "BDA0610606" returns ZZSYBNSR and "cbData" returns FR0003;
     * unknown or null returns null.
     */
    public static QxyTaxTypeEnum valueOfQxyCode(String code){
        Optional<QxyTaxTypeEnum> op = Arrays.stream(values()).filter(item -> item.qxyCode.equals(code)).findFirst();
        return op.isPresent()?op.get():null;
    }

}
