/*
 * Keeps registries of class names, built once in the static initializer and only read afterwards,
 * and resolves names through find. Collection lookups always pass a null supplier, so they try
 * msgtype_businesstype and then msgtype. History lookups can also hit the msgtype_supplier keys
 * that putHistory registers. getOutAdapter uses its own two-step lookup: nodetype_msgtype, then
 * msgtype.
 */
package kd.taxc.tsate.msmessage.constant;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 消息处理类登记：按消息类型、业务类型、渠道给出报文采集类与发送适配器的类名（由 MessageService 反射创建）。
 * 查找时先用完整的键，再逐级去掉业务类型、渠道：msgtype_businesstype_supplier → msgtype_supplier → msgtype_businesstype → msgtype
 */
public class MessageConstant {

    /** 申报报文 */
    public static final String MSGTYPE_DECLARE = "declare";
    /** 税费种核定 */
    public static final String MSGTYPE_VERIFICATION = "verification";
    /** 历史申报数据 */
    public static final String MSGTYPE_HISTORY = "history";

    /**
     * Joins key parts. Registration and lookup must use the same separator, or keys never match.
     */
    private static final String SEPARATOR = "_";

    private static final String COLLECTION_PACKAGE = "kd.taxc.tsate.msmessage.collection.";

    /** 报文采集类（BaseCollection） */
    private static final Map<String, String> COLLECTIONS = new HashMap<>(8);

    /** 渠道数据加工类（BaseHistoryCollection） */
    private static final Map<String, String> HISTORY_COLLECTIONS = new HashMap<>(16);

    /** 发送适配器（BaseOutAdapter），按 nodetype_msgtype 登记 */
    private static final Map<String, String> OUT_ADAPTERS = new HashMap<>(4);

    static {
        // 申报表数据采集，各类型申报表共用（财行税在采集类内按申报表类型处理）
        COLLECTIONS.put(MSGTYPE_DECLARE, COLLECTION_PACKAGE + "SbbCollection");

        // 税费种核定
        putHistory(MSGTYPE_VERIFICATION, SupplierEnum.SZYH, "verification.VerificationCollectionForSzyhImpl");
        // Each channel gets its own verification class under the key verification_ followed by the
        // channel's SupplierEnum name.
        putHistory(MSGTYPE_VERIFICATION, SupplierEnum.YZF, "verification.VerificationCollectionForYzfImpl");
        putHistory(MSGTYPE_VERIFICATION, SupplierEnum.ZWY, "verification.VerificationCollectionForKdImpl");
        putHistory(MSGTYPE_VERIFICATION, SupplierEnum.QXY, "verification.VerificationCollectionForQxyImpl");
        // 历史申报数据、期初数据
        putHistory(MSGTYPE_HISTORY, SupplierEnum.ZWY, "history.HistoryDataCollection");
        // Opening-balance download reuses the history class for two channels, keyed by the QCXZ
        // key as the message type.
        putHistory(ExecuteTypeEnums.QCXZ.getKey(), SupplierEnum.ZWY, "history.HistoryDataCollection");
        putHistory(ExecuteTypeEnums.QCXZ.getKey(), SupplierEnum.QXY, "history.HistoryDataCollection");
    }

    private MessageConstant() {
    }

    /**
     * Registering the same message type and channel twice overwrites the earlier class name.
     */
    private static void putHistory(String msgtype, SupplierEnum supplier, String className) {
        HISTORY_COLLECTIONS.put(msgtype + SEPARATOR + supplier.getName(), COLLECTION_PACKAGE + className);
    }

    /**
     * 报文采集类
     *
     * @param msgtype      消息类型
     * @param businesstype 业务类型
     * @return 类名，未登记时为 null
     */
    public static String getCollection(String msgtype, String businesstype) {
        // Example: ("declare", "zzsybnsr") misses declare_zzsybnsr and then hits declare, giving
        // the SbbCollection class.
        return find(COLLECTIONS, msgtype, businesstype, null);
    }

    /**
     * 渠道数据加工类
     *
     * @param msgtype      消息类型
     * @param businesstype 业务类型
     * @param supplier     渠道标识（SupplierEnum 的 name）
     * @return 类名，未登记时为 null
     */
    public static String getCollection(String msgtype, String businesstype, String supplier) {
        // Example: ("history", "zzsybnsr", the ZWY name) misses the full three-part key and then
        // hits history_ followed by that name.
        return find(HISTORY_COLLECTIONS, msgtype, businesstype, supplier);
    }

    /**
     * 发送适配器
     *
     * @param nodetype 节点类型（申报地区）
     * @param msgtype  消息类型
     * @return 类名，未登记时为 null
     */
    public static String getOutAdapter(String nodetype, String msgtype) {
        // A null nodetype builds a key starting with "null_", which normally misses and falls back
        // to msgtype.
        String className = OUT_ADAPTERS.get(nodetype + SEPARATOR + msgtype);
        return className != null ? className : OUT_ADAPTERS.get(msgtype);
    }

    private static String find(Map<String, String> registry, String msgtype, String businesstype, String supplier) {
        // A null message type returns null without any lookup.
        if (msgtype == null) {
            return null;
        }
        String className = null;
        if (supplier != null) {
            if (businesstype != null) {
                className = registry.get(msgtype + SEPARATOR + businesstype + SEPARATOR + supplier);
            }
            // The supplier-only key is tried when the full key misses or when businesstype is
            // null.
            if (className == null) {
                className = registry.get(msgtype + SEPARATOR + supplier);
            }
        }
        if (className == null && businesstype != null) {
            className = registry.get(msgtype + SEPARATOR + businesstype);
        }
        // The bare message type is the last fallback; when it is not registered either, null is
        // returned.
        return className != null ? className : registry.get(msgtype);
    }
}
