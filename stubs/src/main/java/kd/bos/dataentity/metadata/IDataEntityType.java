package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 替身：苍穹平台实体类型接口。
 */
public interface IDataEntityType {

    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();
}
