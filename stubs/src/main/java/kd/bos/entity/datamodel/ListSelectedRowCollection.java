package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 替身：苍穹平台列表选中行集合。
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /**
     * 选中行的单据主键，去重，按选中顺序。
     */
    public Object[] getPrimaryKeyValues() {
        Set<Object> values = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            values.add(row.getPrimaryKeyValue());
        }
        return values.toArray();
    }

    /**
     * 选中行的分录主键（有分录主键的行），按选中顺序。
     */
    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> values = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                values.add(row.getEntryPrimaryKeyValue());
            }
        }
        return values.toArray();
    }
}
