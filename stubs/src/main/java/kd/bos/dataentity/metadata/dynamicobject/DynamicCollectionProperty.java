package kd.bos.dataentity.metadata.dynamicobject;

/**
 * 替身：苍穹平台集合属性（分录、多选基础资料），元素类型为 itemType。
 */
public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
