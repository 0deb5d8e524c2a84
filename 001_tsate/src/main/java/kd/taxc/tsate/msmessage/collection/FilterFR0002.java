/*
 * Applies the shared row-key expansion under the filter name FR0002.
 */
package kd.taxc.tsate.msmessage.collection;

/**
 * 财务报表（一般企业_已执行）报文数据：按行次展开各表数据
 */
public class FilterFR0002 extends AbstractRowKeyFilter {

    @Override
    public String name() {
        return "FR0002";
    }
}
