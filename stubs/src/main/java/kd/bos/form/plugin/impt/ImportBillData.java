package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * 替身：苍穹平台引入的一张单据：Excel 行转成的数据（字段 -> 值，基础资料为 {"number": …}）与起始行号。
 */
public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
