/*
 * Builds two lookup tables once, at class load. One maps declaration table codes to their names,
 * copied from DeclareTypeEnum. The other maps region keys to administrative division codes taken
 * from a fixed list. Both getters return the live maps.
 */
package kd.taxc.tsate.common.constant.yzf;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 云账房消息常量：申报表名称与行政区划代码的对应表。
 */
public class YzfMessageSendConstant {

    /** 申报表代码 -> 申报表名称 */
    private static final Map<String, String> TAX_TYPE = new HashMap<>(128);

    /** 申报地区 -> 行政区划代码 */
    private static final Map<String, Object> XZQH = new HashMap<>(64);

    static {
        // putIfAbsent keeps the first name when codes repeat in DeclareTypeEnum.
        for (DeclareTypeEnum type : DeclareTypeEnum.values()) {
            TAX_TYPE.putIfAbsent(type.getCode(), type.getName());
        }
        // Each row pairs a region key with its division code, giving 36 entries in all.
        String[][] areas = {
                {"beijing", "110000"}, {"tianjin", "120000"}, {"hebei", "130000"}, {"shanxi", "140000"},
                {"neimenggu", "150000"}, {"liaoning", "210000"}, {"dalian", "210200"}, {"jilin", "220000"},
                {"heilongjiang", "230000"}, {"shanghai", "310000"}, {"jiangsu", "320000"}, {"zhejiang", "330000"},
                {"ningbo", "330200"}, {"anhui", "340000"}, {"fujian", "350000"}, {"xiamen", "350200"},
                {"jiangxi", "360000"}, {"shandong", "370000"}, {"qingdao", "370200"}, {"henan", "410000"},
                {"hubei", "420000"}, {"hunan", "430000"}, {"guangdong", "440000"}, {"shenzhen", "440300"},
                {"guangxi", "450000"}, {"hainan", "460000"}, {"chongqing", "500000"}, {"sichuan", "510000"},
                {"guizhou", "520000"}, {"yunnan", "530000"}, {"xizang", "540000"}, {"shaanxi", "610000"},
                {"gansu", "620000"}, {"qinghai", "630000"}, {"ningxia", "640000"}, {"xinjiang", "650000"}};
        for (String[] area : areas) {
            // Uses put, so a repeated key in the list would overwrite the earlier code, unlike the
            // putIfAbsent used for the declaration table map.
            XZQH.put(area[0], area[1]);
        }
    }

    public static Map<String, String> getTaxTypeMap() {
        return TAX_TYPE;
    }

    public static Map<String, Object> getXzqhMap() {
        return XZQH;
    }
}
