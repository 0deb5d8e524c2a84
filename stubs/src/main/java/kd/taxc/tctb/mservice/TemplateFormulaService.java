package kd.taxc.tctb.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 替身：税务云 tctb 应用的微服务 taxc/tctb/TemplateFormulaService（申报模板，该应用无法获得，按调用方写出）。
 * 模板 tctb_template 属于一种申报表类型（templatetype -> tctb_template_type），所含报表即该类型分录里的实体。
 */
public class TemplateFormulaService {

    /**
     * 模板所含报表的元数据：报表实体标识 -> 实体标识；模板不存在时为空
     *
     * @param templateId 模板主键（tcvat_nsrxx.templateid）
     */
    public Map<String, String> getMetaDataListByTmpId(Long templateId) {
        Map<String, String> metaData = new LinkedHashMap<>(16);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tctb_template");
        DynamicObject type = template == null ? null : template.getDynamicObject("templatetype");
        if (type != null) {
            for (DynamicObject entry : type.getDynamicObjectCollection("entryentity")) {
                metaData.put(entry.getString("entityid"), entry.getString("entityid"));
            }
        }
        return metaData;
    }
}
