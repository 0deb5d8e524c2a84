/*
 * Loads rows of an entity through QueryServiceHelper and stores them in the pool under the given
 * key as a list of plain maps, one per row. This happens only when the guard filter passes
 * Condition.check; a null guard always passes, and a skipped query leaves any earlier value under
 * the key.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FetchData {

    private Context context;

    private Condition condition;

    public FetchData(Context context, Condition condition) {
        this.context = context;
        this.condition = condition;
    }

    public void query(String dataKey, String entityName, String[] selectfilds, QFilter[] filters) {
        this.query(null, dataKey, entityName, selectfilds, filters);
    }

    public void query(QFilter conditionQ, String dataKey, String entityName, String[] selectfilds, QFilter[] filters) {
        if(!condition.check(conditionQ)){
            return;
        }
        // The selected fields are joined with commas, e.g. {"number","org.name"} becomes
        // "number,org.name".
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< selectfilds.length; i++){
            sb.append(selectfilds[i]);
            if(i != selectfilds.length - 1){
                sb.append(",");
            }
        }
        DynamicObjectCollection datas = QueryServiceHelper.query(entityName, sb.toString(), filters);
        List<Map<String, Object>> list = new ArrayList<>();
        for(DynamicObject obj : datas){
            Map<String, Object> item = new HashMap<String, Object>(4);
            for(String filds : selectfilds){
                // Dots become underscores in pool keys, so org.name is stored as org_name;
                // Calculate splits paths on dots and could not address a key that contains one.
                String poolfilds = filds.replace(".","_");
                item.put(poolfilds, obj.get(filds));
            }
            list.add(item);
        }
        context.setData(dataKey, list);
    }
}
