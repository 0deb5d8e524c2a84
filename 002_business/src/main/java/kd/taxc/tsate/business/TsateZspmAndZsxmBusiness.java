/*
 * Looks up tax items in tpo_zspm and tax categories in bd_taxcategory by name, and picks one item
 * when several share a name. getZspmByNames returns rows that include taxtype.id, which
 * getZspmCheckTaxtype reads to choose the item whose tax type matches.
 */
package kd.taxc.tsate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 根据字段类型和税种品目查询税种类型信息
 *
 */
public class TsateZspmAndZsxmBusiness {
	
	public final static String TAX_TYPE="taxtype";
	public final static String NAME="name";
	public final static String ID="id";
	public final static String META_NUMBER = "tpo_zspm";

    public static DynamicObjectCollection getZspmByNames(List<String> names) {
        QFilter filter = new QFilter(NAME, QCP.in, names);
        // Each row carries taxtype.id, the field getZspmCheckTaxtype compares against.
        return QueryServiceHelper.query(META_NUMBER, "id,number,name,taxtype.id", new QFilter[] {filter});
    }

    public static DynamicObject[] getAllZspm() {
        // A null filter array loads every tpo_zspm record with all of its fields.
        return BusinessDataServiceHelper.load(META_NUMBER, MetadataUtil.getAllFieldString(META_NUMBER), null);
    }

    public static DynamicObject getZsxmByName(String name) {
        QFilter filter = new QFilter(NAME, QFilter.equals, name);
        return QueryServiceHelper.queryOne("bd_taxcategory", "id,number,name",new QFilter[] {filter});
    }
    public static DynamicObjectCollection getZsxmByNames(List<String> names) {
        QFilter filter = new QFilter(NAME, QCP.in, names);
        return QueryServiceHelper.query("bd_taxcategory", "id,number,name",new QFilter[] {filter});
    }

    /**
     * 根据税种品目的类型获取税种品目id
     * @param zspms
     * @param taxtype
     * @return
     */
    public static Long getZspmCheckTaxtype(List<DynamicObject> zspms, Long taxtype) {
        Long zspmId = null;
        if(CollectionUtils.isEmpty(zspms)){
            return null;
        }
        // A single item or a null taxtype skips matching and returns the first id. Otherwise the
        // first item whose taxtype.id equals taxtype wins, with the first item as the fallback.
        // Example: for [A(type 5), B(type 7)], taxtype 7 gives B's id and taxtype 9 gives A's.
        if (zspms.size() != 1 && taxtype != null) {
            for (DynamicObject zspm : zspms) {
                if (taxtype.equals(zspm.getLong("taxtype.id"))) {
                    zspmId = zspm.getLong("id");
                    break;
                }
            }
            if (zspmId == null) {
                zspmId = zspms.get(0).getLong("id");
            }
            return zspmId;
        } else {
            return zspms.get(0).getLong("id");
        }
    }

}
