package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 替身：苍穹平台批量引入插件基类：引入时先 beforeSave 校验，再 save 保存；
 * 缺省的 save 把每行的单据头字段（基础资料按编码找）存成新单据。
 */
public class BatchImportPlugin {

    protected ImportContext ctx;

    /**
     * 平台引入服务的入口：设上下文，校验后保存。
     */
    public ApiResult importData(ImportContext context, List<ImportBillData> billDatas, ImportLogger logger) {
        this.ctx = context;
        beforeSave(billDatas, logger);
        return save(billDatas, logger);
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData rowData : rowDatas) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ctx.getBillFormId());
            for (Map.Entry<String, Object> field : rowData.getData().entrySet()) {
                IDataEntityProperty property = type.getProperty(field.getKey());
                Object value = field.getValue();
                if (property instanceof BasedataProp && value instanceof JSONObject) {
                    DynamicObject target = QueryServiceHelper.queryOne(((BasedataProp) property).getBaseEntityId(), "id",
                            new QFilter("number", "=", ((JSONObject) value).getString("number")).toArray());
                    object.set(field.getKey(), target == null ? null : target.get("id"));
                } else if (property instanceof FieldProp) {
                    object.set(field.getKey(), value);
                }
            }
            objects.add(object);
        }
        DynamicObject[] saved = SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < saved.length; i++) {
            Map<String, Object> result = new HashMap<>();
            result.put("id", saved[i].getPkValue());
            result.put("dindex", i);
            result.put("success", true);
            results.add(result);
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(true);
        apiResult.setData(results);
        return apiResult;
    }

    /**
     * 覆盖引入时可选作匹配依据的字段：引入实体的单据头字段。
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp || property instanceof BasedataProp) {
                LocaleString caption = property.getDisplayName();
                items.add(new ComboItem(caption == null ? new LocaleString(property.getName()) : caption,
                        property.getName()));
            }
        }
        return items;
    }
}
