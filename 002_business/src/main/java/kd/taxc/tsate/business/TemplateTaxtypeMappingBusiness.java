/*
 * Resolves the tax type linked to a declaration template type through the enabled
 * tsate_taxtype_mapping record. Both resolvers load the mapping and return the number or id of its
 * single linked tax type. They fall back to an empty string or 0L for the CCXWS declare type, for
 * a missing mapping, or when more than one tax type is linked.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报表税种映射
 */
public class TemplateTaxtypeMappingBusiness {

    private static final String MATE_NUMBER = "tsate_taxtype_mapping";

    public static DynamicObject getMappingObjByTepType(String type) {
        QFilter filter = new QFilter("templatetype.fbasedataid.number", "=", type).and(new QFilter("enable", "=", "1"));
        // Loads all mapping fields plus the number and reference of the multi-valued taxtype
        // field, which the resolvers read.
        String queryFields = MetadataUtil.getAllFieldString(MATE_NUMBER) + ",taxtype.fbasedataid.number,taxtype.fbasedataid";
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("tsate_taxtype_mapping",
                queryFields,
                filter.toArray());
        return obj;
    }

    public static String getTaxcTypeObjByTepType(String type) {
        if(DeclareTypeEnum.CCXWS.getCode().equals(type)){
            return "";
        }
        DynamicObject mapping = getMappingObjByTepType(type);
        if (mapping == null) {
            return "";
        }
        DynamicObjectCollection taxtypes = mapping.getDynamicObjectCollection("taxtype");
        // Several linked tax types are treated as ambiguous, so the caller gets the empty fallback
        // instead of an arbitrary one.
        if (taxtypes.size() > 1) {
            return "";
        }
        return taxtypes.get(0).getString("fbasedataid.number");
    }

    public static Long getTaxcTypeIdObjByTepType(String type) {
        if(DeclareTypeEnum.CCXWS.getCode().equals(type)){
            return 0L;
        }
        DynamicObject mapping = getMappingObjByTepType(type);
        if (mapping == null) {
            return 0L;
        }
        DynamicObjectCollection taxtypes = mapping.getDynamicObjectCollection("taxtype");
        if (taxtypes.size() > 1) {
            return 0L;
        }
        return taxtypes.get(0).getLong("fbasedataid.id");
    }
}
