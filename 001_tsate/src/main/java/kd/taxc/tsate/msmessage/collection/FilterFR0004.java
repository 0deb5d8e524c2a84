/*
 * Applies the shared row-key expansion under the filter name FR0004.
 */
package kd.taxc.tsate.msmessage.collection;

/**
 * 财务报表（企业会计制度）报文数据：按行次展开各表数据
 */
public class FilterFR0004 extends AbstractRowKeyFilter {

    @Override
    public String name() {
        return "FR0004";
    }
}
