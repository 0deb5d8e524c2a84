/*
 * Pairs a class name string with a step parameter of type T; it only holds data and has no
 * behaviour of its own.
 */
package kd.taxc.tsate.business.datafetch.params;

public class FetcherStep<T> {

    String clazzName;
    T stepParam;

    public String getClazzName() {
        return clazzName;
    }

    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    public T getStepParam() {
        return stepParam;
    }

    public void setStepParam(T stepParam) {
        this.stepParam = stepParam;
    }
}
