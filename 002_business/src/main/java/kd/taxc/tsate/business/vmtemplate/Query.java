/*
 * Implements a Velocity line directive, #query($target, entity, fields, condition), that reads
 * records of a platform entity and binds them to the template variable given as the first
 * argument. The condition string picks the query shape: text with no '=' is read as a single id
 * and fetched with queryOne into one Map, while comma-separated field=value pairs are ANDed into a
 * QFilter and fetched as a List of Maps. Pair values are turned into Long when the entity metadata
 * types that field as Long or DynamicObject, and otherwise stay strings. When the entity name,
 * field list or condition is empty or yields no filter, render returns false and leaves the target
 * variable unset.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * velocity 脚本查询指令解析，根据velocity 执行的一些控制性的指令
 * #query('vm接收key','标识','返回包含字段','查询条件1=x,查询条件2=y')
 * 暂时无聚合查询能力
 */
public class Query extends Directive {

    Log logger = LogFactory.getLog(Query.class);


    /**
     * id查询字段
     */
    private static final String ID = "id";

    /**
     * 单个子段查询
     */
    private static final int QUERY_ID = 1;

    /**
     *  多字段组合查询
     */
    private static final int QUERY_MULTI = 2;

    /**
     * Registers the directive under the name used in templates, so it is written as #query(...).
     */
    @Override
    public String getName() {
        return "query";
    }

    /**
     * LINE means the directive takes no body and no #end.
     */
    @Override
    public int getType() {
        return Directive.LINE;
    }

    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        // Exactly four children are needed: the target reference plus entity, fields and
        // condition; any other count logs the template location and throws KDBizException.
        int size = node.jjtGetNumChildren();
        if (size != 4) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：query指令参数数量应==3，实际数量","Mapping_0","taxc-tsate-mservice")).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }

        /**
         * 标识
         */
        String metaname = (String) node.jjtGetChild(1).value(internalContextAdapter);
        if (StringUtils.isEmpty(metaname)) {
           return false;
        }

        /**
         * 返回字段
         */
        String filds = (String) node.jjtGetChild(2).value(internalContextAdapter);
        if (StringUtils.isEmpty(filds)) {
            return false;
        }

        /**
         * 查询条件
         */
        String queryStr = (String) node.jjtGetChild(3).value(internalContextAdapter);

        //查询条件解析
        QFilter filter = parseFilter(queryStr, getFildType(metaname));
        if (filter == null) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(" velocity错误：解析查询条件失败：请求参数-").append(queryStr);
            logger.info(detailLog.toString());
            return false;
        }

        // queryStr is non-empty here because parseFilter returned null for empty input, so
        // queryMode cannot see null.
        int queryMode = queryMode(queryStr);
        if (QUERY_ID == queryMode) {
            DynamicObject dyn = QueryServiceHelper.queryOne(metaname, filds, new QFilter[]{filter});
            Map<String,Object> map = new HashMap<>(8);
            // With no match the empty map is still bound, so the template sees an empty map rather
            // than an earlier value.
            if(dyn!=null){
                // Keys are the requested field names exactly as split on commas, e.g.
                // "number,name" gives keys "number" and "name".
                Arrays.stream(filds.split(",")).forEach(key->{
                    map.put(key,dyn.get(key));
                });
            }
            Node ref = node.jjtGetChild(0);
            // Only a reference such as $x can receive the result; for any other first argument the
            // query runs but nothing is bound.
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                //对于Map类型数据，使用 $xx.yyy即可取值 如果为List类型数据，使用#foreach语法即可 参见data使用
                if (map != null) {
                    refNode.setValue(internalContextAdapter, map);
                }
            }
        } else {

            List<Map<String, Object>> list = new ArrayList<>(8);
            DynamicObjectCollection dyns = QueryServiceHelper.query(metaname, filds, new QFilter[]{filter});
            // Each row becomes its own map holding the same requested keys, in query result order.
            dyns.forEach(dyn -> {
                Map<String, Object> map = new HashMap<>(8);
                Arrays.stream(filds.split(",")).forEach(key -> map.put(key, dyn.get(key)));
                list.add(map);
            });
            Node ref = node.jjtGetChild(0);
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                //对于Map类型数据，使用 $xx.yyy即可取值 如果为List类型数据，使用#foreach语法即可 参见data使用
                if (list != null) {
                    refNode.setValue(internalContextAdapter, list);
                }
            }
        }

        return true;
    }

    /**
     * 细粒度日志打印
     */
    private StringBuilder getDetailLog(Node node) {
        StringBuilder detailLog = new StringBuilder();
        detailLog.append(ResManager.loadKDString("文件 ", "Mapping_1", "taxc-tsate-mservice"))
                .append(node.getTemplateName())
                .append(ResManager.loadKDString(" 行号", "Mapping_2", "taxc-tsate-mservice"))
                .append(node.getLine())
                .append(ResManager.loadKDString(" 列号", "Mapping_3", "taxc-tsate-mservice"))
                .append(node.getColumn())
                .append(ResManager.loadKDString(" 字符串", "Mapping_4", "taxc-tsate-mservice"))
                .append(node.literal()).append("\n");
        return detailLog;
    }

    /**
     * 查询模式
     */
    private int queryMode(String queryStr) {
        if (queryStr.indexOf("=") != -1) {
            return QUERY_MULTI;
        } else {
            return QUERY_ID;
        }
    }

    /**
     * 条件字符解析
     */
    private QFilter parseFilter(String queryStr, Map<String, Class> fildsTypes) {
        if (StringUtils.isEmpty(queryStr)) {
            return null;
        }
        QFilter filter = null;
        int quryMode = queryMode(queryStr);
        if (QUERY_MULTI == quryMode) {
            Map<String, Object> params = new HashMap<>(8);
            Arrays.stream(queryStr.split(",")).forEach(row -> {
                if (StringUtils.isNotEmpty(row)) {
                    // A row splits into exactly two parts or it is skipped: "a=b=c" gives three,
                    // and "a=" gives one because trailing empty strings are dropped.
                    String[] condition = row.split("=");
                    if (condition.length == 2) {
                        String filed = condition[0];
                        String valueStr = condition[1];
                        Object value = stringToObj(valueStr, fildsTypes.get(filed));
                        if (value != null) {
                            params.put(filed, value);
                        } else {
                            logger.info("值为空不解析为QFilter：" + queryStr);
                        }
                    }
                }


            });

            // If every row was skipped, params is empty, filter stays null and render returns
            // false.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (filter == null) {
                    filter = new QFilter(key, "=", value);
                } else {
                    // Every pair joins with AND, so the HashMap iteration order does not change
                    // the result.
                    filter.and(key, "=", value);
                }
            }
        } else if (QUERY_ID == quryMode) {
            // An id of "0" is refused and yields null, which makes render return false.
            if(StringUtils.isEmpty(queryStr)||"0".equals(queryStr)){
                return null;
            }
            // A non-numeric id such as "abc" makes Long.parseLong throw NumberFormatException out
            // of render.
            filter = new QFilter(ID, "=", Long.parseLong(queryStr));
        } else {
            return null;
        }
        return filter;
    }

    /**
     * 字段类型
     */
    private Map<String, Class> getFildType(String metaKey) {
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
     * Reference fields (DynamicObject) compare by numeric id, hence parsed like Long; fields
     * absent from the metadata get a null class and stay strings.
     */
    private Object stringToObj(String str, Class clazz) {
        if (clazz == Long.class || clazz == DynamicObject.class) {
            if (StringUtils.isNotEmpty(str)) {
                return Long.parseLong(str);
            }
            return null;
        } else {
            return str;
        }
    }

}
