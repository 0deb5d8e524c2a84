/*
 * Looks up enabled task types in tsate_tasktype by number, by a delimited string of numbers, or by
 * id, returning id, number, name and issystem. Every method adds the condition enable = "1", so
 * disabled rows are never returned.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TsateTaskTypeBusiness extends AbstractBaseBusiness {

    /**
     * 根据任务编号获取任务信息
     *
     * @param taskNumbers
     * @return
     */
    public static DynamicObjectCollection getByTakeNumber(List<String> taskNumbers) {
        // Numbers with no enabled row are simply absent from the result, so it can hold fewer rows
        // than the input list.
        QFilter qFilter = new QFilter("number", QFilter.in, taskNumbers);
        qFilter.and(new QFilter("enable", QFilter.equals, "1"));
        DynamicObjectCollection collections =
                QueryServiceHelper.query("tsate_tasktype", "id,number,name,issystem", new QFilter[] {qFilter});
        return collections;
    }

    /**
     * 区分符进行分割多个任务编号
     *
     * @param taskNumbers
     * @param regex
     * @return
     */
    public static DynamicObjectCollection getByTakeNumber(String taskNumbers, String regex) {
        List<String> list = new ArrayList<String>();
        // With a null regex the whole string is treated as one number. Otherwise String.split
        // treats regex as a regular expression: "A,B" split on "," gives [A, B], and a pipe
        // separator must be escaped.
        if (regex == null) {
            list.add(taskNumbers);
        } else {
            String[] split = taskNumbers.split(regex);
            list = Arrays.stream(split).collect(Collectors.toList());
        }
        return getByTakeNumber(list);
    }


    public static DynamicObject getByTaskId(Long id){
        QFilter qFilter = new QFilter("id", QFilter.equals, id);
        qFilter.and(new QFilter("enable", QFilter.equals, "1"));
        // Returns the enabled task type with this id.
        return QueryServiceHelper.queryOne("tsate_tasktype", "id,number,name,issystem", new QFilter[] {qFilter});
    }
}
