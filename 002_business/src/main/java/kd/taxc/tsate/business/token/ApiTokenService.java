/*
 * Keeps one stored API token per supplier and hands it back only while it is enabled and still
 * inside its timeout window. A read returns an empty string if no record exists, the enable flag
 * is "0", or the token is too old. A write updates the existing record or creates one, and sets
 * enable to "1" and modifytime to now, which restarts the expiry window.
 */
package kd.taxc.tsate.business.token;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.api.ApiTokenTimeOutEnum;

public class ApiTokenService {

    public static String getEnableToken(SupplierEnum supplier) {
        DynamicObject data = ApiTokenDao.queryData(supplier);
        if (data == null) {
            return "";
        }
        String enable = data.getString("enable");
        if ("0".equals(enable)) {
            return "";
        }
        
        Date nowDate = new Date();
        BigDecimal timeOut = data.getBigDecimal("timeout");
        Date modifyTime = data.getDate("modifytime");
        // timeout is stored in hours
        if (nowDate.getTime() - modifyTime.getTime() > (timeOut.multiply(new BigDecimal(60 * 60 * 1000)).longValue())) {
            return "";
        }
        return data.getString("token_tag");
    }

    public static void updateOrSaveToken(SupplierEnum supplier, String token) {
        DynamicObject data = ApiTokenDao.queryData(supplier);
        if (data == null) {
            DynamicObject apiToken = BusinessDataServiceHelper.newDynamicObject("tsate_api_token");
            apiToken.set("token_tag", token);
            apiToken.set("channel", supplier.getId());
            // Only new records get a timeout, taken from the supplier's ApiTokenTimeOutEnum entry;
            // the update branch keeps the timeout already stored.
            apiToken.set("timeout", ApiTokenTimeOutEnum.valueOfSupplier(supplier));
            apiToken.set("createtime", new Date());
            apiToken.set("modifytime", new Date());
            apiToken.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{apiToken});
            
        } else {

            data.set("token_tag", token);
            data.set("enable", "1");
            data.set("modifytime", new Date());
            SaveServiceHelper.update(data);
        }
    }
}
