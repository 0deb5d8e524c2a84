/*
 * Runs a two-step pipeline for export declaration data. dataHandle converts the raw rows with
 * dataConvert, passes the converted data to saveData, and folds both results into one TaxResult.
 * Both steps here return null, so dataHandle on this class alone returns an unsuccessful result;
 * the steps must be overridden for it to succeed.
 */
package kd.taxc.tsate.business.exportdeclaration;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

public class AbstractExportDeclarationInputDataHandlerService implements ExportDeclarationInputDataHandlerService{
    private static final Log logger = LogFactory.getLog(AbstractExportDeclarationInputDataHandlerService.class);

    @Override
    public TaxResult<List<Map<String, Object>>> dataConvert(List rawData, ExportDeclarationTaskVo vo){
        return null;
    }

    @Override
    public TaxResult saveData(List convertData, ExportDeclarationTaskVo vo) {
        return null;
    }

    @Override
    public TaxResult dataHandle(List rawData, ExportDeclarationTaskVo vo) {
        // Starts as a failure, so each early return below reports failure with no message.
        TaxResult taskResult = new TaxResult();
        taskResult.setSuccess(false);

        /**
         * 第一步数据转换和保存
         */
        logger.info("downLoadExportDeclaration dataConvert start ");

        TaxResult<List<Map<String, Object>>> dataConvertResult = dataConvert(rawData,vo);

        logger.info("downLoadExportDeclaration dataConvert after ");
        logger.info("downLoadExportDeclaration save start");
        // A null conversion result stops here, and saveData is never called.
        if(dataConvertResult == null) {
            logger.info("AbstractExportDeclarationInputDataHandlerService.dataHandle dataConvertResult is null");
            return taskResult;
        }

        // saveData runs even when conversion reported failure, and it receives whatever data that
        // result carried.
        TaxResult saveDataResult = saveData(dataConvertResult.getData(), vo);

        if(saveDataResult == null) {
            logger.info("AbstractExportDeclarationInputDataHandlerService.dataHandle saveDataResult is null");
            return taskResult;
        }

        // The saved data is copied onto the result even when one of the steps failed.
        taskResult.setData(saveDataResult.getData());

        logger.info("downLoadExportDeclaration dataConvert saveDataResult：{}", JSON.toJSONString(saveDataResult));

        if(dataConvertResult.isSuccess() && saveDataResult.isSuccess()) {
            taskResult.setSuccess(true);
            return taskResult;
        } else {
            // Builds the message from the conversion message, if not blank, followed by a line
            // separator and then the save message. For example, "bad row" and "save failed" give
            // "bad row", a line break, and "save failed".
            StringBuilder message = new StringBuilder();
            if(StringUtil.isNotBlank(dataConvertResult.getMessage())) {
                message = message.append(dataConvertResult.getMessage()).append(System.lineSeparator());
            }
            taskResult.setMessage(message.append(saveDataResult.getMessage()).toString());
        }


        return taskResult;
    }
}
