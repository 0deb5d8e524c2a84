package kd.taxc.tsate.business.exportdeclaration;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

/**
 * @Description 出口报关贸易统计接口
 *
 */
public interface ExportDeclarationService<T extends ExportDeclarationTaskVo> {
    /**
     * 获取明细数据
     *
     * @param exportDeclarationTaskVo 封装的查询参数
     * @param batchData 报关单状态（报关接口批量查询返回的数据集合）
     */
    TaxResult downLoadExportDeclaration(T exportDeclarationTaskVo, List batchData);

    /**
     * 获取明细数据保存后续处理
     *
     * @param downLoadData 保存后的返回数据
     * @param exportDeclarationTaskVo 封装的查询参数
     */
    TaxResult dataHandle(TaxResult downLoadData, T exportDeclarationTaskVo);

    default TaxResult doBusiness(T vo){return null;}
}
