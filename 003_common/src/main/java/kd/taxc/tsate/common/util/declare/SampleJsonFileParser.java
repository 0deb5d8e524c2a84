/*
 * Flattens nested report JSON into one level by delegating to HistoryDataUtils.embeded2Plate with
 * "#" as the key separator, then wraps the resulting map in a JSONObject.
 */
package kd.taxc.tsate.common.util.declare;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.common.util.HistoryDataUtils;

/**
 * 申报报文 JSON 解析。
 */
public class SampleJsonFileParser {

    private static final String SEPARATOR = "#";

    /**
     * 把嵌套的报表 JSON 拍平为“实体#行号#字段”形式的键，规则同 HistoryDataUtils.embeded2Plate
     */
    public static JSONObject jsonEmbeded2Plate(JSONObject json) {
        return new JSONObject(HistoryDataUtils.embeded2Plate(json, SEPARATOR));
    }
}
