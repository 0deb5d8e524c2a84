package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.store.Mapper;

/**
 * 替身：苍穹平台保存服务。对象合并进库中的行（只写回加载过或赋过值的字段，分录整体替换并给出分录 id 与 seq），
 * 没有主键的对象给新主键后新增。返回的数组就是传入的对象（已带主键）。
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : dataEntities) {
            if (obj != null) {
                Mapper.save(obj);
            }
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
