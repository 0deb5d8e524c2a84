/*
 * Maps a declaration type code and its tax period dates to the tax type code used for the
 * declaration form. The period type comes from the start and end dates. FR0001 and FR0002 with a
 * yearly period return fixed codes at once. YHS is first re-keyed by single or periodic filing.
 * Every other type is looked up in KdMessageSendConstant's tax type map.
 */
package kd.taxc.tsate.msmessage.service.zwy.helper;

import java.util.Date;

import kd.taxc.tsate.common.constant.kd.KdMessageSendConstant;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

/**
 *  申报类型转换
 */
public class ZwyTaxTranslateHelper {


    public static String getZwyTaxTypeByDeclareType(String declareType, Date skssqq, Date skssqz){
        //适用征务云申报表的申报类型
        DeclareTypeEnum declareTypeEnum = DeclareTypeEnum.valueOfCode(declareType);
        // An unrecognised declaration code returns null before any date work is done.
        if(null == declareTypeEnum){
            return null;
        }
        TaxPeriodType taxPeriodType = DateUtils.getTaxLimit3(skssqq, skssqz);
        if(DeclareTypeEnum.FR0001 == declareTypeEnum && TaxPeriodType.YEAR == taxPeriodType){
            return "398010201";
        }
        if(DeclareTypeEnum.FR0002 == declareTypeEnum && TaxPeriodType.YEAR == taxPeriodType){
            return "398010202";
        }
        // 印花税按次/按期区分申报表类型
        if(DeclareTypeEnum.YHS == declareTypeEnum){
            if(TaxPeriodType.SINGLE == taxPeriodType){
                declareType = "yhscb";
            } else {
                declareType = "yhsyb";
            }
        }
        String type = (String) KdMessageSendConstant.getTaxTypeMap().get(declareType);
        // A map value can list several codes separated by commas, and only the first is used, so
        // "a,b" yields "a".
        if(type.contains(",")){
            String[] array = type.split(",");
            return array[0];
        } else{
            return type;
        }
    }
}
