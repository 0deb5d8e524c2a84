/*
 * Lists the business type strings that scheduled tasks use to tell apart declaring, paying,
 * downloading, screenshots, verification, cancellation and status sync; TYPE_DECLARE and TYPE_PAY
 * carry the same values as KdMessageSendConstant.SOURCE and PAY.
 */
package kd.taxc.tsate.common.constant.kd;

/**
 * @description 定时任务业务类型
 */
public class KdTaskTypeConstant {
    // 申报
    public static final String TYPE_DECLARE = "directdeclare";
    // 缴款
    public static final String TYPE_PAY = "fastpay";
    //下载
    public static final String TYPE_GET_DATA = "getData";
    //申报截图
    public static final String TYPE_SCREENSHOT_SUBMIT = "sbjt";
    //缴款截图
    public static final String TYPE_SCREENSHOT_PAY = "kkjt";
    //预约缴款
    public static final String TYPE_PAY_APPT = "yyjk";
    //验证
    public static final String TYPE_VERIFY = "verify";
    //注销
    public static final String TYPE_UNDO = "undo";

    //申报辅助
    public static final String TYPE_SFZHD = "sfzhdxx";
    /**
     * Carries no comment of its own and sits with the declaration-help types under TYPE_SFZHD, as
     * TYPE_SBBFILE does.
     */
    public static final String TYPE_SBPZ = "wspz";
    public static final String TYPE_SBBFILE = "sbbfile";

    //历史申报表下载
    public static final String TYPE_LSSBBXZ = "lsxz";

    //同步状态
    public static final String TYPE_TBZT = "tbzt";


}
