package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * 替身：苍穹平台分录属性，元素类型为分录实体。
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }
}
