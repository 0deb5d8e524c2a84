/*
 * Applies the shared row-key expansion under the filter name FR0011.
 */
package kd.taxc.tsate.msmessage.collection;

/**
 * 财务报表（金融企业会计准则）报文数据：按行次展开各表数据
 */
public class FilterFR0011 extends AbstractRowKeyFilter {

    @Override
    public String name() {
        return "FR0011";
    }
}
