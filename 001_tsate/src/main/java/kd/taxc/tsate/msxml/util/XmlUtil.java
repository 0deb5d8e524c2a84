/*
 * Reads one text value from a dom4j tree by walking a dotted path of child element names.
 */
package kd.taxc.tsate.msxml.util;

import org.dom4j.Element;

/**
 * XML 取值工具
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * 按点分路径取第一个匹配元素的文本，路径首段为根元素名，如 taxML.SBSaveReturnVO.mesg
     *
     * @param root 根元素
     * @param path 点分路径
     * @return 元素文本，路径不存在时为 null
     */
    public static String getSingleValueByPath(Element root, String path) {
        if (root == null || path == null) {
            return null;
        }
        String[] names = path.split("\\.");
        // The first segment must equal the root name, and the walk starts from the second segment.
        if (!root.getName().equals(names[0])) {
            return null;
        }
        Element current = root;
        for (int i = 1; i < names.length && current != null; i++) {
            // element() takes the first child with that name, so later siblings are never reached.
            current = current.element(names[i]);
        }
        // A path made of the root name alone returns the root's own text.
        return current == null ? null : current.getText();
    }
}
