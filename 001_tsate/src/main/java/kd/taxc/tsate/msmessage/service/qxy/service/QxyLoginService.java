package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;

/**
 * @description:企享云登陆相关服务
 */
public class QxyLoginService {

    /**
     * 绑定企享云账号
     *
     * @param xh    客户号
     * @param phone 手机号
     */
    public static TaxResult bindXh(String xh, String phone) {
        return QxyApi.bindXh(phone, xh);
    }

    /**
     * 更新待登陆企享云账号
     */
    public static TaxResult updateXh(String oldPhone, String newPhone, String xh) {
        return QxyApi.updateXh(oldPhone, newPhone, xh);
    }

    /**
     * 解绑企享云账号
     *
     * @param xh    客户号
     * @param phone 手机号
     */
    public static TaxResult unbindXh(String xh, String phone) {
        return QxyApi.unbindXh(phone, xh);
    }


}
