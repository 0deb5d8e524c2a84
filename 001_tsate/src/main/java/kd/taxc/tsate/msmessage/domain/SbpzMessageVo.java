/*
 * Voucher-download request that adds only its own parameter keys. Values are read through the
 * inherited getters; for example, getDate(Key.SKSSQQ) reads the period start stored under "skssqq"
 * in params.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * 申报凭证下载请求信息
 */
public class SbpzMessageVo extends SBMessageBaseVo {

    /**
     * 凭证下载请求参数键
     */
    public enum Key implements ParamKey {
        /** 申报期间 */
        SBQJ("sbqj"),
        /** 税款所属期起 */
        SKSSQQ("skssqq"),
        /** 税款所属期止 */
        SKSSQZ("skssqz"),
        /** 申报表类型 */
        TYPENUMBER("declareTypeNumber"),
        /** 税种编码 */
        TAXTYPE("taxtype"),
        /** 按税种拆分的申报类型编码 */
        TAXTYPE_NUMBER("typeNumber"),
        /** 凭证类型（账无忧：6 完税证明，7 申报表PDF） */
        VOUCHER_TYPE("voucherType"),
        /** 请求来源，schtask 为调度任务 */
        MSG_SOURCE("msgsource");

        /**
         * Several keys differ from their constant names; for example, TYPENUMBER reads
         * declareTypeNumber and TAXTYPE_NUMBER reads typeNumber.
         */
        private String key;

        Key(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }
}
