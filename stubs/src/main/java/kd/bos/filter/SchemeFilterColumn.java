package kd.bos.filter;

/**
 * 替身：苍穹平台方案过滤列。
 */
public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
