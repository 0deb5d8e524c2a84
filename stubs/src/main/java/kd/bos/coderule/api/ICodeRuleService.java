package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 替身：苍穹平台编码规则服务 kd.bos.coderule.api.ICodeRuleService，经 ServiceFactory.getService 取得。
 * 实现见 standin.service.CodeRuleService。
 */
public interface ICodeRuleService {

    /** 为单据取一个新编号（占用流水号） */
    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);

    /** 读编号：该单据刚取得的编号，未取过时为下一个编号（不占用） */
    String readNumber(String entityNumber, DynamicObject dataObject, String orgId);
}
