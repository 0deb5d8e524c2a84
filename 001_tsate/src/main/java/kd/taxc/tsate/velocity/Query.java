/*
 * Defines a Velocity line directive named "query" that loads entity data and assigns it to a
 * template reference. It reads four arguments: the reference, the entity key, a comma-separated
 * field list, and a condition string. Field types come from the entity metadata cache. They decide
 * which condition values are parsed as Long and which stay text. A condition without "=" is a
 * numeric id and yields one map of field to value. A condition with "=" yields a list of such
 * maps, one per matching row.
 */
package kd.taxc.tsate.velocity;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.directive.DirectiveConstants;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * velocity查询指令
 * 自定义查询指令
 * @ query("容器").("meta_key").("查询字段逗号分割").(filed=value,filed=value)
 * 例：@ query("1").("t_bd_currency").("date,currency,number").(number=BB)
 *
 */
public class Query extends Directive {

    /**
     * Receives the argument-count error and the message logged when a filter cannot be built.
     */
    Log logger = LogFactory.getLog(Query.class);

    /**
     * Field name used as the filter key when the condition string is a bare id.
     */
    private static final String ID = "id";

    /**查询id*/
    private static final int QUERY_ID = 1;

    /**查询多条数据*/
    private static final int QUERY_MULTI = 2;

    /**
     * Templates call the directive by this name.
     */
    @Override
    public String getName() {
        return "query";
    }

    /**
     * LINE means the directive takes only its argument list and has no body or closing #end.
     */
    @Override
    public int getType() {
        return DirectiveConstants.LINE;
    }

    /**
     * Returns false without setting the reference when the entity key or field list is empty, or
     * when no filter can be built; a wrong argument count throws instead.
     */
    @Override
    public boolean render(InternalContextAdapter context, Writer writer, Node node)
            throws IOException, ResourceNotFoundException, ParseErrorException,
            MethodInvocationException {
        /*********** 获取参数 *************/
        int size = node.jjtGetNumChildren();
        //4个参数 引用变量 metakey 查询字段 查询条件
        if (size != 4) {
            // Starts the message with the template name, line, column and node text so the bad
            // call can be located.
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(
                    " velocity错误：query指令参数数量应==3，实际数量",
                    "Mapping_0", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        // 获取meta_key
        String metaname = (String) node.jjtGetChild(1).value(context);
        if (StringUtils.isEmpty(metaname)) {
            return false;
        }
        //获取查询字段
        String filds = (String) node.jjtGetChild(2).value(context);
        if (StringUtils.isEmpty(filds)) {
            return false;
        }
        //获取查询参数
        String queryStr = (String) node.jjtGetChild(3).value(context);
        //获取查询条件
        QFilter filter = parseFilter(queryStr, getFildType(metaname));
        if (filter == null) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(" velocity错误：解析查询条件失败：请求参数-").append(queryStr);
            logger.info(detailLog.toString());
            return false;
        }
        // Uses the same "=" test that parseFilter applied, so the mode always agrees with how the
        // filter was built.
        int queryMode = queryMode(queryStr);
        /*********** 执行查询 *************/
        if (QUERY_ID == queryMode) {//通过id查询
            DynamicObject dyn = QueryServiceHelper.queryOne(metaname, filds, new QFilter[]{filter});
            // If no row matches, the reference still receives an empty map rather than keeping its
            // old value.
            Map<String, Object> map = new HashMap<>(8);
            if (dyn != null) {
                // Map keys are the raw pieces of the field list, so "date,currency,number" gives
                // three keys; spaces are not trimmed.
                Arrays.stream(filds.split(",")).forEach(key -> map.put(key, dyn.get(key)));
            }
            // 处理常规节点，将值传给引用
            Node ref = node.jjtGetChild(0);
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                if (map != null) {
                    refNode.setValue(context, map);
                }
            }
        } else {//多条查询
            List<Map<String, Object>> list = new ArrayList<>(8);
            // An empty result still assigns an empty list.
            DynamicObjectCollection dyns = QueryServiceHelper.query(metaname, filds, new QFilter[]{filter});
            dyns.forEach(item -> {
                Map<String, Object> rowMap = new HashMap<>(8);
                Arrays.stream(filds.split(",")).forEach(k -> rowMap.put(k, item.get(k)));
                list.add(rowMap);
            });
            // 处理常规节点，将值传给引用
            Node ref = node.jjtGetChild(0);
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                if (list != null) {
                    refNode.setValue(context, list);
                }
            }
        }
        return true;
    }

    /**
     * Labels are localized resource strings; the node's position is appended after each one.
     */
    private StringBuilder getDetailLog(Node node) {
        StringBuilder detailLog = new StringBuilder();
        detailLog.append(ResManager.loadKDString("文件 ", "Mapping_1", "taxc-tsate-mservice", new Object[0]))
                .append(node.getTemplateName())
                .append(ResManager.loadKDString(" 行号", "Mapping_2", "taxc-tsate-mservice", new Object[0]))
                .append(node.getLine())
                .append(ResManager.loadKDString(" 列号", "Mapping_3", "taxc-tsate-mservice", new Object[0]))
                .append(node.getColumn()).append(ResManager.loadKDString(" 字符串", "Mapping_4", "taxc-tsate-mservice", new Object[0]))
                .append(node.literal()).append("\n");
        return detailLog;
    }

    /**
     * 判断查询方式
     * @param queryStr
     * @return
     */
    private int queryMode(String queryStr) {
        // The test checks for "=" anywhere in the string, so "number=BB" selects list mode and
        // "123" selects id mode.
        if (queryStr.indexOf("=") != -1) {
            return QUERY_MULTI;
        }
        return QUERY_ID;
    }

    /**
     * 解析查询条件，并返回Qfilter
     *
     * @param queryStr
     * @param fildsTypes
     */
    private QFilter parseFilter(String queryStr, Map<String, Class> fildsTypes) {
        // An empty condition yields null, which makes render return false.
        if (StringUtils.isEmpty(queryStr)) {
            return null;
        }
        QFilter filter = null;
        int quryMode = queryMode(queryStr);
        if (QUERY_MULTI == quryMode) {
            //将所有条件存入map中
            Map<String, Object> params = new HashMap<>(8);
            // For example, "number=BB,status=C" becomes two conditions; a piece such as "a=b=c" or
            // "a=" does not split into exactly two parts and is silently dropped.
            Arrays.stream(queryStr.split(",")).forEach(row -> {
                if (StringUtils.isNotEmpty(row)) {
                    String[] cond = row.split("=");
                    if (cond.length == 2) {
                        String filed = cond[0];
                        String valueStr = cond[1];
                        // A field missing from the metadata has a null type, so its value stays a
                        // String.
                        Object value = stringToObj(valueStr, fildsTypes.get(filed));
                        if (value != null) {
                            // A field given twice keeps its last value because the HashMap
                            // overwrites the earlier one.
                            params.put(filed, value);
                        } else {
                            logger.info("值为空不解析为QFilter：" + queryStr);
                        }
                    }

                }
            });
            // The entries are ANDed as equality tests in HashMap order; if every piece was
            // dropped, the filter stays null.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (filter == null) {
                    filter = new QFilter(key, "=", value);
                } else {
                    filter.and(key, "=", value);
                }
            }

        } else if (QUERY_ID == quryMode) {
            //单条查询
            if (StringUtils.isEmpty(queryStr) || "0".equals(queryStr)) {
                return null;
            }
            // A value without "=" that is not numeric, such as "abc", makes parseLong throw
            // NumberFormatException.
            filter = new QFilter(ID, "=", Long.parseLong(queryStr));
        } else {
            //非法表达式
            return null;
        }

        return filter;
    }

    /**
     * 获取单据实体字段及类型
     * @param metaKey
     * @return
     */
    private Map<String, Class> getFildType(String metaKey) {
        // Maps each field name of the entity to the Java type of its property.
        Map<String, Class> fildTypes = new HashMap<>(32);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaKey);
        mainEntityType.getAllFields().entrySet().forEach(entry -> {
            String key = entry.getKey();
            IDataEntityProperty value = entry.getValue();
            fildTypes.put(key, value.getPropertyType());
        });
        return fildTypes;
    }

    /**
     * 字符串转对象
     * @param str
     * @param clazz
     * @return
     */
    private Object stringToObj(String str, Class clazz) {
        // Long fields and DynamicObject reference fields compare by numeric id, so "currency=7"
        // becomes 7L; every other type is kept as text.
        if (clazz == Long.class || clazz == DynamicObject.class) {
            if (StringUtils.isNotEmpty(str)) {
                return Long.parseLong(str);
            } else {
                // A null result makes parseFilter log the condition and skip it.
                return null;
            }
        } else {
            return str;
        }
    }

}
