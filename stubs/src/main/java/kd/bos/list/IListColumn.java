package kd.bos.list;

/**
 * 替身：苍穹平台列表列接口：列对应的字段标识。
 */
public interface IListColumn {

    String getListFieldKey();
}
