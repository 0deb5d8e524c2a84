/*
 * Runs the declaration checks in a fixed sequence over a working copy of the caller's list. Status
 * checks run first and their failures are removed; risk checks then record warnings without
 * removing anything; the Ccxws check removes its failures too. The remaining declarations are
 * grouped by their SupplierDeclareValidateEnum to build a per-service context map. Each remaining
 * declaration whose enum names the "specialValidTysb" method is then passed, with that shared
 * context, to its service. All results go into the failMsgs and riskMsgs maps keyed by declaration
 * id, which the caller supplies and reads afterwards.
 */
package kd.taxc.tsate.business.declare.validete.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.business.declare.validete.SupplierDeclareValidateEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 申报校验入口服务
 */
public class DeclareValidateService {


    public static void validateDeclareData(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers, Map<Long, String> failMsgs, Map<Long, String> riskMsgs) {
        // The copy matters because removeIsFailData deletes from this list. The caller's list is
        // left unchanged, and ArrayList supports removal through its iterator.
        List<DynamicObject> declaresCopy = new ArrayList<>(declares);
        // 基础校验
        validateStatus(declaresCopy, declareSuppliers, failMsgs);
        // 风险校验
        validateRisk(declaresCopy, riskMsgs);
        // 特殊校验
        specialValidateCcxws(declaresCopy, declareSuppliers, failMsgs);
        // 构建校验上下文参数
        Map<String, Object> contextMap = buildDeclareValidateContextMap(declaresCopy, declareSuppliers);
        // Uses the same lookup as the context building: the declaration's "type" code plus the
        // supplier registered under its id.
        for (DynamicObject declare : declaresCopy) {
            String declareTypeCode = declare.getString("type");
            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
            Long declareId = declare.getLong("id");
            SupplierEnum supplier = declareSuppliers.get(declareId);
            SupplierDeclareValidateEnum declareValidateEnum = SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(supplier, declareType);
            // A declaration with no matching supplier and type entry, for example one whose id is
            // absent from declareSuppliers, gets no special check.
            if (declareValidateEnum == null) {
                continue;
            }
            if (!"specialValidTysb".equals(declareValidateEnum.getValidateMethod())) {
                continue;
            }
            declareValidateEnum.getValidateService().specialValidTysb(declare, declareSuppliers, supplier, declareType, failMsgs, riskMsgs, contextMap);
        }

    }

    public static Map<String, Object> buildDeclareValidateContextMap(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers) {
        Map<String, Object> contextMap = new HashMap<>();
        // The filter has to come before groupingBy, because groupingBy throws on a null key. As a
        // result the lookup runs twice for each declaration.
        Map<SupplierDeclareValidateEnum, List<DynamicObject>> serviceMap = declares.stream()
                .filter(declare -> SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(declareSuppliers.get(declare.getLong("id")), DeclareTypeEnum.valueOfCode(declare.getString("type"))) != null)
                .collect(Collectors.groupingBy(declare -> SupplierDeclareValidateEnum.getBySuppplierAndDeclareType(declareSuppliers.get(declare.getLong("id")), DeclareTypeEnum.valueOfCode(declare.getString("type")))));
        for (Map.Entry<SupplierDeclareValidateEnum, List<DynamicObject>> entry : serviceMap.entrySet()) {
            SupplierDeclareValidateEnum validateEnum = entry.getKey();
            List<DynamicObject> declareData = entry.getValue();
            if (validateEnum == null || CollectionUtils.isEmpty(declareData)) {
                continue;
            }
            // Each service builds its context only from its own group. The result is stored under
            // the enum constant's name, which is the key a service uses to find its part of the
            // shared map.
            Map<String, Object> serviceContextMap = validateEnum.getValidateService().buildValidateContextMap(declareData);
            if (CollectionUtils.isNotEmpty(declareData)) {
                contextMap.put(validateEnum.name(), serviceContextMap);
            }

        }

        return contextMap;
    }

    /**
     * 特殊校验，校验失败的数据会被移除
     *
     * @param declares
     */
    private static void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsgs) {
        // A fresh base-class instance is created for each stage, so the service object carries no
        // state from one stage to the next.
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.specialValidateCcxws(declares, declareChannels, failMsgs);
        // Removing failures here means the later stages and the context map see only declarations
        // that have no failure message.
        removeIsFailData(declares, failMsgs);
    }

    /**
     * 状态校验
     *
     * @param declares
     * @param failMsg
     */
    public static void validateStatus(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsg) {
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.validateStatus(declares, declareChannels, failMsg);
        removeIsFailData(declares, failMsg);
    }

    /**
     * Drops every declaration whose id already maps to a non-blank failure message, including
     * messages the caller put into failMsgs before the call. For example, failMsgs {5: "x"}
     * removes the declaration with id 5.
     */
    private static void removeIsFailData(List<DynamicObject> declares, Map<Long, String> failMsg) {
        Iterator<DynamicObject> iterator = declares.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long id = object.getLong("id");
            if (StringUtil.isNotBlank(failMsg.get(id))) {
                iterator.remove();
            }
        }
    }

    /**
     * 风险校验
     *
     * @param declares
     * @param riskMsgs
     */
    public static void validateRisk(List<DynamicObject> declares, Map<Long, String> riskMsgs) {
        // Unlike the other stages, risk results remove nothing, so a risk warning on its own does
        // not stop the later checks.
        AbstractDeclareValidateService validateService = new AbstractDeclareValidateService();
        validateService.validateRisk(declares, riskMsgs);
    }


}
