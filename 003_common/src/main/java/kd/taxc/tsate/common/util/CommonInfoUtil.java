/*
 * Reads parameter settings and resolves which channel and area settings apply to a declaration or
 * a taxpayer. The lookups share one path: declaration to its organization, organization to the tax
 * office on its tctb_tax_main record, then up the bastax_taxorgan parent chain to the top office.
 * That top office is the key for both the channel and area configuration. A step that finds
 * nothing returns null instead of throwing.
 */
package kd.taxc.tsate.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 公共信息：参数配置（tsate_param_setting）、申报表所用渠道、申报地区与上级税务机关。
 */
public class CommonInfoUtil {

    private static final String PARAM_SETTING = "tsate_param_setting";
    private static final String DECLARE_MAIN = "tcvat_nsrxx";
    private static final String TAX_MAIN = "tctb_tax_main";
    private static final String TAX_ORGAN = "bastax_taxorgan";
    private static final String DECLARE_CHANNEL = "tsate_declare_channel";
    private static final String DECLARE_BASE = "tsate_declare_base";
    private static final String DECLARE_BASE_FIELDS = "id,xzqh,isspecial,taxorgan,declarechannel,enable";

    /**
     * 全部参数配置：key -> value
     */
    public static Map<String, String> getCommonConfigInfo() {
        // An empty filter array reads every row. A key that appears twice keeps the value read
        // last.
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAM_SETTING, "key,value", new QFilter[0]);
        Map<String, String> config = new HashMap<>(64);
        for (DynamicObject row : rows) {
            config.put(row.getString("key"), row.getString("value"));
        }
        return config;
    }

    /**
     * 申报表所用的渠道配置（tsate_declare_channel）：按申报表组织的最上级税务机关与模板类型匹配启用的配置
     *
     * @param sbbId 申报主表（tcvat_nsrxx）主键
     * @return 渠道配置，未配置时为 null
     */
    public static DynamicObject getChannel(Long sbbId) {
        DynamicObject declare = getDeclare(sbbId);
        if (declare == null) {
            return null;
        }
        // This returns null when the organization has no tax main record or no tax office.
        Long topTaxOfficeId = getTopTaxOfficeByOrg(declare.getLong("org"));
        return topTaxOfficeId == null ? null : getChannel(declare, topTaxOfficeId);
    }

    private static DynamicObject getChannel(DynamicObject declare, Long topTaxOfficeId) {
        // A channel row matches only if it is enabled and its tax office entries include the top
        // office and its tax type entries include the declaration's template type.
        QFilter filter = new QFilter("enable", "=", "1")
                .and(new QFilter("taxorgancopy.fbasedataid", "=", topTaxOfficeId))
                .and(new QFilter("taxtypecopy.fbasedataid", "=", declare.getString("type")));
        // loadSingle returns a full object, so getAreaInfo can follow declarechannel as a
        // reference.
        return BusinessDataServiceHelper.loadSingle(DECLARE_CHANNEL, "id,enable,declarechannel", new QFilter[]{filter});
    }

    /**
     * 申报表的申报地区配置（tsate_declare_base：xzqh 地区、isspecial 是否特殊地区）：
     * 按最上级税务机关与申报表所用渠道匹配启用的配置
     *
     * @param sbbId 申报主表（tcvat_nsrxx）主键
     */
    public static DynamicObject getAreaInfo(Long sbbId) {
        DynamicObject declare = getDeclare(sbbId);
        if (declare == null) {
            return null;
        }
        Long topTaxOfficeId = getTopTaxOfficeByOrg(declare.getLong("org"));
        if (topTaxOfficeId == null) {
            return null;
        }
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("taxorgan", "=", topTaxOfficeId));
        // The area lookup is narrowed by channel only when a channel exists and names a
        // declarechannel. Otherwise any enabled area row for the top office can come back.
        DynamicObject channel = getChannel(declare, topTaxOfficeId);
        if (channel != null && channel.getDynamicObject("declarechannel") != null) {
            filter = filter.and(new QFilter("declarechannel", "=", channel.getDynamicObject("declarechannel").getLong("id")));
        }
        return QueryServiceHelper.queryOne(DECLARE_BASE, DECLARE_BASE_FIELDS, new QFilter[]{filter});
    }

    /**
     * 纳税人的申报地区配置：按纳税人识别号找到组织的最上级税务机关，取启用的申报地区配置
     */
    public static DynamicObject getAreaInfoByNsrsbh(String nsrsbh) {
        if (StringUtils.isBlank(nsrsbh)) {
            return null;
        }
        // The taxpayer number is matched against the unified social credit code. A missing record
        // or a zero taxoffice ends the lookup with null.
        DynamicObject taxMain = QueryServiceHelper.queryOne(TAX_MAIN, "taxoffice",
                new QFilter[]{new QFilter("taxorg.unifiedsocialcode", "=", nsrsbh)});
        if (taxMain == null || taxMain.getLong("taxoffice") == 0L) {
            return null;
        }
        Long topTaxOfficeId = getParentTaxauthorityById(taxMain.getLong("taxoffice"));
        // Unlike getAreaInfo, this lookup is never narrowed by channel.
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("taxorgan", "=", topTaxOfficeId));
        return QueryServiceHelper.queryOne(DECLARE_BASE, DECLARE_BASE_FIELDS, new QFilter[]{filter});
    }

    /**
     * 最上级（省级）税务机关：沿 bastax_taxorgan 的上级一直找到没有上级的税务机关
     *
     * @param taxOfficeId 税务机关主键
     */
    public static Long getParentTaxauthorityById(Long taxOfficeId) {
        if (taxOfficeId == null) {
            return null;
        }
        Long current = taxOfficeId;
        // visited stops a looping chain. For 5 with parent 6 and 6 with parent 5, the loop visits
        // 5 and 6, then cannot add 5 again and returns 5.
        Set<Long> visited = new HashSet<>(8);
        while (visited.add(current)) {
            DynamicObject office = QueryServiceHelper.queryOne(TAX_ORGAN, "id,parent",
                    new QFilter[]{new QFilter("id", "=", current)});
            // The walk stops at a parent of 0 or an id that is not found. For 30 with parent 20,
            // 20 with parent 10 and 10 with no parent, it returns 10; an unknown 30 is returned as
            // is.
            if (office == null || office.getLong("parent") == 0L) {
                break;
            }
            current = office.getLong("parent");
        }
        return current;
    }

    private static DynamicObject getDeclare(Long sbbId) {
        if (sbbId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(DECLARE_MAIN, "id,org,type", new QFilter[]{new QFilter("id", "=", sbbId)});
    }

    /**
     * A taxoffice of 0 means none is set, so this returns null instead of walking up from 0.
     */
    private static Long getTopTaxOfficeByOrg(long orgId) {
        DynamicObject taxMain = QueryServiceHelper.queryOne(TAX_MAIN, "taxoffice",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (taxMain == null || taxMain.getLong("taxoffice") == 0L) {
            return null;
        }
        return getParentTaxauthorityById(taxMain.getLong("taxoffice"));
    }
}
