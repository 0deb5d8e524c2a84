/*
 * Declaration-item download request that adds only parameter keys for the inherited getters. For
 * example, getLong(Key.OPERATTIME) accepts the milliseconds either as a number or as numeric text.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * 申报事项下载请求信息
 */
public class SbsxxzMessageVo extends SBMessageBaseVo {

    /**
     * 申报事项下载请求参数键
     */
    public enum Key implements ParamKey {
        NSRSBH("nsrsbh"),
        ORG("org"),
        /** 纳税主体id */
        TAXORG("taxorgid"),
        /** 任务编码：SBSXXZ、YQXX、SBJGXX、JKJGXX、WDTX、WDDB、DJKXX */
        TASK_CODE("taskCode"),
        /** 执行人 */
        OPERATOR("operatorid"),
        /** 执行时间（毫秒） */
        OPERATTIME("operatetime"),
        TASK_ID("taskId"),
        /** 数据来源 */
        DATASOURCE("datasource");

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
