/*
 * Declares optional Qxy service hooks: unless an implementation overrides them, syncData does
 * nothing and sendTask returns null.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

public interface QxyServiceInterface {

    /**
     * 同步数据
     *
     * @param vo 申报参数
     */
    default public void syncData(SBMessageBaseVo vo) {
    }

    default TaxResult sendTask(SBMessageBaseVo vo) {
        return null;
    }

}
