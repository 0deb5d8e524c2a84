/*
 * Resolves codes and names from export declaration data into ids of master records: currencies,
 * tax organizations, customers, measurement units, supervision records and HS goods codes. It also
 * returns the audited subset of a list of declaration bill numbers. Each lookup loads the matching
 * records and takes the id of the first one, so when several records match, load order decides
 * which one wins. A miss yields 0, except in getCurrency, which yields null, so callers must
 * handle both. The methods are static, keep no state and can be called in any order.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

import org.apache.commons.collections.CollectionUtils;

public class BgdHelper {

    /**
     * Looks up bd_currency by number. It is the only resolver here that returns null rather than 0
     * when nothing matches.
     */
    public static Long getCurrency(String code){
        QFilter f = new QFilter("number","=",code);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bd_currency","id",new QFilter[]{f});
        if(dyns.length>0){
            return dyns[0].getLong("id");
        }
        return null;
    }

    /**
     * Resolves a tax organization by unified social credit code through the tax organization
     * service. A failed call and an empty result both give 0, so the caller cannot tell them
     * apart.
     */
    public static Long getOrg(String code){
        TaxResult<List<Long>> ids = TaxcOrgDataServiceHelper.queryTaxcOrgIdByUnifiedsocialcode(Collections.singletonList(code));
        if(ids.isSuccess()){
            if(ids.getData().size()==0){
                return 0L;
            }
            return ids.getData().get(0);
        }
        return 0L;
    }

    /**
     * Declared as Object but always returns a Long: the first organization's id, or 0 when the
     * call fails, returns null data or returns an empty array.
     */
    public static Object getOrgByName(String name){
        TaxResult<DynamicObject[]> dyns=TaxcOrgDataServiceHelper.queryTaxcOrgByOrgName(Collections.singletonList(name));
        if(dyns.isSuccess()&&dyns.getData()!=null&&dyns.getData().length>0){
            return dyns.getData()[0].getLong("id");
        }
        return 0L;
    }

    public static Object getOrgByFirmName(String name){
        TaxResult<DynamicObject[]> dyns=TaxcOrgDataServiceHelper.queryTaxcOrgByFirmName(Collections.singletonList(name));
        if(dyns.isSuccess()&&dyns.getData()!=null&&dyns.getData().length>0){
            return dyns.getData()[0].getLong("id");
        }
        return 0L;
    }

    public static Long getCustomer(String code){
        QFilter f = new QFilter("number","=",code);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bd_customer","id",new QFilter[]{f});
        if(dyns.length>0){
            return dyns[0].getLong("id");
        }
        return 0L;
    }

    public static Object getCustomerByName(String name){
        QFilter f = new QFilter("name","=",name);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bd_customer","id",new QFilter[]{f});
        if(dyns.length>0){
            return dyns[0].getLong("id");
        }
        return 0L;
    }

    /**
     * Maps a supplier-specific unit code to a unit through the tdm_setting_jldw table, filtered by
     * both the code and the supplier's name, and returns the linked unitfield id.
     */
    public static Long getUnit(SupplierEnum supplier,String code){
        QFilter f = new QFilter("jldwnumber","=",code);
        f.and("suppliernumber","=",supplier.getName());
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tdm_setting_jldw","unitfield.id",new QFilter[]{f});
        if(dyns.length>0){
            return dyns[0].getLong("unitfield.id");
        }
        return 0L;
    }

    public static Long getSupervision(String code){
        QFilter f = new QFilter("number","=",code);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bastax_supervision","id",new QFilter[]{f});
        if(dyns.length>0){
            return dyns[0].getLong("id");
        }
        return 0L;
    }

    /**
     * A 10-character code is cut to its first 8 characters before lookup, so "1234567890" is
     * searched as "12345678". Codes of other lengths are used unchanged.
     */
    public static Long getGoods(Date sbrq,String code){
        if(StringUtils.isNotEmpty(code)&&code.length()==10){
            code=code.substring(0,8);
        }
        QFilter f1 = new QFilter("number", "=", code);
        QFilter f2 = new QFilter("enable", "=", "1");
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bastax_hscode", "id,startdate,enddate",
                new QFilter[]{f1,f2});
        if(dyns.length>0){
            // Without a declaration date no candidate can be checked, so the result is 0 even when
            // enabled codes exist.
            if(sbrq != null){
                for (DynamicObject goods:dyns){
                    Date start = goods.getDate("startdate");
                    Date end = goods.getDate("enddate");
                    // Records missing either bound are skipped. Both bounds are inclusive because
                    // before and after are false on equal dates, so a date equal to startdate
                    // matches.
                    if(start != null && end != null){
                        if (sbrq.before(start) || sbrq.after(end)){
                            continue;
                        }
                        return goods.getLong("id");
                    }
                }
            }
            return 0L;
        }
        return 0L;
    }

    /**
     * 筛选报关单状态为已审核的申报单号
     */
    public static List<String> getAuditedNos(List<String> exportDeclarationNos) {
        // Bill numbers that are not found, or not in status C, are simply absent from the result.
        // An empty query result gives a new empty list.
        QFilter qFilter=new QFilter("billno","in",exportDeclarationNos).and("billstatus","=", "C");
        DynamicObjectCollection exportDeclarationAuditedData = QueryServiceHelper
                .query("tdm_export_declaration","id,billno",qFilter.toArray());
        if(CollectionUtils.isEmpty(exportDeclarationAuditedData)){
            return new ArrayList<>();
        }
        return exportDeclarationAuditedData.stream().map(o -> o.getString("billno")).collect(Collectors.toList());
    }
}
