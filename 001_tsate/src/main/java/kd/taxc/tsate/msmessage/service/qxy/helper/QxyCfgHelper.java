/*
 * Loads every tsate_param_setting row from the business data cache and flattens the rows into a
 * key-to-value map. It then copies five keys into a new QxyConfig: the API host, app key and app
 * secret as raw strings, plus two boolean switches read from on/off text.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;

/**
 * 企享云配置获取帮助类
 */
public class QxyCfgHelper {

    private static final String API_HOST = "qxy_api_host";
    private static final String APP_KEY = "qxy_app_key";
    private static final String APP_SECRET = "qxy_app_secret";
    private static final String APP_ISDIRECTDECLARE = "qxy_direct_declare";
    private static final String APP_CBZLDMCONFIG = "qxy_cbzldm_config";

    public static QxyConfig getConfig() {
        Map<Object, DynamicObject> dynsMap = BusinessDataServiceHelper.loadFromCache("tsate_param_setting", "id,key,value", new QFilter[] {});

        QxyConfig cfg = new QxyConfig();

        // If two rows share a key, the row visited later overwrites the earlier one.
        Map<String, String> dataMap = new HashMap<>(8);
        for (DynamicObject dyn : dynsMap.values()) {
            String k = dyn.getString("key");
            String v = dyn.getString("value");
            dataMap.put(k, v);
        }
        String isDirectDeclare = dataMap.get(APP_ISDIRECTDECLARE);
        // Only the exact text "off" disables direct declaring; a missing row, a null value or any
        // other text leaves it enabled.
        if ("off".equals(isDirectDeclare)) {
            cfg.setDirectDeclare(false);
        } else {
            cfg.setDirectDeclare(true);
        }

        String isCbzldmConfig = dataMap.get(APP_CBZLDMCONFIG);
        // Exactly "on" sets the cbzldm flag to false; a missing row or any other text sets it to
        // true.
        if ("on".equals(isCbzldmConfig)) {
            cfg.setCbzldmConfig(false);
        } else {
            cfg.setCbzldmConfig(true);
        }

        // A key with no row comes back as null here.
        cfg.setApiHost(dataMap.get(API_HOST));
        cfg.setAppKey(dataMap.get(APP_KEY));
        cfg.setAppSecret(dataMap.get(APP_SECRET));
        return cfg;
    }

}
