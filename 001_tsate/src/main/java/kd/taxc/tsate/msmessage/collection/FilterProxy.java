/*
 * Singleton registry that routes collection filter callbacks to a filter chosen by template id.
 * The static initializer fills two maps once, at class load. The first map serves pre, the
 * four-argument post and get. The second map serves only the three-argument post. Some filter
 * instances are shared by both maps, while others, such as FilterFcjtdsys, are reachable only
 * through the three-argument post.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.HashMap;
import java.util.Map;

final class FilterProxy implements ISbbCollectionFilter {

    private static FilterProxy filterProxy = new FilterProxy();
    /**
     * Both maps are keyed by each filter's name(); a filter registered later under the same name
     * replaces the earlier one.
     */
    private Map<String, ISbbCollectionFilter> map = new HashMap<>(8);
    private Map<String, ISbbCollectionFilter> map2 = new HashMap<>(8);

    static {
        // Must follow the filterProxy assignment, which textually precedes this block, or
        // addFilters would run on a null instance.
        filterProxy.addFilters();
    }

    public static FilterProxy instance() {
        return filterProxy;
    }

    private void addFilters() {
        FilterQYSDSJB filterQYSDSJB = new FilterQYSDSJB();
        FilterFR0004 filterFR0004 = new FilterFR0004();
        FilterQTSFFSSTYSBB filterQTSFFSSTYSBB = new FilterQTSFFSSTYSBB();
        FilterQTSFTYSBB filterQTSFTYSBB = new FilterQTSFTYSBB();

        addFilter(new FilterFR0001());
        addFilter(new FilterFR0002());
        addFilter(new FilterFR0003());
        addFilter(filterFR0004);
        addFilter(filterQYSDSJB);
        addFilter(new FilterZZSYJSKB());
        addFilter(filterQTSFFSSTYSBB);
        addFilter(filterQTSFTYSBB);

        addFilter2(filterQTSFFSSTYSBB);
        addFilter2(filterQTSFTYSBB);
        addFilter2(new FilterZZYBNSRYHHZ());
        addFilter2(new FilterZZSYBNSR());
        addFilter2(filterQYSDSJB);
        addFilter2(filterFR0004);
        addFilter2(new FilterFcjtdsys());
        addFilter2(new FilterFR0011());
        addFilter2(new FilterCCXWS());
    }

    private void addFilter(ISbbCollectionFilter filter) {
        map.put(filter.name(), filter);
    }

    private void addFilter2(ISbbCollectionFilter filter) {
        map2.put(filter.name(), filter);
    }

    /**
     * Looks up only the first map, so filters added only through addFilter2 are not returned here.
     */
    public static ISbbCollectionFilter get(String templateId) {
        return instance().map.get(templateId);
    }

    @Override
    public String name() {
        // The proxy is never registered in its own maps, so this null name is not used as a key.
        return null;
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId,
                       Map<Object, Object> returnMap) {
        ISbbCollectionFilter target = map.get(templateId);
        if (target == null) {
            // With no registered filter, pre returns true; otherwise the result comes from the
            // target's own pre.
            return true;
        }
        return target.pre(templateId, businessId, entityId, returnMap);
    }

    @Override
    public void post(String templateId, String businessId, String entityId,
                     Map<Object, Object> returnMap) {
        ISbbCollectionFilter target = map.get(templateId);
        if (target != null) {
            target.post(templateId, businessId, entityId, returnMap);
        }
    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        ISbbCollectionFilter target = map2.get(templateId);
        if (target != null) {
            target.post(templateId, businessId, returnMap);
        }
    }
}
