/*
 * Maps a declaration form type to the class name of its handler for this provincial channel.
 * getClassPathByKey returns null for any form type not listed.
 */
package kd.taxc.tsate.msmessage.enums.gxdzsj;

/**
 * 广西电子税局各申报表类型的处理类（反射创建，提供 sendMessage、paymentRequest、refresh、downloadVoucher）
 */
public enum TaxTypeDeclareForGxEnums {

    /** 增值税一般纳税人 */
    ZZSYBNSR("zzsybnsr", "kd.taxc.tsate.msmessage.service.gxdzsj.GxdzsjDeclareFromZzsynbsr");

    private String type;

    /**
     * The class name is held as text and not referenced at compile time, so renaming or moving
     * that class breaks only at run time.
     */
    private String path;

    TaxTypeDeclareForGxEnums(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * @param declareType 申报表类型
     * @return 处理类名，未登记时为 null
     */
    public static String getClassPathByKey(String declareType) {
        for (TaxTypeDeclareForGxEnums value : values()) {
            if (value.type.equals(declareType)) {
                return value.path;
            }
        }
        return null;
    }
}
