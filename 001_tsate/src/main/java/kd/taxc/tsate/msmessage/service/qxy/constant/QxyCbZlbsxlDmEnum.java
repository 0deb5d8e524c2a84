/*
 * Maps financial-report declare types to the platform's submission item code and a template code.
 * Lookups accept a DeclareTypeEnum, its code string, or the item code, each returning the first
 * constant that matches or null.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 全行业-财报-报送资料项类型代码
 * @Description 财报报送资料项类型代码
 */
public enum QxyCbZlbsxlDmEnum {

    /**
     * FR0001 and FR0002 share item code ZL1001001 and differ only by template code "1" or "2";
     * FR0003 and FR0004 carry an empty template code.
     */
    FR0003(DeclareTypeEnum.FR0003,"ZL1001003",""),
    FR0001(DeclareTypeEnum.FR0001,"ZL1001001","1"),
    FR0002(DeclareTypeEnum.FR0002,"ZL1001001","2"),
    FR0004(DeclareTypeEnum.FR0004,"ZL1001002","");


    //报表类型
    private DeclareTypeEnum declareType;
    //资料报送项类型代码
    private String code;
    //模板代码
    private String templateCode;

    QxyCbZlbsxlDmEnum(DeclareTypeEnum declareType, String code,String templateCode) {
        this.declareType=declareType;
        this.code=code;
        this.templateCode=templateCode;
    }


    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }


    public String getCode() {
        return code;
    }

    public static QxyCbZlbsxlDmEnum valueOfDeclareType(DeclareTypeEnum declareType){
        Optional<QxyCbZlbsxlDmEnum> op = Arrays.stream(values()).filter(item -> item.declareType==(declareType)).findFirst();
        return op.isPresent()?op.get():null;
    }

    /**
     * Because of the shared item code, "ZL1001001" always resolves to FR0001, never FR0002; no
     * match, including null, returns null.
     */
    public static QxyCbZlbsxlDmEnum valueOfQxyCode(String code){
        Optional<QxyCbZlbsxlDmEnum> op = Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst();
        return op.isPresent()?op.get():null;
    }

    /**
     * String overload compares against each entry's declareType.getCode() rather than the enum
     * constant itself, for callers holding only the code.
     */
    public static QxyCbZlbsxlDmEnum valueOfDeclareType(String declareType){
        Optional<QxyCbZlbsxlDmEnum> op = Arrays.stream(values()).filter(item -> item.declareType.getCode().equals(declareType)).findFirst();
        return op.isPresent()?op.get():null;
    }
}
