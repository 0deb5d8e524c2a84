package kd.taxc.tsate.business.exportdeclaration;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;

/**
 * @Description 出口报关贸易统计接口保存服务
 *
 */
public interface ExportDeclarationInputDataHandlerService<T extends ExportDeclarationTaskVo> {


    /**
     * 明细数据转换，获取批量保存实体
     *
     * @param list 数据
     * @param exportDeclarationTaskVo 封装的查询参数
     */
    TaxResult<List<Map<String, Object>>> dataConvert(List list, T exportDeclarationTaskVo);

    /**
     * 数据保存。
     *
     * @param list
     * @param exportDeclarationTaskVo
     */
    TaxResult saveData(List list, T exportDeclarationTaskVo);

    /**
     * 同步获取到关单的处理流程
     *
     * @param list  关单列表
     * @param exportDeclarationTaskVo    封装的查询参数
     */
   default TaxResult dataHandle(List list, T exportDeclarationTaskVo) {return null;};
}
