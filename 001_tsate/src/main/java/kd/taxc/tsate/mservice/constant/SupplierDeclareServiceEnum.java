/*
 * Binds each supplier listed here to a MessageSendService implementation and offers lookup by
 * supplier constant or by supplier code. Each service object is built once, when the enum class
 * initializes, and the same object is returned on every lookup, so an implementation is shared by
 * all callers. Both lookups return null when no constant matches, and callers must handle that.
 */
package kd.taxc.tsate.mservice.constant;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.CloudccMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.GzdzsjMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.KdMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.SzyhMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.YzfMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.gxdzsj.GxsjMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.hbdzsj.HbdzsjMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.qxy.QxyMessageSendServiceImpl;

public enum SupplierDeclareServiceEnum {

    ZWY(SupplierEnum.ZWY, new KdMessageSendServiceImpl()),
            CLOUDCC(SupplierEnum.CLOUDCC, new CloudccMessageSendServiceImpl()),
            SZYH(SupplierEnum.SZYH, new SzyhMessageSendServiceImpl()),
            GZDZSJ(SupplierEnum.GZDZSJ, new GzdzsjMessageSendServiceImpl()),
            YZF(SupplierEnum.YZF, new YzfMessageSendServiceImpl()),
            GXSJ(SupplierEnum.GXSJ, new GxsjMessageSendServiceImpl()),
            HBDZSJ(SupplierEnum.HBDZSJ, new HbdzsjMessageSendServiceImpl()),
            QXY(SupplierEnum.QXY, new QxyMessageSendServiceImpl()),
      ;


    private SupplierEnum supplier;
    /**
     * Set once in the constructor and never replaced.
     */
    private MessageSendService declareService;

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public MessageSendService getDeclareService() {
        return declareService;
    }

    SupplierDeclareServiceEnum(SupplierEnum supplier, MessageSendService declareService) {
        this.supplier = supplier;
        this.declareService = declareService;
    }

    /**
     * Calls SupplierEnum.valueOfCode again on every pass and compares by reference. It returns the
     * service of the first constant whose supplier is that result, or null if none is.
     */
    public static MessageSendService getServiceBySupplierCode(String supplierCode){
        for (SupplierDeclareServiceEnum declareServiceEnum : SupplierDeclareServiceEnum.values()) {
            if( declareServiceEnum.getSupplier() == SupplierEnum.valueOfCode(supplierCode) ) {
                return declareServiceEnum.getDeclareService();
            }
         }

        // Reached when the code maps to no supplier in this list.
        return null;
    }

    /**
     * The same search as above, minus the code conversion; the argument must be the very constant
     * stored in an entry to match.
     */
    public static MessageSendService getServiceBySupplier(SupplierEnum supplier){
        for (SupplierDeclareServiceEnum declareServiceEnum : SupplierDeclareServiceEnum.values()) {
            if( declareServiceEnum.getSupplier() == supplier) {
                return declareServiceEnum.getDeclareService();
            }
        }

        return null;
    }
}
