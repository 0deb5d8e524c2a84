package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * 替身：苍穹平台元数据缓存。实体元数据读自类路径上的 {@code metadata/<实体标识>.json}：
 * <pre>
 * {"name": "tsate_channel", "displayName": "申报渠道", "table": "t_tsate_channel",
 *  "fields": {"number": "text", "org": {"type": "basedata", "entity": "bos_org", "alias": "forgid"},
 *             "status": {"type": "combo", "items": {"1": "执行中"}},
 *             "entryentity": {"type": "entry", "fields": {...}}}}
 * </pre>
 * 字段写成类型字符串，或写成含 type 的对象；"basedata:bos_org" 是基础资料的简写。
 * 类型：text、multilang、long、bigint、integer、decimal、date、datetime、boolean、combo、
 * basedata、mulbasedata、entry。主键 id 与分录的 id、seq 自动加入；列名缺省为 "f" + 字段标识。
 * 分录与多选基础资料可给 "table"（其表名，原生 SQL 用）。"pk": "text" 表示主键为文本（缺省为长整数）。
 * "sameAs": "tcvat_nsrxx" 表示与另一实体共用表与字段（两个实体读写同一批行），此时可不写 table 与 fields。
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> EXISTS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * 取实体类型；没有该实体的元数据文件时抛出异常（与平台一致）。
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = load(entityNumber);
            CACHE.put(entityNumber, type);
        }
        return type;
    }

    /**
     * 是否有该实体的元数据文件。
     */
    public static boolean exists(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }
        Boolean found = EXISTS.get(entityNumber);
        if (found == null) {
            found = CACHE.containsKey(entityNumber) || loader().getResource(path(entityNumber)) != null;
            EXISTS.put(entityNumber, found);
        }
        return found;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? EntityMetadataCache.class.getClassLoader() : loader;
    }

    private static String path(String entityNumber) {
        return "metadata/" + entityNumber + ".json";
    }

    private static JSONObject read(String entityNumber) {
        try (InputStream in = loader().getResourceAsStream(path(entityNumber))) {
            if (in == null) {
                throw new IllegalArgumentException("元数据不存在：" + entityNumber);
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("元数据读取失败：" + entityNumber, e);
        }
    }

    private static MainEntityType load(String entityNumber) {
        JSONObject json = read(entityNumber);
        JSONObject fields = json.getJSONObject("fields");
        String table = json.getString("table");
        String pk = json.getString("pk");
        if (json.containsKey("sameAs")) {
            JSONObject same = read(json.getString("sameAs"));
            fields = fields == null ? same.getJSONObject("fields") : fields;
            table = table == null ? same.getString("table") : table;
            pk = pk == null ? same.getString("pk") : pk;
        }
        MainEntityType type = new MainEntityType(entityNumber);
        type.setAlias(table);
        type.setDisplayName(new LocaleString(json.getString("displayName")));
        addField(type, "id", pk == null ? "long" : pk, "fid");
        addFields(type, fields);
        return type;
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object define = field.getValue();
            JSONObject spec = define instanceof JSONObject ? (JSONObject) define : new JSONObject();
            String typeName = define instanceof JSONObject ? spec.getString("type") : String.valueOf(define);
            int colon = typeName.indexOf(':');
            if (colon > 0) {
                spec.put("entity", typeName.substring(colon + 1));
                typeName = typeName.substring(0, colon);
            }
            DynamicProperty property = createProperty(typeName, spec);
            property.setName(field.getKey());
            property.setAlias(spec.containsKey("alias") ? spec.getString("alias") : "f" + field.getKey());
            property.setDisplayName(new LocaleString(spec.containsKey("name") ? spec.getString("name") : field.getKey()));
            if (property instanceof FieldProp) {
                ((FieldProp) property).setMustInput(spec.getBooleanValue("mustInput"));
            }
            if (property instanceof EntryProp) {
                EntityType item = new EntityType(field.getKey());
                item.setAlias(spec.getString("table"));
                item.setParent(type);
                addField(item, "id", "long", "fentryid");
                addField(item, "seq", "integer", "fseq");
                addFields(item, spec.getJSONObject("fields"));
                ((EntryProp) property).setItemType(item);
            } else if (property instanceof MulBasedataProp) {
                EntityType item = new EntityType(field.getKey());
                item.setAlias(spec.getString("table"));
                item.setParent(type);
                addField(item, "pkid", "long", "fpkid");
                JSONObject basedata = new JSONObject();
                basedata.put("type", "basedata");
                basedata.put("entity", spec.getString("entity"));
                basedata.put("alias", "fbasedataid");
                JSONObject itemFields = new JSONObject();
                itemFields.put("fbasedataid", basedata);
                addFields(item, itemFields);
                addField(item, "fbasedataid_id", "long", "fbasedataid_id");
                ((MulBasedataProp) property).setItemType(item);
            }
            type.addProperty(property);
        }
    }

    private static void addField(EntityType type, String name, String typeName, String alias) {
        DynamicProperty property = createProperty(typeName, new JSONObject());
        property.setName(name);
        property.setAlias(alias);
        property.setDisplayName(new LocaleString(name));
        type.addProperty(property);
    }

    private static DynamicProperty createProperty(String typeName, JSONObject spec) {
        switch (typeName) {
            case "text":
                return new TextProp();
            case "multilang":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "bigint":
                return new BigIntProp();
            case "integer":
                return new IntegerProp();
            case "decimal":
                DecimalProp decimal = new DecimalProp();
                if (spec.containsKey("scale")) {
                    decimal.setScale(spec.getIntValue("scale"));
                }
                return decimal;
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "boolean":
                return new BooleanProp();
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = spec.getJSONObject("items");
                List<ValueMapItem> comboItems = new ArrayList<>();
                if (items != null) {
                    for (Map.Entry<String, Object> item : items.entrySet()) {
                        comboItems.add(new ValueMapItem(null, item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                    }
                }
                combo.setComboItems(comboItems);
                return combo;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(spec.getString("entity"));
                return basedata;
            case "mulbasedata":
                MulBasedataProp mulBasedata = new MulBasedataProp();
                mulBasedata.setBaseEntityId(spec.getString("entity"));
                return mulBasedata;
            case "entry":
                return new EntryProp();
            default:
                throw new IllegalArgumentException("未知字段类型：" + typeName);
        }
    }
}
