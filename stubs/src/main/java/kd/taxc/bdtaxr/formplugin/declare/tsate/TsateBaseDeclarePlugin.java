package kd.taxc.bdtaxr.formplugin.declare.tsate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineBusinessDataServiceHelper;

/**
 * 替身：税务云 bdtaxr 应用的税企直连申报列表插件基类 TsateBaseDeclarePlugin（该应用无法获得，按子类的调用写出）。
 * 负责申报列表共同的组织过滤：取过滤中选择的组织、按所选组织缓存当前申报渠道、税务机关 F7 只列一级税务机关。
 */
public abstract class TsateBaseDeclarePlugin extends AbstractListPlugin {

    private static final String ORG_FILTER_KEY = "org.id";

    /**
     * 绑定数据后，按过滤中第一个组织的顶层税务机关（及所选申报类型）确定当前申报渠道，放入页面缓存 current_channel
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Long> orgIds = getOrgFromFilter();
        String channel = orgIds.isEmpty() ? null : getChannelNumber(orgIds.get(0), getFilterValue("type"));
        if (channel == null) {
            getPageCache().remove("current_channel");
        } else {
            getPageCache().put("current_channel", channel);
        }
    }

    /**
     * 税务机关 F7 只列出一级税务机关
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("bastax_taxorgan".equals(args.getRefEntityId())) {
            args.getCustomQFilters().add(new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L)));
        }
    }

    /**
     * 列表过滤中选择的组织；未选择时为空列表
     */
    protected List<Long> getOrgFromFilter() {
        List<Long> orgIds = new ArrayList<>();
        ControlFilters filters = ((IListView) getView()).getControlFilters();
        List<Object> values = filters == null ? null : filters.getFilter(ORG_FILTER_KEY);
        if (values != null) {
            for (Object value : values) {
                if (value != null && !String.valueOf(value).trim().isEmpty()) {
                    orgIds.add(Long.parseLong(String.valueOf(value).trim()));
                }
            }
        }
        return orgIds;
    }

    private String getFilterValue(String key) {
        ControlFilters filters = ((IListView) getView()).getControlFilters();
        List<Object> values = filters == null ? null : filters.getFilter(key);
        return values == null || values.isEmpty() || values.get(0) == null ? null : String.valueOf(values.get(0));
    }

    /**
     * 组织顶层税务机关已启用的申报渠道编码（给出申报类型时按类型取）
     */
    private static String getChannelNumber(Long orgId, String declareType) {
        Long taxOrganId = TaxcCombineBusinessDataServiceHelper.queryTopTaxauthorityByOrgId(orgId).getData();
        if (taxOrganId == null) {
            return null;
        }
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("taxorgancopy.fbasedataid", "=", taxOrganId));
        if (declareType != null && !declareType.isEmpty()) {
            filter.and(new QFilter("taxtypecopy.fbasedataid", "=", declareType));
        }
        DynamicObject row = QueryServiceHelper.queryOne("tsate_declare_channel", "declarechannel.number", new QFilter[]{filter});
        return row == null ? null : row.getString("declarechannel.number");
    }
}
