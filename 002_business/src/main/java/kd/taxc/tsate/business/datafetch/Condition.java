/*
 * Evaluates a QFilter tree against values in the shared Context so that fetch and calculation
 * steps can be skipped. The filter's property names a pool key, with Context's $ indirection, and
 * its compare operator selects one test. Nested filters are then folded into that result one by
 * one.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

public class Condition {

    private Context context;

    public Condition(Context context) {
        this.context = context;
    }

    public boolean check(QFilter filter) {
        if(filter == null){
            return true;
        }
        String qKey = filter.getProperty();
        String qcp = filter.getCP();
        Object qValue = filter.getValue();
        // Any operator other than =, in, exists and not exists leaves the filter's own result
        // false before nesting is applied.
        boolean r = false;
        // 等于
        if ("=".equals(qcp)) {
            Object v = context.getData(qKey);
            if(qValue.equals(v)){
                r = true;
            }
        } else if ("in".equals(qcp)) {
            // 包含,此处的值都是集合，如两个集合都包括同一个元素则true，否则false
            Object v = context.getData(qKey);
            if(!(v instanceof Collection)){
                throw new KDBizException("数据池查询参数格式不正确，期望Collection，key:" + qKey);
            }
            if(!(qValue instanceof Collection)){
                throw new KDBizException("查询条件参数格式不正确，期望Collection，key:" + qKey);
            }
            // This is a subset test: true only if every element of the filter collection equals
            // some element of the pool collection, so an empty filter collection gives true; e.g.
            // filter [1,2] against pool [2,3,1] is true, while [1,4] is false.
            r = true;
            Iterator filterIter = ((Collection)qValue).iterator();
            while(filterIter.hasNext()){
                Object qObj = filterIter.next();
                Iterator iter = ((Collection)v).iterator();
                boolean tmpR = false;
                while(iter.hasNext()){
                    Object obj = iter.next();
                    if(obj.equals(qObj)){
                        tmpR = true;
                        break;
                    }
                }
                r = r && tmpR;
            }
        } else if ("exists".equals(qcp)) {
            // 存在，存在集合确定集合不为空
            Object v = context.getData(qKey);
            if(v instanceof Collection){
                Collection c = (Collection) v;
                if(c.size()!=0){
                    r = true;
                }
            }else if(v!=null){
                r = true;
            }
        } else if ("not exists".equals(qcp)) {
            // 不存在，值为null或集合大小为0
            Object v = context.getData(qKey);
            if(v instanceof Collection){
                Collection c = (Collection) v;
                if(c.size()==0){
                    r = true;
                }
            }else if(v==null){
                r = true;
            }
        }
        // Nests apply left to right with no precedence, and && and || short-circuit, so a skipped
        // child is never checked: own result true, then AND false, then OR true gives (true &&
        // false) || true = true.
        List<QFilterNest> nestFilter = filter.getNests(false);
        for(QFilterNest q : nestFilter){
            QFilter childQ = q.getFilter();
            if(q.isAnd()){
                r = r && check(childQ);
            }else{
                r = r || check(childQ);
            }
        }
        return r;
    }
}
