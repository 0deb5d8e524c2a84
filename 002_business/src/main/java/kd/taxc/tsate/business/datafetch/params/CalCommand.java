/*
 * Holds one CAL instruction: the condition that must hold, the method name to call, and the
 * arguments to pass in order.
 */
package kd.taxc.tsate.business.datafetch.params;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * CAL指令参数：满足条件时以参数列表调用 Calculate 的同名方法
 */
public class CalCommand {
    /**
     * Fields are package-private, so classes in the same package can set them without the setters.
     */
    QFilter conditon;
    String methodName;
    List<Object> params;

    public QFilter getConditon() {
        return conditon;
    }

    public void setConditon(QFilter conditon) {
        this.conditon = conditon;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<Object> getParams() {
        return params;
    }

    public void setParams(List<Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Prints the method name and arguments first so log lines about the same method group
        // together.
        return "CalCommand{methodName=" + methodName + ", params=" + params + ", conditon=" + conditon + "}";
    }
}
