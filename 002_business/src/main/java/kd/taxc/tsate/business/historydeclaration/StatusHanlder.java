/*
 * After a history-declaration import, finds the tax bureau declaration record for the same
 * organisation, tax period start, tax period end and template type. It then sets that record's
 * compare and convert statuses to "noneed" and saves it. Only post is overridden, so the pre stage
 * does nothing here.
 */
package kd.taxc.tsate.business.historydeclaration;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.annotation.TemplateType;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * @description: 历史申报导入后，对比&转换状态改成无需执行
 */
@TemplateType({"zdsybs_yd"})
public class StatusHanlder implements IHistoryDeclarationHanlde {

    private static final String ORGID = "orgId";
    private static final String TEMPLATETYPE = "templateType";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    @Override
    public void post(Map<String, Object> paramMap, Map<String, Object> declarationData) {
        // An absent templateType key yields "NONE" and ends the hook before any query or parsing.
        String templateType = (String) paramMap.getOrDefault(TEMPLATETYPE, "NONE");
        if ("NONE".equals(templateType)) { return; }
        // orgId, skssqq and skssqz must all be present, because toString is called on each. orgId
        // must parse as a long, and the two period strings go through DateUtils.stringToDate.
        Long orgId = Long.parseLong(paramMap.get(ORGID).toString());
        Date skssqq = DateUtils.stringToDate(paramMap.get(SKSSQQ).toString());
        Date skssqz = DateUtils.stringToDate(paramMap.get(SKSSQZ).toString());
        QFilter filter = new QFilter("org",QCP.equals,orgId);
        filter.and(SKSSQQ,QCP.equals,skssqq);
        filter.and(SKSSQZ,QCP.equals,skssqz);
        filter.and("type",QCP.equals,templateType);
        // Only id and the two status fields are loaded, since the update touches nothing else.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bdtaxr_taxbureau_sbb", "id,comparestatus,convertstatus", new QFilter[] {filter});
        // When no record matches, nothing is changed.
        if (dyn != null) {
            dyn.set("comparestatus", "noneed");
            dyn.set("convertstatus", "noneed");
            SaveServiceHelper.update(dyn);
        }
    }
}
