/*
 * Works out which declaration channel applies to an organization. Most paths start from
 * organization info carrying a taxofficeid, build the chain from that tax office up through its
 * parents, and match channel configurations whose tax-office rows contain any office in the chain,
 * nearest office first. The public methods differ in how they filter and shape the matches:
 * channel item lists per organization, a channel per declaration chosen by its type, the nearest
 * configuration per organization, the organizations using one channel, or the enabled declaration
 * types from the base configuration. The class keeps no state between calls.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报渠道业务：组织 -> 所属税务机关（及其上级税务机关） -> 申报渠道配置（tsate_declare_channel）、申报基础配置（tsate_declare_base）
 */
public class TsateChannelBusiness {

    private static final String ENTITY_CHANNEL_CONFIG = "tsate_declare_channel";

    private static final String ENTITY_DECLARE_BASE = "tsate_declare_base";

    private static final String ENTITY_TAXORGAN = "bastax_taxorgan";

    private static final String ENTITY_DECLARE_MAIN = "tsate_declare_query_list";

    /**
     * taxorgancopy and taxtypecopy are row collections whose entries are read through fbasedataid.
     */
    private static final String CHANNEL_CONFIG_FIELDS = "id,enable,declarechannel,taxorgancopy,taxtypecopy";

    /**
     * 查询组织信息及其所属税务机关（含上级）配置的申报渠道，按组织id分组
     *
     * @param isTaxPayer   是否纳税主体，为 null 时不判断
     * @param enable       组织是否启用，为 null 时不判断
     * @param configEnable 渠道配置是否启用，为 null 时不判断
     * @return [id, number, nsrsbh, istaxpayer, status, taxofficeid, ..., channelinfos:[channelid, channelnumber, channelname, declaretype]]
     */
    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(List<Long> orgIds, Boolean isTaxPayer,
                                                                        Boolean enable, Boolean configEnable) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // The per-organization maps from getOrgInfo are enriched in place with channelinfos and
        // returned.
        Map<Long, Map<String, Object>> orgInfos = TctbTaxMainBusiness.getOrgInfo(orgIds, isTaxPayer, enable);
        // Channel configs are loaded once with the configEnable filter only and matched to each
        // organization in memory.
        DynamicObject[] configs = loadChannelConfig(configEnable, null);
        Map<Long, List<Long>> chains = getTaxofficeChains(getTaxofficeIds(orgInfos.values()));
        for (Map<String, Object> orgInfo : orgInfos.values()) {
            List<Map<String, Object>> channelInfos = new ArrayList<>(4);
            // An organization whose taxofficeid is null or 0 has no chain, so it gets an empty
            // channelinfos list.
            for (DynamicObject config : matchConfigs(chains.get((Long) orgInfo.get("taxofficeid")), configs)) {
                // Configs from nearer tax offices are added first, so earlier items in
                // channelinfos come from nearer offices.
                channelInfos.addAll(toChannelInfos(config));
            }
            orgInfo.put("channelinfos", channelInfos);
        }
        return orgInfos;
    }

    /**
     * 同 getDeclareConfigByOrgId，按组织编码查询与分组
     */
    public static Map<String, Map<String, Object>> getDeclareConfigByOrgNumber(Set<String> orgNumbers, Boolean isTaxPayer,
                                                                              Boolean enable, Boolean configEnable) {
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        DynamicObjectCollection orgs = BastaxTaxorgBusiness.getByNumber(orgNumbers, isTaxPayer, enable);
        // Numbers are resolved to ids and the id-based lookup is reused; isTaxPayer and enable are
        // applied in both steps.
        List<Long> orgIds = orgs.stream().map(org -> org.getLong("id")).distinct().collect(Collectors.toList());
        for (Map<String, Object> orgInfo : getDeclareConfigByOrgId(orgIds, isTaxPayer, enable, configEnable).values()) {
            // The results are rekeyed by the number in each info map; if two entries share a
            // number, the later one replaces the earlier.
            result.put((String) orgInfo.get("number"), orgInfo);
        }
        return result;
    }

    /**
     * 申报表所用的申报渠道：按申报表组织与申报类型匹配渠道配置，未配置时为 null
     */
    public static Map<Long, SupplierEnum> getDeclareChannel(List<Long> declareIds) {
        // The collected organization configs go into a throwaway map.
        return getDeclareChannel(declareIds, new HashMap<>(8));
    }

    /**
     * 申报表所用的申报渠道，同时把组织的渠道配置信息（按组织id）放入 channelInfos
     */
    public static Map<Long, SupplierEnum> getDeclareChannel(List<Long> declareIds, Map<Long, Map<String, Object>> channelInfos) {
        Map<Long, SupplierEnum> result = new HashMap<>(8);
        if (declareIds == null || declareIds.isEmpty()) {
            return result;
        }
        // Declaration ids that are not found are absent from the result rather than mapped to
        // null.
        DynamicObjectCollection declares = QueryServiceHelper.query(ENTITY_DECLARE_MAIN, "id,org,type",
                new QFilter[]{new QFilter("id", QCP.in, declareIds)});
        List<Long> orgIds = declares.stream().map(declare -> declare.getLong("org")).distinct().collect(Collectors.toList());
        // Only taxpayer, enabled organizations with enabled channel configs count; declarations of
        // any other organization get null.
        Map<Long, Map<String, Object>> configs = getDeclareConfigByOrgId(orgIds, true, true, true);
        // Filled as a second output for callers that also need the organization configs.
        channelInfos.putAll(configs);
        for (DynamicObject declare : declares) {
            SupplierEnum supplier = null;
            Map<String, Object> orgInfo = configs.get(declare.getLong("org"));
            if (orgInfo != null) {
                String declareType = declare.getString("type");
                for (Map<String, Object> item : (List<Map<String, Object>>) orgInfo.get("channelinfos")) {
                    // A declaration matches only an item whose declaretype equals its own type,
                    // and the first match wins. For example, type X with items [office A: X to c1,
                    // parent B: X to c2] yields c1. Items without declaretype never match here.
                    if (declareType != null && declareType.equals(item.get("declaretype"))) {
                        supplier = SupplierEnum.valueOfCode((String) item.get("channelnumber"));
                        break;
                    }
                }
            }
            // Every declaration that was found gets a key, with null when no channel matched.
            result.put(declare.getLong("id"), supplier);
        }
        return result;
    }

    /**
     * 组织所属税务机关（含上级）启用的、属于这些渠道的申报渠道配置，每个组织取最近的一条
     *
     * @return key:组织id，value:tsate_declare_channel 数据
     */
    public static Map<Long, DynamicObject> getChannel(List<Long> orgIds, List<String> channelNumbers) {
        Map<Long, DynamicObject> result = new HashMap<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // Unlike getDeclareConfigByOrgId, no taxpayer or enable filter is applied to the
        // organizations here.
        Map<Long, Map<String, Object>> orgInfos = TctbTaxMainBusiness.getOrgInfo(orgIds, null, null);
        // Only enabled configs are loaded; a null or empty channelNumbers list leaves the channel
        // unfiltered.
        DynamicObject[] configs = loadChannelConfig(Boolean.TRUE, channelNumbers);
        Map<Long, List<Long>> chains = getTaxofficeChains(getTaxofficeIds(orgInfos.values()));
        for (Map.Entry<Long, Map<String, Object>> entry : orgInfos.entrySet()) {
            List<DynamicObject> matched = matchConfigs(chains.get((Long) entry.getValue().get("taxofficeid")), configs);
            if (!matched.isEmpty()) {
                // Index 0 is the config attached to the nearest tax office in the chain.
                result.put(entry.getKey(), matched.get(0));
            }
        }
        return result;
    }

    /**
     * 配置了该渠道的组织（纳税主体、启用），组织信息中 valueChannel 为该渠道的配置项
     */
    public static Map<Long, Map<String, Object>> getValueOrgs(List<Long> orgIds, SupplierEnum supplier) {
        Map<Long, Map<String, Object>> result = new HashMap<>(8);
        // The organization maps returned by the lookup are modified in place by adding
        // valueChannel.
        for (Map.Entry<Long, Map<String, Object>> entry : getDeclareConfigByOrgId(orgIds, true, true, true).entrySet()) {
            Map<String, Object> orgInfo = entry.getValue();
            for (Map<String, Object> item : (List<Map<String, Object>>) orgInfo.get("channelinfos")) {
                // supplier must not be null. Because items are ordered nearest office first,
                // valueChannel is the first item for this channel.
                if (supplier.getCode().equals(item.get("channelnumber"))) {
                    orgInfo.put("valueChannel", item);
                    result.put(entry.getKey(), orgInfo);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 组织所属税务机关（含上级）在申报基础配置中启用的申报类型编码
     */
    public static Set<String> getOrgDeclareTypeFromBaseConfig(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashSet<>(0);
        }
        Map<Long, Map<String, Object>> orgInfos = TctbTaxMainBusiness.getOrgInfo(orgIds, null, null);
        Set<Long> taxofficeIds = new HashSet<>(8);
        // Offices from all the organizations' chains are merged, so the result is a union over the
        // given organizations, not a per-organization set.
        for (List<Long> chain : getTaxofficeChains(getTaxofficeIds(orgInfos.values())).values()) {
            taxofficeIds.addAll(chain);
        }
        // Returning here keeps an empty id set out of the in filter.
        if (taxofficeIds.isEmpty()) {
            return new HashSet<>(0);
        }
        return getDeclareTypeFromBaseConfig(new QFilter("taxorgan", QCP.in, taxofficeIds));
    }

    /**
     * 申报基础配置中启用的全部申报类型编码
     */
    public static Set<String> getAllDeclareTYpeFromBaseConfig() {
        return getDeclareTypeFromBaseConfig(null);
    }

    private static Set<String> getDeclareTypeFromBaseConfig(QFilter filter) {
        // Only enabled base configs count, with the enable field compared to the text 1.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        if (filter != null) {
            enableFilter.and(filter);
        }
        DynamicObject[] bases = BusinessDataServiceHelper.load(ENTITY_DECLARE_BASE, "id,taxorgan,sblx,enable",
                new QFilter[]{enableFilter});
        Set<String> types = new HashSet<>(16);
        for (DynamicObject base : bases) {
            for (DynamicObject row : base.getDynamicObjectCollection("sblx")) {
                // sblx rows reference declaration types through fbasedataid, and empty references
                // are skipped.
                DynamicObject type = row.getDynamicObject("fbasedataid");
                if (type != null) {
                    types.add(type.getString("number"));
                }
            }
        }
        return types;
    }

    private static DynamicObject[] loadChannelConfig(Boolean enable, Collection<String> channelNumbers) {
        List<QFilter> filters = new ArrayList<>(2);
        if (enable != null) {
            // true maps to "1" and false to "0"; a null enable adds no filter.
            filters.add(new QFilter("enable", QCP.equals, enable ? "1" : "0"));
        }
        if (channelNumbers != null && !channelNumbers.isEmpty()) {
            filters.add(new QFilter("declarechannel.number", QCP.in, channelNumbers));
        }
        return BusinessDataServiceHelper.load(ENTITY_CHANNEL_CONFIG, CHANNEL_CONFIG_FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * 按税务机关由近及远（本级、上级……）匹配渠道配置，去重
     */
    private static List<DynamicObject> matchConfigs(List<Long> chain, DynamicObject[] configs) {
        // LinkedHashSet keeps first-seen order and drops repeats. A config that lists several
        // offices of the same chain therefore appears only at its nearest position.
        Set<DynamicObject> matched = new LinkedHashSet<>(4);
        if (chain == null) {
            return new ArrayList<>(0);
        }
        // Looping over the chain on the outside gives nearest-first order. For example, chain [A,
        // B] with c1 on A and c2 on B gives [c1, c2].
        for (Long taxofficeId : chain) {
            for (DynamicObject config : configs) {
                for (DynamicObject row : config.getDynamicObjectCollection("taxorgancopy")) {
                    DynamicObject taxoffice = row.getDynamicObject("fbasedataid");
                    if (taxoffice != null && taxofficeId.equals(taxoffice.getLong("id"))) {
                        matched.add(config);
                        // Stops scanning this config's office rows once one of them matches.
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(matched);
    }

    /**
     * 渠道配置展开为配置项：每个申报类型一项，未配置申报类型时一项（不含 declaretype）
     */
    private static List<Map<String, Object>> toChannelInfos(DynamicObject config) {
        DynamicObject channel = config.getDynamicObject("declarechannel");
        // A config without a channel contributes no items.
        if (channel == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> items = new ArrayList<>(4);
        DynamicObjectCollection types = config.getDynamicObjectCollection("taxtypecopy");
        for (DynamicObject row : types) {
            DynamicObject type = row.getDynamicObject("fbasedataid");
            if (type != null) {
                Map<String, Object> item = newChannelInfo(channel);
                item.put("declaretype", type.getString("number"));
                items.add(item);
            }
        }
        // A config with no declaration types still yields one item without declaretype. The
        // channel is then listed, but it matches no declaration in getDeclareChannel.
        if (items.isEmpty()) {
            items.add(newChannelInfo(channel));
        }
        return items;
    }

    private static Map<String, Object> newChannelInfo(DynamicObject channel) {
        Map<String, Object> item = new HashMap<>(8);
        item.put("channelid", channel.getLong("id"));
        item.put("channelnumber", channel.getString("number"));
        item.put("channelname", channel.getString("name"));
        return item;
    }

    private static Set<Long> getTaxofficeIds(Collection<Map<String, Object>> orgInfos) {
        Set<Long> ids = new HashSet<>(8);
        for (Map<String, Object> orgInfo : orgInfos) {
            Long taxofficeId = (Long) orgInfo.get("taxofficeid");
            // 0 is treated like null, as no tax office.
            if (taxofficeId != null && taxofficeId != 0L) {
                ids.add(taxofficeId);
            }
        }
        return ids;
    }

    /**
     * 税务机关及其各级上级税务机关（由近及远）
     *
     * @return key:税务机关id，value:[本级id, 上级id, ...]
     */
    private static Map<Long, List<Long>> getTaxofficeChains(Set<Long> taxofficeIds) {
        // Maps each visited office id to its parent id, or to 0 when the office is not found.
        Map<Long, Long> parents = new HashMap<>(16);
        Set<Long> pending = new HashSet<>(taxofficeIds);
        // Climbs one level per round. Each round queries all pending offices at once, then queues
        // the parents not seen yet, until no new ids remain. The containsKey check also ends the
        // climb on cyclic parent data.
        while (!pending.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_TAXORGAN, "id,parent",
                    new QFilter[]{new QFilter("id", QCP.in, pending)});
            for (Long id : pending) {
                // Pre-filling with 0 marks ids missing from bastax_taxorgan as visited and ends
                // their chain there.
                parents.put(id, 0L);
            }
            for (DynamicObject row : rows) {
                parents.put(row.getLong("id"), row.getLong("parent"));
            }
            pending = new HashSet<>(4);
            for (Long parent : parents.values()) {
                if (parent != null && parent != 0L && !parents.containsKey(parent)) {
                    pending.add(parent);
                }
            }
        }
        Map<Long, List<Long>> chains = new HashMap<>(8);
        for (Long taxofficeId : taxofficeIds) {
            List<Long> chain = new ArrayList<>(4);
            Long id = taxofficeId;
            // The walk stops at 0, at an id with no entry, or at an id already in the chain. For
            // example, parents {5 to 3, 3 to 1, 1 to 0} turn 5 into [5, 3, 1].
            while (id != null && id != 0L && !chain.contains(id)) {
                chain.add(id);
                id = parents.get(id);
            }
            // Each requested id maps to a chain that starts with itself.
            chains.put(taxofficeId, chain);
        }
        return chains;
    }
}
