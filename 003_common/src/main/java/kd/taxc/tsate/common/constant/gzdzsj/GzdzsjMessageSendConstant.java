package kd.taxc.tsate.common.constant.gzdzsj;

/**
 * 广州电子税局申报反馈代码与系统状态的对应：失败 3、成功 4、处理中 2。
 * 反馈代码 -1 为申报出错。
 */
public class GzdzsjMessageSendConstant {

    /** 增值税申报失败 */
    public static final String[] FAIL_STATUS = {"-1", "3"};
    /** 增值税申报成功 */
    public static final String[] SUCCESS_STATUS = {"4"};
    /** 增值税申报处理中 */
    public static final String[] WAIT_STATUS = {"2"};

    /** 企业所得税申报失败 */
    public static final String[] QYSDS_FAIL_STATUS = {"-1", "3"};
    /** 企业所得税申报成功 */
    public static final String[] QYSDS_SUCCESS_STATUS = {"4"};
    /** 企业所得税申报处理中 */
    public static final String[] QYSDS_WAIT_STATUS = {"2"};
}
