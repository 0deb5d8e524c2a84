/*
 * Loads the single tsate_api_token record whose channel equals the supplier's id, selecting the
 * token, enable flag, timeout and modify time that ApiTokenService checks and rewrites.
 */
package kd.taxc.tsate.business.token;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

public class ApiTokenDao {

    public static DynamicObject queryData(SupplierEnum supplier) {
        return BusinessDataServiceHelper.loadSingle(
                "tsate_api_token",
                "id,channel,token_tag,timeout,modifytime,enable" ,
                new QFilter("channel", "=", supplier.getId())
                        .toArray()
        );
    }


}
