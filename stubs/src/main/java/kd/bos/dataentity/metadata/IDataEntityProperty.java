package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 替身：苍穹平台实体属性接口。
 */
public interface IDataEntityProperty {

    String getName();

    String getAlias();

    boolean isDbIgnore();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();
}
