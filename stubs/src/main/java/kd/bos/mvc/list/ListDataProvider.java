package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 替身：苍穹平台列表取数器：按过滤条件从库里取列表实体的一页行（单据头字段）。
 */
public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /**
     * 取一页数据：从 start 行起最多 limit 行。
     */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.append(fields.length() == 0 ? "" : ",").append(property.getName());
            }
        }
        List<QFilter> filters = getQFilters();
        // Every matching row is loaded with all non-entry fields, and the page is then cut out in
        // memory instead of by a paged query; a start past the end gives an empty page.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, fields.toString(),
                filters.toArray(new QFilter[0]));
        List<DynamicObject> page = Arrays.asList(rows).subList(Math.min(start, rows.length),
                (int) Math.min((long) start + limit, rows.length));
        return new DynamicObjectCollection(type, null, page);
    }
}
