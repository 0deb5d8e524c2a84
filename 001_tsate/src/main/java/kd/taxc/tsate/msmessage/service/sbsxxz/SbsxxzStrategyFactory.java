/*
 * Selects and runs the download handler for a message. doCommonHandler reads the task code, joins
 * it with the supplier code into a key, resolves the handler from SbsxxxzHandlerStrategyEnums, and
 * passes it the converted message. An unknown key stops processing with a KDBizException.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.SbsxxxzHandlerStrategyEnums;

public class SbsxxzStrategyFactory {


    private static Log logger = LogFactory.getLog(SbsxxzStrategyFactory.class);

    /**
     * Plain concatenation with no separator: task code "A1" and channel "B" give "A1B".
     */
    public static String genKeyByTaskTypeAndChannel(String taskType, String channelNumner) {
        return taskType + channelNumner;
    }


    public static SbsxxzHandlerStrategy getStrategy(String key) {
        SbsxxzHandlerStrategy typeEnum = SbsxxxzHandlerStrategyEnums.getSbsxxxzHandlerEnumsByKey(key);
        if (typeEnum == null) {
            throw new KDBizException("未找到对应的处理类,请联系技术人员查看");
        }
        return typeEnum;
    }

    public static void doCommonHandler(SBMessageBaseVo msg, SupplierEnum supplier) {
        // The converted message is what the handler receives, not the original msg.
        SbsxxzMessageVo handler = msg.handler(SbsxxzMessageVo.class);
        String taskCode = handler.getString(SbsxxzMessageVo.Key.TASK_CODE);
        logger.info("{} 申报事项信息查询下载开始 recordId={} 纳税人识别号={} 任务编码={}", supplier.getName(), msg.getId(), msg.getNsrsbh(), taskCode);
        SbsxxzHandlerStrategy sbsxxxzHandlerStrategy = getStrategy(genKeyByTaskTypeAndChannel(taskCode, supplier.getCode()));
        sbsxxxzHandlerStrategy.handlerSbsxxzDownLoad(handler);
    }
}
