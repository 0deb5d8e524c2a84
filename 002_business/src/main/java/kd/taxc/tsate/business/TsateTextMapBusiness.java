/*
 * Maps a local data code or name to the text a supplier channel expects, using tsate_text_map rows
 * keyed by channel and function label. getByNumber and getByName both build the lookup through get
 * and return the targetdata of the first row found, or null when no mapping exists.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 根据数据名称和功能标识查询取值
 *
 */
public class TsateTextMapBusiness {

    /**
     * 基础数据
     */
    private static final String META_TSATE_TEXT_MAP = "tsate_text_map";
    /**
     * Fields read for each mapping. The public methods use only targetdata.
     */
    private static final String FILDS_LIST = "number,name,targetdata";
    private static final String FILDS_TARGETDATA = "targetdata";

    /**
     * 查询返回目标系统文本信息
     *
     * @param channel 渠道代码
     * @param funclabelNumber 功能代码
     * @param dataNumber 数据代码
     */
    public static String getByNumber(SupplierEnum channel, String funclabelNumber,
                                     String dataNumber) {
        // Matches by data number only; dataName is passed as null, so no name condition is added.
        List<DynamicObject> dyns = get(channel, funclabelNumber, dataNumber, null, true);
        if (dyns.size() > 0) {
            return dyns.get(0).getString(FILDS_TARGETDATA);
        }
        return null;
    }

    /**
     * 查询返回目标系统文本信息
     * @param channel 渠道代码
     * @param funclabelNumber 功能代码
     * @param dataName 数据名称
     * @return
     */
    public static String getByName(SupplierEnum channel, String funclabelNumber, String dataName) {
        // Matches by data name only, under the same channel and function-label conditions.
        List<DynamicObject> dyns = get(channel, funclabelNumber, null, dataName, true);
        if (dyns.size() > 0) {
            return dyns.get(0).getString(FILDS_TARGETDATA);
        }
        return null;
    }

    private static List<DynamicObject> get(SupplierEnum channel, String funclabelNumber,
                                           String dataNumber, String dataName, boolean cache) {
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        // channel must not be null, since its code is read here. funclabelNumber is always added
        // as a condition.
        QFilter filter = new QFilter("channel.number", QFilter.equals, channel.getCode());
        filter.and("funclable.number", QFilter.equals, funclabelNumber);
        // An empty dataNumber or dataName adds no condition, so passing neither matches every
        // mapping of the channel and label.
        if (StringUtils.isNotEmpty(dataNumber)) {
            filter.and("number", QFilter.equals, dataNumber);
        }
        if (StringUtils.isNotEmpty(dataName)) {
            filter.and("name", QFilter.equals, dataName);
        }
        // With cache on, cached rows are added first and the direct query results are appended
        // after them. A mapping can therefore appear twice, and index 0 comes from the cache
        // whenever the cache returned anything.
        if (cache) {
            Map<Object, DynamicObject> map = BusinessDataServiceHelper
                    .loadFromCache(META_TSATE_TEXT_MAP, FILDS_LIST, new QFilter[] {filter});
            list.addAll(map.values());
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query(META_TSATE_TEXT_MAP, FILDS_LIST,
                new QFilter[] {filter});
        list.addAll(dyns.stream().collect(Collectors.toList()));
        return list;
    }

}
