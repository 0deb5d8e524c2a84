/*
 * Reads tax-main data (tctb_tax_main) for organisations, keyed either by unified social credit
 * code (nsrsbh) or by organisation id. Some lookups go through TaxcMainDataServiceHelper and
 * others query the table directly. getOrgInfo merges two sources into one map per organisation:
 * base tax-org attributes from BastaxTaxorgBusiness, and tax-office fields from the tax-main
 * records. Lookups that find nothing return null; getByNsrshb is the one method that can instead
 * throw, when its TaxResult fails the check.
 */
package kd.taxc.tsate.business;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TctbTaxMainBusiness {
    /**
     * Returns raw rows holding the credit code, tax office id and tax office long number, so a
     * code matched by several tax-main records yields several rows.
     */
    public static DynamicObjectCollection getByNsrsbh(List<String> nsrsbhList) {
        QFilter qFilter = new QFilter("taxorg.unifiedsocialcode","in",nsrsbhList);
        DynamicObjectCollection collections = QueryServiceHelper.query("tctb_tax_main",
                "taxorg.unifiedsocialcode,taxoffice.id,taxoffice.longnumber",
                new QFilter[]{qFilter});
        return collections;
    }

    public static List<DynamicObject> getByOrgId(List<Long> ogrIds) {
        return (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(ogrIds).getData();
    }

    /**
     * A blank code returns null without calling the helper. A failed TaxResult is turned into an
     * exception by checkTaxResultAndThrowEx before its data is read, and a missing record gives
     * null.
     */
    public static DynamicObject getByNsrshb(String nsrshb) {
        if (StringUtils.isBlank(nsrshb)) {
            return null;
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(nsrshb);
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(result);
        if (result.getData() == null) {
            return null;
        }
        return  result.getData();
    }
    /**
     * Only the first record for the organisation is returned; a null or empty result list gives
     * null.
     */
    public static DynamicObject getByOrgId(Long orgId) {
        List<DynamicObject> list = (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(Collections.singletonList(orgId)).getData();
        if(list != null && list.size()>0){
            return list.get(0);
        }else{
            return null;
        }

    }
    /**
     * 查询组织信息并补充税务机关信息
     */
    public static Map<Long, Map<String,Object>> getOrgInfo(Collection<Long> orgIds, Boolean isTaxPayer, Boolean enable) {
        Map<Long, Map<String, Object>> orgMaps = new HashMap<>(8);
        // The map is filled in two passes. The first pass creates one entry per org row, holding
        // its taxpayer flag, status, number and credit code. The second pass adds the tax office
        // id, number and name to those entries.
        DynamicObjectCollection dyns = BastaxTaxorgBusiness.getByIds(orgIds, isTaxPayer, enable);
        for (DynamicObject dyn : dyns) {
            Long orgid = dyn.getLong("id");
            Map<String, Object> orgMap = orgMaps.computeIfAbsent(orgid, key->new HashMap<>(8));
            orgMap.put("istaxpayer", dyn.getBoolean("istaxpayer"));
            orgMap.put("id", orgid);
            orgMap.put("status", dyn.getString("status"));
            orgMap.put("number", dyn.getString("org.number"));
            orgMap.put("nsrsbh", dyn.getString("unifiedsocialcode"));

        }
        // The second query is limited to the ids gathered in the first pass, so organisations not
        // returned by BastaxTaxorgBusiness get no tax-office data.
        QFilter qFilter = new QFilter("orgid.id","in",orgMaps.keySet());
        StringBuilder filds =new StringBuilder();
        filds.append("orgid.id,taxoffice.id,taxoffice.name,taxoffice.number,taxoffice.longnumber");
        DynamicObjectCollection collections = QueryServiceHelper.query("tctb_tax_main",
                filds.toString(),
                new QFilter[]{qFilter});

        for (DynamicObject dyn : collections) {
            Long orgId = dyn.getLong("orgid.id");
            Map<String, Object> orgMap = orgMaps.computeIfAbsent(orgId, key->new HashMap<>(8));
            orgMap.put("taxofficeid", dyn.getLong("taxoffice.id"));
            orgMap.put("taxofficenumber", dyn.getString("taxoffice.number"));
            orgMap.put("taxofficename", dyn.getString("taxoffice.name"));
        }
        return orgMaps;
    }

    public static String getTripleAggrementInfo(Long orgId){
        TaxResult<DynamicObject> r = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        DynamicObject d = r.getData();
        if(null != d){
            DynamicObjectCollection objs = d.getDynamicObjectCollection("entryentity");
            if(CollectionUtils.isNotEmpty(objs)){
                // Only the first entry row flagged taxacct supplies the agreement. If there is no
                // such row, or no tax-main record, the result is null.
                Optional<DynamicObject> optional = objs.stream().filter(a -> a.getBoolean("taxacct")).findFirst();
                if(optional.isPresent()){
                    return optional.get().getString("tripleaggrement");
                }
            }
        }
        return  null;

    }
}
