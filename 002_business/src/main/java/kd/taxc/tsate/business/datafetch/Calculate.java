/*
 * Runs named calculation commands against the shared data pool. excute checks the command's
 * condition through Condition, then calls by reflection the method the command names, passing the
 * command's parameter list. Each such method takes its target key from element 0 and a dotted path
 * or literal from element 1. It resolves the path through the pool and through nested maps and
 * lists, then writes the result into the Context under the target key.
 */
package kd.taxc.tsate.business.datafetch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.taxc.tsate.business.datafetch.params.CalCommand;

public class Calculate {

    Context context;
    Condition condition;

    public Calculate(Context context, Condition condition) {
        this.context = context;
        this.condition = condition;
    }

    /**
     * 执行计算
     * @param command
     */
    public void excute(CalCommand command) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if(!condition.check(command.getConditon())){
            return;
        }
        List<Object> params = command.getParams();
        // getMethod finds only public methods taking exactly one List, so getOne, typeConvert and
        // get(List) can be called; an unknown name throws NoSuchMethodException to the caller.
        Method m = Calculate.class.getMethod(command.getMethodName(), List.class);
        m.invoke(this, params);
    }

    /**
     * 使用数据池中的List数据，生成单个值
     * @param list
     */
    public void getOne(List<Object> list) {
        String datakey = list.get(0).toString();
        String keyPath = list.get(1).toString();
        // Dropping the $ makes the first path segment a direct pool lookup instead of Context's $
        // indirection.
        if(keyPath.startsWith("$")){
            keyPath = keyPath.substring(1);
        }
        Object data = this.get(keyPath);
        Object v = null;
        // Only a List result yields a value: with pool rows=[{amount:1},{amount:2}] and path
        // rows.amount, data is [1,2] and v becomes 1; a non-list or an empty list stores null.
        if(data instanceof List){
            List l = (List) data;
            if (l.size() > 0) {
                v = l.get(0);
            }
        }
        context.setData(datakey, v);
    }

    public void typeConvert(List<Object> list) {
        String datakey = list.get(0).toString();
        String keyPath = list.get(1).toString();
        Object data;
        if(keyPath.startsWith("$")){
            keyPath = keyPath.substring(1);
            data = this.get(keyPath);
        } else{
            data = keyPath;
        }
        String toType = list.get(2).toString();
        // Only conversion to java.lang.String is handled; other target types, or a null value,
        // leave the pool untouched.
        if(String.class.getName().equals(toType)) {
            if(data != null){
                context.setData(datakey, data.toString());
            }
        }
    }

    public void get(List<Object> list) {
        String datakey = list.get(0).toString();
        String keyPath = list.get(1).toString();
        context.setData(datakey, get(keyPath));
    }

    private Object get(String keyPath) {
        String[] path = keyPath.split("\\.");
        Object node = null;
        for (String nodePath : path) {
            // The first segment is read from the pool, later segments descend into the current
            // node, and a null at any step ends the walk with null.
            if (node == null) {
                node = context.getData(nodePath);
            } else {
                node = getNodeData(node, nodePath);
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private Object getNodeData(Object node, String nodePath) {
        Object nodeTmp = node;
        if (nodeTmp instanceof Map) {
            Map map = (Map) nodeTmp;
            nodeTmp = map.get(nodePath);
        } else if (nodeTmp instanceof List) {
            List list = (List) nodeTmp;
            List temp = new ArrayList<>(8);
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object listItem = iter.next();
                temp.add(getNodeData(listItem, nodePath));
            }
            nodeTmp = temp;
        }else{
            return null;
        }
        return nodeTmp;
    }
}
