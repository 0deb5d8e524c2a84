/*
 * Contract for a handler that runs the declaration-item download for one message.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

public interface SbsxxzHandlerStrategy {


    /**
     * 申报事项下载固定逻辑
     * @param sbsxxzVo SbsxxzMessageVo
     */
    void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo);

}
