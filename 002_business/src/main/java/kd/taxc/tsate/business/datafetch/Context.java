/*
 * Holds the HashMap data pool shared by the condition, fetch and calculation helpers built around
 * it; keys are plain strings and later writes replace earlier values.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private Map<String,Object> dataPool = new HashMap<>(8);

    public Object getData(String key){
        // A $ prefix is an indirection: with pool {a:"b", b:5}, getData("$a") reads a, gets "b"
        // and returns 5.
        if(key.startsWith("$")) {
            Object refKey = dataPool.get(key.substring(1));
            if(refKey!=null){
                return dataPool.get(refKey.toString());
            }
            return null;
        }else{
            return dataPool.get(key);
        }
    }

    public Object buildData(Object data){
        if(data instanceof String
                && data.toString().startsWith("$")){
            return dataPool.get(data.toString().substring(1));
        }
        return data;
    }

    public void setData(String key, Object value){
        dataPool.put(key, value);
    }

    public void setData(Map<String,Object>map){
        dataPool.putAll(map);
    }

}
