package kd.taxc.tsate.msmessage.service.sbsxxz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;

/**
 * 申报事项下载接口基础数据方法抽取
 */
public interface ISbsxxzBaseDataHandler<T extends SbsxxzBaseRespVo> {


    /**
     * 数据下载操作
     * @param baseVo SBMessageVo
     */
    ApiResult doDataQuery(String taskType, SBMessageBaseVo baseVo);

    /**
     * 文件表数据下载操作
     * @param baseVo SBMessageVo
     */
    default ApiResult doFileQuery(String taskType, SBMessageBaseVo baseVo){
        return null;
    }

    /**
     * 创建 group 单据
     * @param msgVo SBMessageVo
     * @return DynamicObject
     */
    default DynamicObject newGroupInstance(SBMessageBaseVo msgVo) {
        return null;
    }

    /**
     * 构建申报清单子表
     * @param group 创建的 group 单据实例
     * @param resp 接口返回结果
     * @return DynamicObject
     */
    default DynamicObject buildBodys(DynamicObject group, List<T> resp, Long nsAgent) {
        return null;
    }

    /**
     * 构建申报清单子表
     * @param mapData 对应的属性
     * @param lines 创建的子表实例
     * @param subResp 接口返回的子参数
     * @return DynamicObject
     */
    default DynamicObject buildBody(Map<String, Object> mapData, DynamicObjectCollection lines, T subResp){
        return null;
    }

    /**
     * 保存数据
     * @param group 申报事项下载结果事项实例
     */
    default void savaData(DynamicObject group){
    }


}
