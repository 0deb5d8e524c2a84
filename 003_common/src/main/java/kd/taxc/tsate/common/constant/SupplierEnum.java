/*
 * Lists every declaration channel with its stored code, its preset primary key and a short name.
 * The two static lookups find a channel by code or by id, and in each constant the code and id
 * carry the same number.
 */
package kd.taxc.tsate.common.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * 申报渠道（供应商）。code 即 tsate_channel 的编码，id 即其主键（预置数据），
 * name 用作模板路径与日志中的渠道标识。
 */
public enum SupplierEnum {

    /**
     * The code and id of each constant must keep matching the preset tsate_channel row, because
     * both lookups rely on them.
     */
    ZWY("1", 1L, "zwy"),
    CLOUDCC("2", 2L, "cloudcc"),
    SZYH("3", 3L, "szyh"),
    GZDZSJ("4", 4L, "gzdzsj"),
    YZF("5", 5L, "yzf"),
    GXSJ("6", 6L, "gxsj"),
    HBDZSJ("7", 7L, "hbdzsj"),
    QXY("8", 8L, "qxy"),
    CMS("9", 9L, "cms");

    private String code;
    private Long id;
    private String name;

    SupplierEnum(String code, Long id, String name) {
        this.code = code;
        this.id = id;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in declaration order and keeps the first exact match. For example, "9"
     * gives CMS, while "10" or null finds no match and returns null.
     */
    public static SupplierEnum valueOfCode(String code) {
        Optional<SupplierEnum> op = Arrays.stream(SupplierEnum.values()).filter(e -> e.code.equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }

    /**
     * Compares values with Long.equals, so boxed and unboxed ids match: valueOfId(4L) gives
     * GZDZSJ. A null or unknown id returns null.
     */
    public static SupplierEnum valueOfId(Long id) {
        Optional<SupplierEnum> op = Arrays.stream(SupplierEnum.values()).filter(e -> e.id.equals(id)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
