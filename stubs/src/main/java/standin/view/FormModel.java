package standin.view;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 替身机制：界面数据模型。值存在界面实体的一个 DynamicObject 里；实体有元数据时只认元数据里的字段，
 * 没有元数据文件的界面用空的实体类型，任何字段都可设值。基础资料字段设主键时从库里取出那一行，
 * 多选基础资料设主键数组（或集合）时组成多选行。设值记到界面记录，值有变化且不在 beginInit/endInit
 * 之间时触发插件的 propertyChanged。
 */
public class FormModel implements IDataModel {

    private final FormView view;
    private final MainEntityType type;
    private final boolean declared;
    private final DynamicObject dataEntity;
    private int initDepth;

    public FormModel(FormView view, String entityId) {
        this.view = view;
        this.declared = entityId != null && EntityMetadataCache.exists(entityId);
        this.type = declared ? EntityMetadataCache.getDataEntityType(entityId) : new MainEntityType(entityId);
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        property(key);
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty property = property(key);
        Object newValue = convert(property, value);
        String oldShown = display(dataEntity.get(key));
        dataEntity.set(key, newValue);
        String newShown = display(newValue);
        view.getState().record("setValue", key + " = " + newShown);
        if (initDepth == 0 && !oldShown.equals(newShown)) {
            if (property == null) {
                DynamicSimpleProperty simple = new DynamicSimpleProperty();
                simple.setName(key);
                property = simple;
            }
            view.getPluginProxy().firePropertyChanged(new PropertyChangedArgs(this, property));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /**
     * 字段属性；有元数据的实体上没有该字段时报错（与平台一致），无元数据时为 null。
     */
    private IDataEntityProperty property(String key) {
        IDataEntityProperty property = type.getProperty(key);
        if (property == null && declared && !type.getAllFields().containsKey(key)) {
            throw new IllegalArgumentException("界面实体 " + type.getName() + " 没有字段：" + key);
        }
        return property;
    }

    private Object convert(IDataEntityProperty property, Object value) {
        if (value == null && property instanceof MulBasedataProp) {
            // 平台上多选基础资料设为 null 即清空，字段仍是（空的）集合
            return mulBasedata((MulBasedataProp) property, new Object[0]);
        }
        if (value == null || property == null) {
            return value;
        }
        if (property instanceof MulBasedataProp) {
            return mulBasedata((MulBasedataProp) property, value);
        }
        if (property instanceof BasedataProp) {
            return value instanceof DynamicObject ? value : basedata(((BasedataProp) property).getBaseEntityId(), value);
        }
        String text = value.toString();
        if (property instanceof LongProp || property instanceof BigIntProp) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        }
        if (property instanceof IntegerProp) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        }
        if (property instanceof DecimalProp) {
            return value instanceof BigDecimal ? value : new BigDecimal(text);
        }
        if (property instanceof BooleanProp) {
            return value instanceof Boolean ? value : "1".equals(text) || Boolean.parseBoolean(text);
        }
        if (property instanceof kd.bos.entity.property.DateTimeProp) {
            return standin.store.Values.toDate(value);
        }
        if ((property instanceof TextProp || property instanceof ComboProp) && !(value instanceof String)) {
            return text;
        }
        return value;
    }

    private static DynamicObject basedata(String entityId, Object pk) {
        Object id = pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk;
        return BusinessDataServiceHelper.loadSingle(id, entityId);
    }

    private DynamicObjectCollection mulBasedata(MulBasedataProp property, Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else {
            items.add(value);
        }
        DynamicObjectType itemType = property.getItemType();
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType, dataEntity);
        for (Object item : items) {
            DynamicObject target;
            if (item instanceof DynamicObject) {
                DynamicObject object = (DynamicObject) item;
                target = object.getDynamicObjectType() == itemType ? object.getDynamicObject("fbasedataid") : object;
            } else {
                target = basedata(property.getBaseEntityId(), item);
            }
            if (target == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(itemType);
            row.set("fbasedataid", target);
            if (itemType.getProperty("fbasedataid_id") != null) {
                row.set("fbasedataid_id", target.getPkValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * 值的简短文字：基础资料为“实体#主键”，多选基础资料为其主键列表，日期为年月日（有时分秒时带上）。
     */
    public static String display(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> shown = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object target = row.getDynamicObjectType() != null && row.getDynamicObjectType().getProperty("fbasedataid") != null
                        ? row.get("fbasedataid") : row;
                shown.add(display(target));
            }
            return shown.toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.getDynamicObjectType() + "#" + object.getPkValue();
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof Object[]) {
            List<String> shown = new ArrayList<>();
            for (Object item : (Object[]) value) {
                shown.add(display(item));
            }
            return shown.toString();
        }
        return value.toString();
    }
}
