package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 替身：苍穹平台引入上下文：引入的单据实体与引入选项（如 importtype：new / override / overridenew）。
 */
public class ImportContext {

    private final String billFormId;
    private final Map<String, Object> option = new LinkedHashMap<>();

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        if (option != null) {
            this.option.putAll(option);
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
