/*
 * Post-processes a shared map of collected declaration data in place. For the entity with id
 * totf_sjfzsf_dtb, it looks up each row's deduction code record and copies its attributes into the
 * row, including a combined pipe-separated label. For the declaration-level call, when the current
 * declaration and a matching companion declaration of type qtsf_fsstysbb both use the SZYH
 * channel, the companion's collected data is merged into the map. The rows under totf_sjfzsf_info
 * are then collapsed into one totals row. The pre hook accepts every call.
 */
package kd.taxc.tsate.msmessage.collection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;

import org.apache.commons.lang3.StringUtils;

public class FilterQTSFTYSBB implements ISbbCollectionFilter {

    private static Log logger = LogFactory.getLog(FilterQTSFTYSBB.class);

    /**
     * Separator placed between the parts of the jmxzdm_mc label.
     */
    public static final String VERTICAL_LINE = "|";

    /**
     * Prepended to deduction code numbers shorter than 10 characters.
     */
    private static final String ZERO_PREFIX = "00";

    @Override
    public String name() {
        return "qtsf_tysbb";
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // Returns true for any input; no check is done here.
        return true;
    }

    @Override
    public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        dealJmxzdm(businessId, entityId, returnMap);
    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // Runs the merge unless the map holds the string "1" under isspecial; a Boolean true or
        // any other value does not skip it.
        if (!returnMap.containsKey("isspecial") || !"1".equals(returnMap.get("isspecial"))) {
            dealfsTysbb(businessId, returnMap);
        }
    }

    private void dealJmxzdm(String businessId, String entityId, Map<Object, Object> returnMap) {
        // Holds a single entry, so the work below only happens when entityId is totf_sjfzsf_dtb.
        // For that entity, only the deductioncode field is read.
        Map<String, List<String>> entityMap = new HashMap();
        List<String> targetField = new ArrayList<>();
        targetField.add("deductioncode");
        entityMap.put("totf_sjfzsf_dtb", targetField);
        for (Map.Entry<String, List<String>> entry : entityMap.entrySet()) {
            if (entry.getKey().equals(entityId)) {
                // The filter starts with businessId as a string. If the entity's sbbid field is
                // typed BigInt, the value is swapped for a Long so it matches a numeric column.
                // Long.valueOf throws if businessId is not numeric.
                QFilter q1 = new QFilter("sbbid", "=", businessId);
                EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
                for (EntityField entityField : entityInfo.getFieldList()) {
                    String fieldId = entityField.getFieldId();
                    String fieldType = entityField.getFieldType();
                    if ("sbbid".equals(fieldId)) {
                        if ("BigInt".equals(fieldType)) {
                            q1.__setValue(Long.valueOf(businessId));
                        }
                        // Stops at the sbbid field whatever its type.
                        break;
                    }
                }

                for (String fieldId : targetField) {
                    // Reads the row id plus five properties of the referenced deduction record in
                    // one query.
                    String queryField = "id," + fieldId + ".number," + fieldId + ".name," + fieldId +
                        ".secondcode," + fieldId + ".policyname," + fieldId + ".policycaluse";
                    DynamicObjectCollection collection = QueryServiceHelper
                        .query(entityId, queryField, new QFilter[] {q1});
                    Object data = returnMap.get(entityId);
                    // Only list-valued entries are enriched; any other value under this key is
                    // left as is.
                    if (entityId != null && data instanceof List) {
                        List<Map<String, String>> list = (List) data;
                        for (Map item : list) {
                            // Rows are paired with query results by comparing id strings, so each
                            // row needs a non-null String id.
                            String itemid = (String) item.get("id");
                            for (DynamicObject obj : collection) {
                                String id = obj.getString("id");
                                if (itemid.equals(id)) {
                                    // These five keys are copied even when the source values are
                                    // blank.
                                    item.put("jmxzdm", obj.getString(fieldId + ".number"));
                                    item.put("jmxzmc", obj.getString(fieldId + ".name"));
                                    item.put("jmsxdm", obj.getString(fieldId + ".secondcode"));
                                    item.put("policyname", obj.getString(fieldId + ".policyname"));
                                    item.put("policycaluse", obj.getString(fieldId + ".policycaluse"));

                                    // The combined label is only built when the deduction number
                                    // is non-blank.
                                    if (StringUtils.isNotBlank(obj.getString(fieldId + ".number"))) {
                                        String policycaluse = obj.getString(fieldId + ".policycaluse");
                                        String prefix = ZERO_PREFIX;
                                        // For example, the 7-character number 1234567 gets the
                                        // prefix and becomes 001234567, while a number of 10 or
                                        // more characters is used unchanged.
                                        if (obj.getString(fieldId + ".number").length() >= 10) {
                                            prefix = "";
                                        }
                                        // A null clause is replaced with an empty string, so the
                                        // concatenation does not print null for it.
                                        if (StringUtils.isEmpty(policycaluse)) {
                                            policycaluse = "";
                                        }
                                        // With number 1234567, secondcode S1, policyname P, clause
                                        // C and name N, this gives 001234567|S1|PC|N. Without a
                                        // secondcode it gives 001234567|PC|N. The policy name and
                                        // clause are joined with no separator.
                                        if (StringUtils.isNotBlank(obj.getString(fieldId + ".secondcode"))) {
                                            item.put("jmxzdm_mc", prefix + obj.getString(fieldId + ".number") +
                                                VERTICAL_LINE + obj.getString(fieldId + ".secondcode") + VERTICAL_LINE +
                                                obj.getString(fieldId + ".policyname") +
                                                policycaluse + VERTICAL_LINE + obj.getString(fieldId + ".name"));
                                        } else {
                                            item.put("jmxzdm_mc", prefix + obj.getString(fieldId + ".number") +
                                                VERTICAL_LINE + obj.getString(fieldId + ".policyname") +
                                                policycaluse + VERTICAL_LINE + obj.getString(fieldId + ".name"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void dealfsTysbb(String businessId, Map<Object, Object> returnMap) {
        try {
            // Long.parseLong throws for a non-numeric businessId; the catch below absorbs it.
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(businessId), "tcvat_nsrxx");
            if (declare != null) {
                DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
                if (channelObj != null) {
                    String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
                    // The companion lookup happens only when the current declaration's channel is
                    // SZYH.
                    if (SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                        DynamicObject org =  declare.getDynamicObject("org");
                        Date skssqq = declare.getDate("skssqq");
                        Date skssqz = declare.getDate("skssqz");
                        QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                        QFilter typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
                        // The companion must belong to the same org, with a period that lies
                        // inside the current one. It must also have billstatus C, not be declared,
                        // and have a declaretype other than "0".
                        QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq)
                            .and(new QFilter("skssqz", "<=", skssqz));
                        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
                        QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
                        QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
                        DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", "id,type,nsrsbh",
                            new QFilter[]{qFilter, typeFilter, skssqqzFilter, billstatusFilter, delcareStatusQfilter, declareTypeQfilter});
                        if (tysbDeclare != null) {
                            // The companion's own channel must also be SZYH before anything is
                            // merged.
                            channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
                            if (channelObj != null) {
                                channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
                                if (SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                                    // The merge must run first, so that the totals computed next
                                    // include the companion's rows.
                                    dealHbData(returnMap, tysbDeclare);
                                    // 合并合计数据
                                    dealHjData(returnMap);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged as a message only. This includes a missing org, a bad number,
            // or a MessageException from collection. Whatever was merged before the failure stays
            // in returnMap.
            logger.error("合并处理失败");
        }
    }

    /**
     * Collects the companion declaration's data without a template, flagged as special, and folds
     * it into returnMap. Keys that are new are added. Where both sides hold lists, the companion's
     * rows are appended to the existing list in place. On any other collision the current value is
     * kept.
     */
    private void dealHbData(Map<Object, Object> returnMap, DynamicObject tysbDeclare) throws MessageException {
        MessageSend templateMessage = new MessageSend();
        templateMessage.setMsgtype("declare");
        templateMessage.setBusinessid(tysbDeclare.getString("id"));
        templateMessage.setBusinesstype(tysbDeclare.getString("type"));
        templateMessage.setNsrType(tysbDeclare.getString("type"));
        templateMessage.setSupplier(SupplierEnum.SZYH.getName());
        templateMessage.setIsspecial(true);
        Map<Object, Object> map = MessageService.collectionWithoutTemplate(templateMessage, tysbDeclare.getString("nsrsbh"));
        for (Map.Entry<Object, Object> tysbItem : map.entrySet()) {
            // 不存在直接添加
            if (!returnMap.containsKey(tysbItem.getKey())) {
                returnMap.put(tysbItem.getKey(), tysbItem.getValue());
            } else {
                Object tysbValue = tysbItem.getValue();
                Object value = returnMap.get(tysbItem.getKey());
                if (value instanceof List && tysbValue instanceof List) {
                    List<Map<String, String>> list = (List) value;
                    if (tysbValue instanceof List) {
                        list.addAll((List) tysbValue);
                    }
                    returnMap.put(tysbItem.getKey(), list);
                }
            }
        }
    }

    /**
     * Replaces the rows under totf_sjfzsf_info with one row. The row has ewblxh set to "1", the
     * first non-empty value of each date and text field, and the sum of each of five amount
     * fields. An empty list yields a row with ewblxh and five zero totals only.
     */
    private void dealHjData(Map<Object, Object> returnMap) {
        if (returnMap.containsKey("totf_sjfzsf_info")) {
            Object tysbInfo = returnMap.get("totf_sjfzsf_info");
            if (tysbInfo instanceof List) {
                List<Map<Object, Object>> list = (List<Map<Object, Object>>)tysbInfo;
                Map<Object, Object> valueMap = new HashMap<>();
                valueMap.put("ewblxh", "1");
                // 合并缴纳数据
                BigDecimal hjybse = BigDecimal.ZERO;
                BigDecimal hjyjse = BigDecimal.ZERO;
                BigDecimal hjynse = BigDecimal.ZERO;
                BigDecimal hjjmse = BigDecimal.ZERO;
                BigDecimal hjxgmjze = BigDecimal.ZERO;
                for (Map<Object, Object> item : list) {
                    // The first row with a non-empty value wins; later rows do not overwrite it.
                    if (EmptyCheckUtils.isNotEmpty(item.get("enddate")) && !valueMap.containsKey("enddate")) {
                        valueMap.put("enddate", item.get("enddate"));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("startdate")) && !valueMap.containsKey("startdate")) {
                        valueMap.put("startdate", item.get("startdate"));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("qtgrzjsfft")) && !valueMap.containsKey("qtgrzjsfft")) {
                        valueMap.put("qtgrzjsfft", item.get("qtgrzjsfft"));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("yzjsr")) && !valueMap.containsKey("yzjsr")) {
                        valueMap.put("yzjsr", item.get("yzjsr"));
                    }
                    // Each amount goes through String.valueOf into BigDecimal, so non-numeric text
                    // throws, and the caller's catch absorbs it. For example, hjybse values 10.50
                    // and 4.5 sum to 15.00.
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjybse"))) {
                        hjybse = hjybse.add(new BigDecimal(String.valueOf(item.get("hjybse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjyjse"))) {
                        hjyjse = hjyjse.add(new BigDecimal(String.valueOf(item.get("hjyjse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjynse"))) {
                        hjynse = hjynse.add(new BigDecimal(String.valueOf(item.get("hjynse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjjmse"))) {
                        hjjmse = hjjmse.add(new BigDecimal(String.valueOf(item.get("hjjmse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjxgmjze"))) {
                        hjxgmjze = hjxgmjze.add(new BigDecimal(String.valueOf(item.get("hjxgmjze"))));
                    }
                }
                valueMap.put("hjybse", hjybse);
                valueMap.put("hjyjse", hjyjse);
                valueMap.put("hjynse", hjynse);
                valueMap.put("hjjmse", hjjmse);
                valueMap.put("hjxgmjze", hjxgmjze);
                // The result is an immutable single-element list, so any later attempt to append
                // to it would throw.
                returnMap.put("totf_sjfzsf_info", Collections.singletonList(valueMap));
            }
        }
    }
}
