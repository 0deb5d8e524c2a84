/*
 * Fetches totf_sjfzsf_dtb rows for the given sbbid values, with their zsxm, zspm and date range.
 * It returns the map that CommonUtils.buildInfoToMap builds from those rows, using sbbid as the
 * key field.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.helper.CommonUtils;

public class TsateTysbbBussniess {
    private static final String QUERY_LIST = "id,sbbid,zsxm,zspm,startdate,enddate";

    public static Map<Long, List<DynamicObject>> getTysbbInfoBySbbIds(List<Long> sbbIds){
        DynamicObjectCollection tysbbInfo = QueryServiceHelper.query("totf_sjfzsf_dtb", QUERY_LIST, new QFilter("sbbid", QFilter.in, sbbIds).toArray());
        return CommonUtils.buildInfoToMap("sbbid", tysbbInfo);
    }

}
