/*
 * Maps a declaration channel code to the comma-separated direct-connection buttons shown on the
 * declaration list. The buttons to hide are derived as ALL_BUTTONS minus those shown, kept in
 * ALL_BUTTONS order.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报列表按申报渠道显示的直连按钮（账无忧渠道由列表插件单独处理）
 */
public enum ButtonShowEnums {
    /**
     * 渠道 -> 显示的按钮
     */
    CLOUDCC(SupplierEnum.CLOUDCC.getCode(), "submitdata,fastpay,szyhplatform"),
    SZYH(SupplierEnum.SZYH.getCode(), "submitdata,fastpay,szyhplatform"),
    GZDZSJ(SupplierEnum.GZDZSJ.getCode(), "directdeclare"),
    YZF(SupplierEnum.YZF.getCode(), "directdeclare,fastpay,undo"),
    GXSJ(SupplierEnum.GXSJ.getCode(), "directdeclare,fastpay,undo"),
    HBDZSJ(SupplierEnum.HBDZSJ.getCode(), "directdeclare"),
    QXY(SupplierEnum.QXY.getCode(), "directdeclare,fastpay,refreshstatus"),
    DEFAULT("default", "");

    /**
     * 列表上全部按渠道控制的直连按钮
     */
    private static final List<String> ALL_BUTTONS = Arrays.asList("directdeclare", "submitdata", "fastpay", "refreshstatus",
            "undo", "yyjk", "cancelyyjk", "szyhplatform");

    private final String channel;
    private final String buttons;

    ButtonShowEnums(String channel, String buttons) {
        this.channel = channel;
        this.buttons = buttons;
    }

    public String getChannel() {
        return channel;
    }

    public String getButtons() {
        return buttons;
    }

    /**
     * 渠道要显示（visible 为 true）或隐藏（false）的按钮，逗号分隔；未知渠道按 default 处理
     */
    public static String getButtonsByChannel(String channel, Boolean visible) {
        // The search starts from DEFAULT, so an unknown or null channel shows nothing and hides
        // all eight buttons. A null argument simply never matches, because the constant's channel
        // is the receiver of equals.
        ButtonShowEnums item = DEFAULT;
        for (ButtonShowEnums value : values()) {
            if (value.channel.equals(channel)) {
                item = value;
                break;
            }
        }
        // An empty button string is treated as an empty list rather than split into one empty
        // entry.
        List<String> shown = item.buttons.isEmpty() ? new ArrayList<>() : Arrays.asList(item.buttons.split(","));
        // Only Boolean.TRUE returns the shown buttons; both null and false fall through to the
        // hidden set.
        if (Boolean.TRUE.equals(visible)) {
            return item.buttons;
        }
        // The copy is needed because ALL_BUTTONS is fixed-size. Example: QXY shows directdeclare,
        // fastpay and refreshstatus, so it hides "submitdata,undo,yyjk,cancelyyjk,szyhplatform".
        List<String> hidden = new ArrayList<>(ALL_BUTTONS);
        hidden.removeAll(shown);
        return String.join(",", hidden);
    }
}
