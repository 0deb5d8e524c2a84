/*
 * Names the tsate_param_setting entity, a key and value store; QueryFiled works out to
 * id,key,value.
 */
package kd.taxc.tsate.common.constant.meta;

/**
 * 自动化参数设置表
 */
public class TsateParamSettingConstant {
    public final static String ENTITYNAME = "tsate_param_setting";

    /**
     * 主键id
     */
    public final static String ID = "id";

    /**
     * key值
     */
    public final static String K = "key";

    /**
     * value值
     */
    public final static String V = "value";

    /**
     * 以下为查询自动化参数设置时使用字段
     */
    public final static String QueryFiled = ID + "," + K + "," + V;
}
