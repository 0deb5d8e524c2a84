/*
 * Holds the confirmation prompts for the declaration list's direct-connection operations as
 * String.format templates, looked up by operation key.
 */
package kd.taxc.tsate.formplugin.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申报列表直连操作的确认提示（String.format 模板）
 */
public enum DeclareMsgEnums {
    /**
     * 操作 -> 提示：directdeclare、fastpay 带（条数，应补（退）税额合计），undo 带（条数）
     */
    DIRECTDECLARE("directdeclare", ResManager.loadKDString("已选择%s张申报表，本期应补（退）税额合计%s元，确认发送申报吗？", "DeclareMsgEnums_0", "taxc-tsate-formplugin", new Object[0])),
    FASTPAY("fastpay", ResManager.loadKDString("已选择%s张申报表，本期应补（退）税额合计%s元，确认发送缴款吗？", "DeclareMsgEnums_1", "taxc-tsate-formplugin", new Object[0])),
    UNDO("undo", ResManager.loadKDString("已选择%s张申报表，确认作废申报吗？", "DeclareMsgEnums_2", "taxc-tsate-formplugin", new Object[0]));

    private final String key;
    private final String msg;

    DeclareMsgEnums(String key, String msg) {
        this.key = key;
        this.msg = msg;
    }

    public String getKey() {
        return key;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 按操作标识取提示模板，未知操作返回空串
     */
    public static String getMsgByKey(String key) {
        // Exact key match. An unknown or null key gives "", which formats to an empty prompt.
        for (DeclareMsgEnums value : values()) {
            if (value.key.equals(key)) {
                return value.msg;
            }
        }
        return "";
    }
}
