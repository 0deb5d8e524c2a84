package kd.bos.entity.list.column;

/**
 * 替身：苍穹平台列表列描述基类：列标识（字段路径，如 "org.name"）。
 */
public abstract class AbstractColumnDesc {

    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
