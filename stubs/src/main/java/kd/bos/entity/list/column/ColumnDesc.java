package kd.bos.entity.list.column;

/**
 * 替身：苍穹平台列表普通字段列描述。
 */
public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key) {
        super(key);
    }
}
