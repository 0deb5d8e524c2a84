/*
 * Lists the attachment file types each channel accepts for financial statement filing. Only QXY is
 * configured.
 */
package kd.taxc.tsate.common.enums.fi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 各渠道财务报表申报支持的附件格式（不含点的扩展名）。
 */
public enum SupplierSupportFiFileFormatEnum {

    /**
     * Extensions are stored lower case and without a dot, so callers must format the file
     * extension the same way before comparing.
     */
    QXY(SupplierEnum.QXY, Arrays.asList("pdf", "xls", "xlsx"));

    private SupplierEnum supplier;
    private List<String> formats;

    SupplierSupportFiFileFormatEnum(SupplierEnum supplier, List<String> formats) {
        this.supplier = supplier;
        this.formats = formats;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public List<String> getFormats() {
        return formats;
    }

    /**
     * 取渠道支持的附件格式，未配置的渠道返回空列表
     */
    public static List<String> getSupportFormatBySupplier(SupplierEnum supplier) {
        for (SupplierSupportFiFileFormatEnum item : values()) {
            if (item.supplier == supplier) {
                // Returns a new mutable copy, so callers can change the list without touching the
                // fixed-size list held by the enum.
                return new ArrayList<>(item.formats);
            }
        }
        // A null or unconfigured supplier gets an empty list instead of null.
        return new ArrayList<>(0);
    }
}
