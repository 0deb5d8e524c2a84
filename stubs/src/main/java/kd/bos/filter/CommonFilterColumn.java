package kd.bos.filter;

/**
 * 替身：苍穹平台常用过滤列：另有显示类型与是否必录。
 */
public class CommonFilterColumn extends FilterColumn {

    private String type;
    private boolean mustInput;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String toString() {
        return super.toString() + (type == null ? "" : " type=" + type) + (mustInput ? " mustInput" : "");
    }
}
