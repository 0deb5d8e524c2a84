package kd.isc.iscb.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.taxc.TaxcStore;

/**
 * 替身：集成云 isc 的微服务 isc/iscb/IscResourceService（导入集成资源，该产品无法获得，按调用方写出）。
 * 资源文件为 JSON，其中每个带 number 的对象是一个集成 API 脚本，按编码新增或更新 isc_apic_script。
 */
public class IscResourceService {

    /**
     * 导入资源
     *
     * @param content 资源文件内容
     * @return 导入的脚本编码
     */
    public List<String> importResource(String content) {
        if (content == null || content.trim().isEmpty()) {
            throw new KDBizException("资源文件内容为空");
        }
        List<Map<String, Object>> scripts = new ArrayList<>();
        collect(JSON.parse(content), scripts);
        if (scripts.isEmpty()) {
            throw new KDBizException("资源文件中没有集成API脚本");
        }
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> item : scripts) {
            String number = String.valueOf(item.get("number"));
            DynamicObject script = TaxcStore.loadFirst("isc_apic_script", new QFilter[]{new QFilter("number", "=", number)});
            if (script == null) {
                script = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
            }
            TaxcStore.setValues(script, item);
            SaveServiceHelper.save(new DynamicObject[]{script});
            numbers.add(number);
        }
        return numbers;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, List<Map<String, Object>> scripts) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            if (map.get("number") != null) {
                scripts.add(map);
            }
            for (Object value : map.values()) {
                collect(value, scripts);
            }
        } else if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                collect(item, scripts);
            }
        }
    }
}
