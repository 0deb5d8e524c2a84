/*
 * Applies the shared row-key expansion under the filter name zzsyjskb.
 */
package kd.taxc.tsate.msmessage.collection;

/**
 * 增值税预缴税款表报文数据：按行次展开各表数据
 */
public class FilterZZSYJSKB extends AbstractRowKeyFilter {

    @Override
    public String name() {
        return "zzsyjskb";
    }
}
