/*
 * Pairs each declare type with the field name under which its report data is placed in a platform
 * message. Lookups run both ways, from declare type to field name and from field name back to the
 * first matching constant.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 报文类型枚举类
 *
 */
public enum QxyBwTypeEnum {
    /**
     * Several constants share one field name: FR0001, FR0002 and FR0003 all use "cbData", and
     * ZZSYBNSR and ZZSYBNSR_YBHZ both use "ybData", so reverse lookup by name returns whichever is
     * declared first.
     */
    ZZSYBNSR(DeclareTypeEnum.ZZSYBNSR, "ybData"),
    ZZSXGMNSR(DeclareTypeEnum.ZZSXGMNSR, "xgmData"),
    QYSDSJB(DeclareTypeEnum.QYSDSJB, "sdsaData"),
    YHS(DeclareTypeEnum.YHS, "yhsData"),
    FCSCZTDSYS(DeclareTypeEnum.CCXWS_FCJTDSYS, "ccxwshbData"),
    CCXWS_FCS(DeclareTypeEnum.CCXWS_FCS, "fcsData"),
    CCXWS_TDS(DeclareTypeEnum.CCXWS_CZTDSYS, "cztdsData"),
    FR0003(DeclareTypeEnum.FR0003, "cbData"),
    FR0001(DeclareTypeEnum.FR0001, "cbData"),
    FR0002(DeclareTypeEnum.FR0002, "cbData"),
    ZZSYBNSR_YBHZ(DeclareTypeEnum.ZZSYBNSR_YBHZ, "ybData"),
    QTSF_TYSBB(DeclareTypeEnum.QTSF_TYSBB, "ghjfData"),
    QTSF_FSSTYSBB(DeclareTypeEnum.QTSF_FSSTYSBB, "fssrTysbData");

    private DeclareTypeEnum declareType;
    //报文数据字段名
    private String code;

    QxyBwTypeEnum(DeclareTypeEnum declareType, String code) {
        this.code = code;
        this.declareType = declareType;
    }


    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }


    public String getCode() {
        return code;
    }


    /**
     * Compares enum identity with ==; a null or unlisted declare type returns null.
     */
    public static QxyBwTypeEnum valueOfDeclareType(DeclareTypeEnum declareType){
        Optional<QxyBwTypeEnum> op = Arrays.stream(values()).filter(item -> item.declareType==(declareType)).findFirst();
        return op.isPresent()?op.get():null;
    }

    /**
     * First match in declaration order wins, e.g. "cbData" yields FR0003 and "ybData" yields
     * ZZSYBNSR; an unknown or null name returns null.
     */
    public static QxyBwTypeEnum valueOfQxyCode(String code){
        Optional<QxyBwTypeEnum> op = Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst();
        return op.isPresent()?op.get():null;
    }
}
