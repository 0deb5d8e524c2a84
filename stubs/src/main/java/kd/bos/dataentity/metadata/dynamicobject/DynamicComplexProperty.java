package kd.bos.dataentity.metadata.dynamicobject;

/**
 * 替身：苍穹平台复杂属性（引用另一实体的一个对象，如基础资料）。
 */
public class DynamicComplexProperty extends DynamicProperty {

    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
