/*
 * Turns an XML string into nested Java values with dom4j. parseXmlString parses the text and hands
 * the root element to toValue, which recurses over the children and asks isList whether a group of
 * siblings should become a plain List. A leaf becomes its trimmed text. A run of same-named
 * children that all have children of their own becomes a List. Anything else becomes an ordered
 * Map keyed by child name, where repeated names gather into a RepeatList. The root's own name is
 * dropped.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * XML 工具（dom4j）：把 XML 转为 Map/List 树。
 */
public class XmlUtil {

    /**
     * 解析 XML 字符串，返回根节点的值（根节点名不保留）：
     * 无子节点的节点取文本；子节点同名且都含子节点时为 List（如多张报关单、多行明细）；
     * 其余为 Map，同名子节点合为 List。
     */
    public static Object parseXmlString(String xml) {
        try {
            Document doc = DocumentHelper.parseText(xml);
            return toValue(doc.getRootElement());
        } catch (DocumentException e) {
            throw new KDBizException(ResManager.loadKDString("XML 解析失败：", "XmlUtil_0", "taxc-tsate-common", new Object[0]) + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object toValue(Element element) {
        List<Element> children = element.elements();
        if (children.isEmpty()) {
            return element.getTextTrim();
        }
        if (isList(children)) {
            List<Object> list = new ArrayList<>(children.size());
            for (Element child : children) {
                list.add(toValue(child));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>(children.size());
        for (Element child : children) {
            String name = child.getName();
            Object value = toValue(child);
            Object old = map.get(name);
            // containsKey separates a first occurrence from a repeat. Example:
            // <a><b>1</b><b>2</b><c>3</c></a> gives {b=[1, 2], c=3}. b is first stored as "1" and
            // then replaced by a RepeatList [1, 2]; a third b would be appended to it.
            if (old == null && !map.containsKey(name)) {
                map.put(name, value);
            } else if (old instanceof RepeatList) {
                ((RepeatList) old).add(value);
            } else {
                RepeatList list = new RepeatList();
                list.add(old);
                list.add(value);
                map.put(name, list);
            }
        }
        return map;
    }

    private static boolean isList(List<Element> children) {
        String name = children.get(0).getName();
        for (Element child : children) {
            // A leaf sibling rules out the List form. So <a><b>1</b><b>2</b></a> becomes a Map
            // {b=[1, 2]} rather than a List. children is never empty here, because toValue returns
            // before calling this.
            if (!name.equals(child.getName()) || child.elements().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 同名子节点合并成的列表
     */
    private static class RepeatList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }
}
