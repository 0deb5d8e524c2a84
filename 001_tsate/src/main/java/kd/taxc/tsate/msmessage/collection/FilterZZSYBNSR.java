/*
 * Applies the shared row-key expansion under the filter name zzsybnsr.
 */
package kd.taxc.tsate.msmessage.collection;

/**
 * 增值税一般纳税人申报表报文数据：按行次展开各表数据
 */
public class FilterZZSYBNSR extends AbstractRowKeyFilter {

    @Override
    public String name() {
        return "zzsybnsr";
    }
}
