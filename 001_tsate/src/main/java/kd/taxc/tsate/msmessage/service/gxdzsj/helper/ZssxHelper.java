/*
 * Resolves a tax-bureau levy item or levy category to the system record. It first queries for an
 * exact code match and, only when that finds nothing, falls back to a name lookup in
 * TsateZspmAndZsxmBusiness. Both methods are stateless statics and return null when neither step
 * matches.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;

import org.apache.commons.lang3.StringUtils;

/**
 * 税局征收项目、征收品目与系统税种、品目的对应：先按编码匹配，匹配不到按名称匹配
 */
public class ZssxHelper {

    /**
     * Entity queried by code for levy items; the category lookup queries
     * TsateZspmAndZsxmBusiness.META_NUMBER instead.
     */
    private static final String ZSXM_ENTITY = "bd_taxcategory";

    private ZssxHelper() {
    }

    /**
     * @param code 税局征收项目代码
     * @param name 税局征收项目名称
     * @return 系统税种（id、number、name），找不到时为 null
     */
    public static DynamicObject getZsxmByTaxofficCode(String code, String name) {
        if (StringUtils.isNotEmpty(code)) {
            DynamicObject zsxm = QueryServiceHelper.queryOne(ZSXM_ENTITY, "id,number,name",
                    new QFilter[]{new QFilter("number", QFilter.equals, code)});
            if (zsxm != null) {
                return zsxm;
            }
        }
        // An empty name skips the name lookup, so an unknown code with no name returns null
        // without a second query.
        return StringUtils.isEmpty(name) ? null : TsateZspmAndZsxmBusiness.getZsxmByName(name);
    }

    /**
     * @param code 税局征收品目代码
     * @param name 税局征收品目名称
     * @return 系统征收品目（id、number、name、taxtype.id），找不到时为 null
     */
    public static DynamicObject getZspmByTaxofficCode(String code, String name) {
        if (StringUtils.isNotEmpty(code)) {
            DynamicObject zspm = QueryServiceHelper.queryOne(TsateZspmAndZsxmBusiness.META_NUMBER, "id,number,name,taxtype.id",
                    new QFilter[]{new QFilter("number", QFilter.equals, code)});
            if (zspm != null) {
                return zspm;
            }
        }
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        // The name lookup takes a list, so the single name is wrapped in one.
        DynamicObjectCollection zspms = TsateZspmAndZsxmBusiness.getZspmByNames(Collections.singletonList(name));
        // If several categories share the name, the first row returned is used.
        return zspms == null || zspms.isEmpty() ? null : zspms.get(0);
    }
}
