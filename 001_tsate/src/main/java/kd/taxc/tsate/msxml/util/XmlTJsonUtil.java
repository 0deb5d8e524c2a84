/*
 * Turns an XML string into nested LinkedHashMaps and lists by walking the dom4j tree recursively
 * in document order. xml2JSONString then serializes that map with fastjson.
 */
package kd.taxc.tsate.msxml.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML 报文转 JSON/Map：根元素为顶层键，值为对象；有子元素的元素转为对象数组（同名元素依次并入），
 * 无子元素的元素转为文本（同名出现多次时为文本数组）；属性不转换。
 */
public class XmlTJsonUtil {

    private XmlTJsonUtil() {
    }

    /**
     * XML 转 JSON 文本
     *
     * @param xml XML 报文
     * @return {根元素名: 对象}
     */
    public static String xml2JSONString(String xml) {
        return JSON.toJSONString(xml2ObjectMap(xml));
    }

    /**
     * XML 转 Map
     *
     * @param xml XML 报文
     * @return {根元素名: Map}
     */
    public static Map<String, Object> xml2ObjectMap(String xml) {
        Document document;
        try {
            // A parse failure is rethrown as KDBizException carrying the parser's message.
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new KDBizException("XML parse error: " + e.getMessage());
        }
        Element root = document.getRootElement();
        Map<String, Object> result = new LinkedHashMap<>(2);
        // A root with no children still yields {rootName: {}}.
        result.put(root.getName(), toMap(root));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only child elements are visited, so text sitting directly in an element that also has
        // children is dropped.
        for (Element child : element.elements()) {
            String name = child.getName();
            Object old = map.get(name);
            // An element with children always becomes a list, even when it occurs once. For
            // example, <a><r><x>1</x></r></a> gives {a={r=[{x=1}]}}.
            if (!child.elements().isEmpty()) {
                List<Object> rows = old instanceof List ? (List<Object>) old : new ArrayList<>(4);
                // This covers a leaf text stored earlier under the same name; it stays as the
                // first entry, ahead of the nested map.
                if (old != null && !(old instanceof List)) {
                    rows.add(old);
                }
                rows.add(toMap(child));
                map.put(name, rows);
            } else if (old == null) {
                map.put(name, child.getText());
            } else {
                // If the name already holds a list of nested maps, the text is appended to that
                // same list.
                List<Object> values = old instanceof List ? (List<Object>) old : new ArrayList<>(4);
                if (!(old instanceof List)) {
                    values.add(old);
                }
                values.add(child.getText());
                map.put(name, values);
            }
        }
        return map;
    }
}
