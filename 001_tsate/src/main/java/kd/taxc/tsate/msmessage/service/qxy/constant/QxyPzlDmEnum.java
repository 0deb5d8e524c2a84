/*
 * Picks the platform voucher code for a declaration from its declare type code and, for financial
 * reports, its period type. Each constant lists the declare type codes it serves, the tax types it
 * covers, its platform code and an optional list of allowed period types. Lookups take period
 * dates, a period-type string or a TaxPeriodType and scan the constants in declaration order, so
 * that order decides which constant wins when codes overlap.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 全行业凭证类代码枚举类
 */
public enum QxyPzlDmEnum {

    //增值税一般纳税人申报
    ZZSYBNSR(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR.getCode()), Collections.singletonList(DeclareTaxType.ZZS), "BDA0610606",null),
    //增值税一般纳税人申报汇总模式
    ZZSYBNSR_YBHZ(Collections.singletonList(DeclareTypeEnum.ZZSYBNSR_YBHZ.getCode()), Collections.singletonList(DeclareTaxType.ZZS), "BDA0610606",null),
    //增值税小规模纳税人申报
    ZZSXGMNSR(Collections.singletonList(DeclareTypeEnum.ZZSXGMNSR.getCode()), Collections.singletonList(DeclareTaxType.ZZS), "BDA0610611",null),
    //企业所得税季报
    QYSDSJB(Collections.singletonList(DeclareTypeEnum.QYSDSJB.getCode()), Collections.singletonList(DeclareTaxType.QYSDS), "BDA0611159",null),
    //印花税
    YHS(Collections.singletonList(DeclareTypeEnum.YHS.getCode()), Collections.singletonList(DeclareTaxType.YHS), "BDA0610794",null),
    //房产税
    FCS(Collections.singletonList(DeclareTaxType.FCS.getBaseTaxCode()), Collections.singletonList(DeclareTaxType.FCS), "BDA0610791",null),
    //城镇土地使用税
    CZTDSYS(Collections.singletonList(DeclareTaxType.CZTDSYS.getBaseTaxCode()), Collections.singletonList(DeclareTaxType.CZTDSYS), "BDA0610790",null),
    //财报申报（月报/季报）
    CB_YB(Arrays.asList(DeclareTypeEnum.FR0001.getCode(),DeclareTypeEnum.FR0002.getCode(),
            DeclareTypeEnum.FR0003.getCode(),DeclareTypeEnum.FR0004.getCode(),DeclareTypeEnum.FR0011.getCode()),
            null, "CWBBSB",Arrays.asList("month","season")),


    //财报申报（年报）
    CB_NB(Arrays.asList(DeclareTypeEnum.FR0001.getCode(),DeclareTypeEnum.FR0002.getCode(),
            DeclareTypeEnum.FR0003.getCode(),DeclareTypeEnum.FR0004.getCode(),DeclareTypeEnum.FR0011.getCode()),
            null, "CWBBNDSB",Collections.singletonList("year")),

    //非税收入通用申报
    QTSF_FSSTYSBB(Collections.singletonList(DeclareTypeEnum.QTSF_FSSTYSBB.getCode()), Collections.singletonList(DeclareTaxType.CZLJCLF), "BDA0611054",null),
    //通用申报
    QTSF_TYSBB(Collections.singletonList(DeclareTypeEnum.QTSF_TYSBB.getCode()), Arrays.asList(DeclareTaxType.GHJF,DeclareTaxType.GHCBJ,DeclareTaxType.SLJSJJ), "BDA0610100",null)
    ;


    /**
     * Declare type codes this constant answers for; FCS and CZTDSYS list a base tax code from
     * DeclareTaxType instead of a DeclareTypeEnum code.
     */
    private List<String> templateTypes;

    /**
     * Null for the two financial-report constants, which are selected by period type instead.
     */
    private List<DeclareTaxType> taxTypes;

    /**
     * Not unique: ZZSYBNSR and ZZSYBNSR_YBHZ share one code.
     */
    private String qxyCode;

    /**
     * 为空时不限制期限类型
      */
    private List<String> taxLimits;


    QxyPzlDmEnum(List<String> templateTypes, List<DeclareTaxType> taxTypes, String qxyCode, List<String> taxLimits) {
        this.templateTypes = templateTypes;
        this.taxTypes = taxTypes;
        this.qxyCode = qxyCode;
        this.taxLimits = taxLimits;
    }

    public List<String> getTemplateTypes() {
        return templateTypes;
    }

    public List<DeclareTaxType> getTaxTypes() {
        return taxTypes;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    public List<String> getTaxLimits() {
        return taxLimits;
    }

    /**
     * 获取 工单申报所需 凭证类代码
     * @param declareTypeCode : 报表类型
     * @param skssqq : 税款所属期起
     * @param skssqz : 税款所属期止
     */
    public static String getQxyCodeBySsqAndTaxTypeCode(String declareTypeCode,Date skssqq,Date skssqz){
        // Collapses the no-match case into an empty string instead of null.
        QxyPzlDmEnum qxyPzlDmEnum = getBySsqAndTaxTypeCode(declareTypeCode, skssqq, skssqz);
        if (qxyPzlDmEnum==null){
            return "";
        }
        return qxyPzlDmEnum.getQxyCode();
    }

    public static QxyPzlDmEnum getBySsqAndTaxTypeCode(String declareTypeCode,Date skssqq,Date skssqz){
        // DateUtils.getTaxLimit turns the period start and end into a period-type string, which is
        // then matched against taxLimits entries such as month, season or year.
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        return getByTaxLimitAndTaxTypeCode(declareTypeCode, taxLimit);
    }


    /**
     * Returns the first constant whose templateTypes contain the code and whose taxLimits are null
     * or contain the period type, else null. Example: FR0001 with "year" first reaches CB_YB,
     * whose month and season list does not contain it, then CB_NB, which does, giving "CWBBNDSB";
     * FR0001 with "month" stops at CB_YB with "CWBBSB".
     */
    public static QxyPzlDmEnum getByTaxLimitAndTaxTypeCode(String declareTypeCode,String taxLimit){
        for(QxyPzlDmEnum dmEnum :QxyPzlDmEnum.values()){
            if (dmEnum.getTemplateTypes().contains(declareTypeCode)){

                List<String> taxLimits = dmEnum.getTaxLimits();
                // A null list accepts any period type, including a null one, so non-report types
                // match on declare type alone.
                if (taxLimits==null){
                    return dmEnum;
                }

                if (taxLimits.contains(taxLimit)){
                    return dmEnum;
                }
            }
        }
        return null;
    }

    /**
     * Calls getCode on the argument, so a null TaxPeriodType throws NullPointerException.
     */
    public static QxyPzlDmEnum getByTaxLimitAndTaxTypeCode(String declareTypeCode, TaxPeriodType taxLimit){
        return getByTaxLimitAndTaxTypeCode(declareTypeCode, taxLimit.getCode());
    }

}
