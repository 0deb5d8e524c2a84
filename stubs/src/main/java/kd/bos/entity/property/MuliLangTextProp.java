package kd.bos.entity.property;

/**
 * 替身：苍穹平台多语言文本字段；单语言运行，值按普通文本保存。
 */
public class MuliLangTextProp extends TextProp {
}
