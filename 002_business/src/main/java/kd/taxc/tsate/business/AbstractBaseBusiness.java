/*
 * Static helpers that read or copy named fields of DynamicObject instances. getDynObjMap collects
 * field values into a map keyed by field name. copyFieldsByString turns a field-name string into a
 * list, split by a regex when one is given, and passes it to copyFieldsByList. copyFieldsByList
 * does the copying.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public abstract class AbstractBaseBusiness {
    /**
     * @param dynamicObject 带查询动态对象
     * @param paramNames    键值
     * @return map集合：key->paramNames|value->dynamicObject.get(paramName)
     */
    public static Map<String, Object> getDynObjMap(DynamicObject dynamicObject, String... paramNames) {
        // Each name becomes one key, so a repeated name is read twice and keeps one entry; no
        // names gives an empty map.
        Map<String, Object> result = new HashMap<>(8);
        for (String paramName : paramNames) {
            result.put(paramName, dynamicObject.get(paramName));
        }
        return result;
    }

    /**
     * 动态复制指定字段参数
     *
     * @param oldObject
     * @param newObject
     * @param params
     */
    public static void copyFieldsByString(DynamicObject oldObject,
                                          DynamicObject newObject,
                                          String params,
                                          String regex) {
        //存储解析出来字段
        List<String> list = new ArrayList<String>();
        //配置的多为空则不分割。
        if (null == regex) {
            //不分割直接封装对象
            list.add(params);
        } else {
            //执行分割
            String[] split = params.split(regex);
            // With params "a,b" and regex "," the list is [a, b]; a null regex instead copies
            // params as a single field name.
            list = Arrays.stream(split).collect(Collectors.toList());
        }
        //开始复制
        copyFieldsByList(oldObject, newObject, list);

    }

    /**
     * 动态复制指定字段参数
     *
     * @param oldObject
     * @param newObject
     * @param list
     */
    public static void copyFieldsByList(DynamicObject oldObject,
                                        DynamicObject newObject,
                                        List<String> list) {
        // Fields are set one by one with no rollback, so a failure on the third name leaves the
        // first two already copied into newObject.
        try {
            list.forEach(name -> {
                newObject.set(name, oldObject.get(name));
            });
        } catch (Exception e) {
            // Any failure while reading or writing a field, such as a name the object does not
            // have, surfaces as this one business exception; the original cause is not attached.
            throw new KDBizException("复制参数失败,请检查格式和字段是否符合要求");
        }

    }
}
