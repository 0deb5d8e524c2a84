package kd.bos.form.operate;

/**
 * 替身：苍穹平台界面操作基类：操作代码与所在实体。
 */
public abstract class AbstractOperate {

    private String operateKey;
    private String entityId;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + operateKey + ")";
    }
}
