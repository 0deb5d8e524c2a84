/*
 * Maps a supplier and declare type to the tax-item names that supplier accepts on that general
 * declaration form, together with a localized failure message. Each constant pairs a supplier, a
 * fixed list of allowed tax types, a declare type and a message whose %s placeholder is left for
 * the caller to fill. The static lookup scans the constants in declaration order and returns the
 * first one that matches both keys.
 */
package kd.taxc.tsate.business.declare.validete.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum SupplierTysbbSupportTaxTypeEnum {
    /**
     * The single-element list is immutable, and the message for this entry names only this one
     * accepted tax type.
     */
    QXY_TSF_TYSBB(SupplierEnum.QXY, Collections.singletonList(ResManager.loadKDString("城镇垃圾处理费", "SupplierTysbbSupportTaxTypeEnum_0", "taxc-tsate-business", new Object[0])), DeclareTypeEnum.QTSF_FSSTYSBB, ResManager.loadKDString("非税收入申报表暂只支持直连申报城镇垃圾处理费，请调整申报表后再申报：%s不符合。", "SupplierTysbbSupportTaxTypeEnum_1", "taxc-tsate-business", new Object[0])),
    /**
     * Arrays.asList gives a fixed-size list, so adding an item to it at runtime throws an
     * exception.
     */
    QXY_QTSF_FSSTYSBB(SupplierEnum.QXY, Arrays.asList(ResManager.loadKDString("工会经费", "SupplierTysbbSupportTaxTypeEnum_2", "taxc-tsate-business", new Object[0]), ResManager.loadKDString("工会筹备金", "SupplierTysbbSupportTaxTypeEnum_3", "taxc-tsate-business", new Object[0]), ResManager.loadKDString("地方水利建设基金", "SupplierTysbbSupportTaxTypeEnum_4", "taxc-tsate-business", new Object[0])), DeclareTypeEnum.QTSF_TYSBB, ResManager.loadKDString("通用申报表暂只支持直连申报工会经费、工会筹备金与地方水利建设基金，请调整申报表后再申报：%s不符合。", "SupplierTysbbSupportTaxTypeEnum_5", "taxc-tsate-business", new Object[0]));

    private SupplierEnum supplier;
    private List<String> taxTypes;
    private DeclareTypeEnum declareType;

    /**
     * A format string with one %s slot; nothing in this enum formats it.
     */
    private String failMsg;

    SupplierTysbbSupportTaxTypeEnum(SupplierEnum supplier, List<String> taxTypes, DeclareTypeEnum declareType, String failMsg) {
        this.supplier = supplier;
        this.taxTypes = taxTypes;
        this.declareType = declareType;
        this.failMsg = failMsg;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public List<String> getTaxTypes() {
        return taxTypes;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getFailMsg() {
        return failMsg;
    }

    /**
     * Both keys are compared by identity, which holds for enum constants. The method returns null
     * when no pair matches, including when either argument is null, so callers must check the
     * result.
     */
    public static SupplierTysbbSupportTaxTypeEnum getTysbbSupportTaxBySupplierAndDeclareType(SupplierEnum supplier, DeclareTypeEnum declareType) {
        for (SupplierTysbbSupportTaxTypeEnum supportTaxTypeEnum : SupplierTysbbSupportTaxTypeEnum.values()) {
            if (supportTaxTypeEnum.getSupplier() == supplier && supportTaxTypeEnum.getDeclareType() == declareType) {
                return supportTaxTypeEnum;
            }
        }

        return null;
    }

}
