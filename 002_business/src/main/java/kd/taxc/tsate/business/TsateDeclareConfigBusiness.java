/*
 * Loads declare configuration records for a set of tax office ids, optionally narrowed by their
 * enabled flag.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * @Description 申报信息填写-申报属性配置
 */
public class TsateDeclareConfigBusiness {

    public static DynamicObject[] getByTaxOfficeIds(Long[] taxOfficeIds, Boolean enable) {
        QFilter qFilter = new QFilter("forgid", "in", taxOfficeIds);
        // A null enable skips this filter, so both enabled and disabled configs are returned.
        if (enable != null) {
            String enableFlag = enable ? "1" : "0";
            qFilter.and(new QFilter("enable", "=", enableFlag));
        }
        // Every field listed by MetadataUtil for this entity is loaded on each matching record.
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"), new QFilter[] {qFilter});
        return configs;
    }


}
