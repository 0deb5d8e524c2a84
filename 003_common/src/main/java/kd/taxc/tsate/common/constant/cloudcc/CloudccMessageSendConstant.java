package kd.taxc.tsate.common.constant.cloudcc;

/**
 * 云上城（神州云合）申报、缴款结果状态码与系统状态的对应：
 * 失败 3、成功 4、处理中 2、已受理 1、无需缴款 91。
 */
public class CloudccMessageSendConstant {

    /** 申报失败 */
    public static final String[] FAIL_STATUS = {"3"};
    /** 申报成功 */
    public static final String[] SUCCESS_STATUS = {"4"};
    /** 申报处理中 */
    public static final String[] WAIT_STATUS = {"2"};
    /** 申报已受理 */
    public static final String[] INIT_STATUS = {"1"};

    /** 缴款失败 */
    public static final String[] PAY_FAIL_STATUS = {"3"};
    /** 缴款成功 */
    public static final String[] PAY_SUCCESS_STATUS = {"4"};
    /** 缴款处理中 */
    public static final String[] PAY_WAIT_STATUS = {"2"};
    /** 缴款已受理 */
    public static final String[] PAY_INIT_STATUS = {"1"};
    /** 无需缴款 */
    public static final String[] PAY_NOPAY_STATUS = {"91"};
}
