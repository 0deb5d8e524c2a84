/*
 * Converts data-fetch steps to JSON and back: filter trees (QFilter), fetch parameters
 * (FetchParam), calculation commands (CalCommand) and the FetcherStep wrapper around them. Each
 * build* reader has a matching *JSON writer that uses the same key constants, so buildFetcherStep
 * can read back what buildFetcherStepJSON wrote. On reading, filter values, dataKey, metaName and
 * field names go through Context.buildData before use; writing copies values without any context.
 * Nested filters recurse through buildFilter and buildFilterJson. The class holds no state, and
 * every member is static.
 */
package kd.taxc.tsate.business.datafetch.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.datafetch.Context;

public class FetchParamHelper {

    /**
     * These constants fix the JSON shape, e.g. a filter is {k, cp, v, nests:[{op, filter}]} and a
     * fetch param is {dataKey, metaName, selectFilds, filters, condition}.
     */
    private static final String KEY_STR = "k";
    private static final String QCP = "cp";
    private static final String VALUE = "v";
    private static final String SUBLIST = "nests";
    private static final String NEST = "op";
    private static final String NEST_AND = "AND";
    private static final String NEST_OR = "OR";
    private static final String FILTER = "filter";
    private static final String DATA_KEY = "dataKey";
    private static final String METANAME = "metaName";
    private static final String SELECT_FILDS = "selectFilds";
    private static final String FILTERS = "filters";
    private static final String SPLIT_SIMBOL = ",";
    private static final String CONDITION = "condition";
    private static final String METHDNAME = "methodName";
    private static final String METHDPARAMS = "params";

    /**
     * A step is {name, param}, where name is the fully qualified class name of FetchParam or
     * CalCommand and decides how param is parsed.
     */
    private static final String STEP_NAME = "name";
    private static final String STEP_PARAM = "param";

    /**
     * 组装过滤条件，含嵌套条件
     * @param json
     * @return
     */
    public static QFilter buildFilter(JSONObject json, Context context){
        String key = json.getString(KEY_STR);
        String qcp = json.getString(QCP);
        Object value = json.get(VALUE);
        // Only the value goes through the context; the key and compare operator from "k" and "cp"
        // are used as they stand.
        value = context.buildData(value);
        QFilter filter = new QFilter(key, qcp, value);
        JSONArray subList = json.getJSONArray(SUBLIST);
        // A missing "nests" array is treated as empty, so a flat filter needs no "nests" key.
        if(subList == null){
            subList = new JSONArray();
        }
        // Entries that are not JSON objects are skipped. Any "op" other than exactly "AND",
        // including a missing one, joins with or.
        for(Object obj : subList){
            if(obj instanceof JSONObject){
                JSONObject subObj = (JSONObject) obj;
                String nest = subObj.getString(NEST);
                QFilter subFilter = buildFilter(subObj.getJSONObject(FILTER), context);
                if(NEST_AND.equals(nest)){
                    filter.and(subFilter);
                }else{
                    filter.or(subFilter);
                }
            }
        }
        return filter;
    }

    /**
     * Reverse of buildFilter. It always writes a "nests" list, even an empty one, and calls itself
     * for each nested filter.
     */
    public static JSONObject buildFilterJson(QFilter q){
        JSONObject json = new JSONObject();
        json.put(KEY_STR, q.getProperty());
        json.put(QCP, q.getCP());
        json.put(VALUE, q.getValue());
        List<QFilter.QFilterNest> sub = q.getNests(false);
        List<JSONObject> list = new ArrayList<>(8);
        json.put(SUBLIST, list);
        for(QFilter.QFilterNest nest : sub){
            String join = nest.isAnd() ? NEST_AND : NEST_OR;
            JSONObject nestJ = new JSONObject();
            nestJ.put(NEST, join);
            JSONObject subJ = buildFilterJson(nest.getFilter());
            nestJ.put(FILTER, subJ);
            list.add(nestJ);
        }
        return json;
    }

    public static JSONObject buildFetchParamJson(FetchParam param) {
        JSONObject json = new JSONObject();
        json.put(DATA_KEY, param.getDataKey());
        json.put(METANAME, param.getMetaName());
        StringBuilder filds = new StringBuilder();
        // Joins field names with commas. For fields [a, b] the builder holds "a,b,", and the next
        // line trims it to "a,b".
        param.getFilds().forEach(f->filds.append(f).append(SPLIT_SIMBOL));
        filds.delete(filds.length()-1, filds.length());
        json.put(SELECT_FILDS, filds);
        JSONArray jArray = new JSONArray();
        for(QFilter filter : param.getFilters()){
            JSONObject qJson = buildFilterJson(filter);
            jArray.add(qJson);
        }
        json.put(FILTERS, jArray);
        // A null condition is written as a null value, and buildFetchParam reads that back as no
        // condition.
        json.put(CONDITION, param.getCondition() == null ? null : buildFilterJson(param.getCondition()));
        return json;
    }

    public static FetchParam buildFetchParam(JSONObject json, Context context){
        String dataKey = json.getString(DATA_KEY);
        // dataKey and metaName are resolved through the context and cast to String, so buildData
        // must return a String for them or a ClassCastException follows.
        dataKey = (String) context.buildData(dataKey);
        String metaName = json.getString(METANAME);
        metaName = (String)context.buildData(metaName);
        // "condition" is optional. "selectFilds" and "filters" are read below without null checks,
        // so they must be present.
        JSONObject conditionJ = json.getJSONObject(CONDITION);
        QFilter condition = null;
        if(conditionJ != null){
            condition = FetchParamHelper.buildFilter(conditionJ, context);
        }
        String selectFilds = json.getString(SELECT_FILDS);
        // "a,b" splits to ["a","b"], and each name is resolved through the context separately.
        String[] filds = selectFilds.split(SPLIT_SIMBOL);
        List<String> fildsList = new ArrayList<>(8);
        for(String f : filds){
            fildsList.add((String) context.buildData(f));
        }
        JSONArray filtes = json.getJSONArray(FILTERS);
        List<QFilter> qfilts = new ArrayList<>(8);
        for(int i=0; i< filtes.size(); i++){
            JSONObject jFilter = filtes.getJSONObject(i);
            QFilter filter = FetchParamHelper.buildFilter(jFilter, context);
            qfilts.add(filter);
        }
        FetchParam param = new FetchParam();
        param.setDataKey(dataKey);
        param.setMetaName(metaName);
        param.setFilds(fildsList);
        param.setFilters(qfilts);
        param.setCondition(condition);
        return param;
    }

    /**
     * The condition is optional. The method name is taken as written, and no param goes through
     * the context.
     */
    public static CalCommand buildCalculateParams(JSONObject json, Context context) {
        JSONObject conditionJ = json.getJSONObject(CONDITION);
        QFilter condition = null;
        if(conditionJ != null){
            condition = FetchParamHelper.buildFilter(conditionJ, context);
        }
        String methodName = json.getString(METHDNAME);
        JSONArray methodParams = json.getJSONArray(METHDPARAMS);
        List<Object> params = new ArrayList<>();
        // Params keep their JSON shape as plain Java values: an array of objects becomes a List of
        // Maps, an object becomes a Map, and numbers and strings are added unchanged. For example,
        // [{"x":1}, 5] gives [[{x=1}], 5].
        for(Object item : methodParams){
            if(item instanceof JSONArray){
                JSONArray jArray = (JSONArray) item;
                params.add(jArray.toJavaList(Map.class));
            }else if(item instanceof JSONObject){
                JSONObject j = (JSONObject) item;
                params.add(j.toJavaObject(Map.class));
            }else{
                params.add(item);
            }
        }
        CalCommand calCommand = new CalCommand();
        calCommand.setConditon(condition);
        calCommand.setMethodName(methodName);
        calCommand.setParams(params);
        return calCommand;
    }

    public static JSONObject buildCalculateParamsJSON(CalCommand calCommand) {
        JSONObject json = new JSONObject();
        json.put(CONDITION, calCommand.getConditon() == null ? null : buildFilterJson(calCommand.getConditon()));
        json.put(METHDNAME, calCommand.getMethodName());
        // JSON.toJSON turns the params list into a JSON array, which buildCalculateParams can read
        // back under "params".
        json.put(METHDPARAMS, JSON.toJSON(calCommand.getParams()));
        return json;
    }

    public static FetcherStep buildFetcherStep(JSONObject json, Context context){
        // The step's param type depends on the name. Any name other than the two handled classes
        // yields a step with only its class name set.
        FetcherStep step  = new FetcherStep<>();
        String name = json.getString(STEP_NAME);
        step.setClazzName(name);
        if(FetchParam.class.getName().equals(name)){
            FetchParam fetchparam = FetchParamHelper.buildFetchParam(json.getJSONObject(STEP_PARAM), context);
            step.setStepParam(fetchparam);
        } else if(CalCommand.class.getName().equals(name)){
            CalCommand calCommand = FetchParamHelper.buildCalculateParams(json.getJSONObject(STEP_PARAM), context);
            step.setStepParam(calCommand);
        }
        return step;
    }

    public static JSONObject buildFetcherStepJSON(FetcherStep step){
        JSONObject json = new JSONObject();
        String name = step.getClazzName();
        json.put(STEP_NAME, step.getClazzName());
        // The cast relies on the class name matching the stored param object, as buildFetcherStep
        // arranges when reading.
        if(FetchParam.class.getName().equals(name)){
            FetchParam param = (FetchParam) step.getStepParam();
            JSONObject fJ = FetchParamHelper.buildFetchParamJson(param);
            json.put(STEP_PARAM, fJ);
        } else if(CalCommand.class.getName().equals(name)){
            CalCommand param = (CalCommand)step.getStepParam();
            JSONObject fJ = FetchParamHelper.buildCalculateParamsJSON(param);
            json.put(STEP_PARAM, fJ);
        }
        return json;
    }
}
