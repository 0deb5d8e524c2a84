/*
 * Fronts a fetch run: the constructor wires one Context into a Condition, a FetchData and a
 * Calculate. The pool seeded by initContext is therefore what later fetch results, calculations
 * and condition checks read and write. Callers seed the pool first, then issue fetch and cal steps
 * in the order their data depends on.
 */
package kd.taxc.tsate.business.datafetch;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.datafetch.params.CalCommand;
import kd.taxc.tsate.business.datafetch.params.FetchParam;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class Fetcher {

    private static Log LOG = LogFactory.getLog(Fetcher.class);
    private Context context;

    private FetchData fetchData;

    private Condition condition;

    private Calculate calculate;


    public Fetcher() {
        context = new Context();
        // Condition must be created before FetchData and Calculate, which take it in their
        // constructors.
        condition = new Condition(context);
        fetchData = new FetchData(context, condition);
        calculate = new Calculate(context, condition);
    }

    /**
     * 初始化数据池
     * @param map
     */
    public void initContext(Map<String, Object> map) {
        context.setData(map);
    }

    public Context getContext(){
        return this.context;
    }

    public boolean condition(QFilter filter){
        return condition.check(filter);
    }

    public void fetch(FetchParam p) {
        fetchData.query(p.getCondition(), p.getDataKey(), p.getMetaName(), p.getFilds().toArray(new String[]{}),
                p.getFilters().toArray(new QFilter[]{}));
    }

    public void cal(CalCommand command) {
        try {
            calculate.excute(command);
        } catch (Exception e) {
            LOG.error(ExceptionUtil.toString(e));
            StringBuilder err = new StringBuilder("FETCHRE计算错误,");
            err.append("指令信息：").append(command).append("\n");
            err.append("上下文:").append(JSON.toJSONString(context));
            LOG.error(err.toString());
        }
    }
}
