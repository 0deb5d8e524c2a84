package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 替身：苍穹平台编码规则服务 kd.bos.coderule.api.ICodeRuleService，经 ServiceFactory.getService 取得。
 * 实现见 standin.service.CodeRuleService。
 */
public interface ICodeRuleService {

    /** 为单据取一个新编号（占用流水号） */
    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
