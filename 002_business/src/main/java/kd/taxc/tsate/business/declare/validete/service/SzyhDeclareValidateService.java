/*
 * Extends the common validation for SZYH declarations by finding a companion general form for the
 * same org and period and validating that form too. specialValidTysb looks up the other form type
 * (qtsf_tysbb versus qtsf_fsstysbb). If the companion is not in billstatus "C", it records a
 * failure. Otherwise it registers the companion under SZYH in declareSuppliers and runs the
 * inherited status and risk checks on it. All messages are stored under the companion's id, not
 * the original declaration's id.
 */
package kd.taxc.tsate.business.declare.validete.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class SzyhDeclareValidateService extends AbstractDeclareValidateService {

    private static Log LOGGER = LogFactory.getLog(SzyhDeclareValidateService.class);

    @Override
    public void specialValidTysb(DynamicObject declare, Map<Long, SupplierEnum> declareSuppliers, SupplierEnum supplier, DeclareTypeEnum declareType, Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<String, Object> context) {
        // Null means no undeclared companion with an SZYH channel was found, or the lookup threw;
        // in either case nothing is added.
        DynamicObject tysbbDeclare = getTysbDataWithOutBillStatus(declare);
        if (tysbbDeclare != null) {
            // An unaudited companion gets a failure message and skips the status and risk checks.
            if (validateTysbNotAudit(tysbbDeclare, failMsgs)) {
                return;
            }

            // This writes to the caller's map. The inherited status check receives that map, so
            // the companion's id now has a supplier entry in it.
            declareSuppliers.put(tysbbDeclare.getLong("id"), SupplierEnum.SZYH);
            // 状态校验
            validateStatus(Collections.singletonList(tysbbDeclare), declareSuppliers, failMsgs);

            validateRisk(Collections.singletonList(tysbbDeclare), riskMsgs);
        }
    }


    @Override
    public Map<String, Object> buildValidateContextMap(List<DynamicObject> declares) {
        // This service needs no shared context, so it returns an empty map (initial capacity 16).
        return new HashMap<>(16);
    }

    private DynamicObject getTysbDataWithOutBillStatus(DynamicObject declare) {
        // With isValidate true, no billstatus filter is applied, so unaudited companions are still
        // found and validateTysbNotAudit can report them.
        return dealTysbb(declare, true);
    }

    /**
     * 查找同期对应的另一张通用申报表
     *
     * @param declare
     * @param isValidate true表示校验，false表示提交
     * @return 找到且渠道为SZYH时返回该申报表，否则返回null
     */
    private DynamicObject dealTysbb(DynamicObject declare, boolean isValidate) {
        try {
            if (declare == null) {
                return null;
            }
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter billstatusFilter = null;
            // When submitting (isValidate false), only forms with billstatus "C" match. Otherwise
            // this filter stays null inside the filter array.
            if (!isValidate) {
                billstatusFilter = new QFilter("billstatus", "=", "C");
            }
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            //申报状态不是已申报
            QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            QFilter typeFilter = null;
            // Each of the two form types looks for the other one; any other type code also looks
            // for qtsf_fsstysbb.
            if ("qtsf_fsstysbb".equals(declare.getString("type"))) {
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            } else {
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }
            // The companion's period must lie inside this declaration's period: it starts on or
            // after skssqq and ends on or before skssqz.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
            // loadSingle returns a single row, and these filters set no ordering, so they do not
            // control which one comes back when several companions match.
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, delcareStatusQfilter});
            if (tysbDeclare == null) {
                return null;
            }
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return null;
            }
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("合并处理失败", "SzyhDeclareValidateService_0", "taxc-tsate-business", new Object[0]));
        }
        return null;
    }

    private boolean validateTysbNotAudit(DynamicObject tysbbDeclare, Map<Long, String> failMsgs) {
        // Only billstatus "C" counts as audited. Any other value, including null, builds a message
        // from the org name, the type name and the bill number, and stores it under the
        // companion's id.
        if (!"C".equals(tysbbDeclare.getString("billstatus"))) {
            String type = tysbbDeclare.getString("type");
            String orgName = tysbbDeclare.getString("org.name");
            String billNo = tysbbDeclare.getString("billno");
            String typeName = null;
            DeclareTypeEnum typeEnum = DeclareTypeEnum.valueOfCode(type);
            if (typeEnum != null) {
                typeName = typeEnum.getName();
            }
            StringBuilder erroMsg = new StringBuilder();
            erroMsg.append(orgName).append(ResManager.loadKDString("存在未审核的", "SzyhDeclareValidateService_1", "taxc-tsate-business", new Object[0]))
                    .append(typeName).append(billNo).append("，").append(ResManager.loadKDString("无法合并提交申报，请检查", "SzyhDeclareValidateService_2", "taxc-tsate-business", new Object[0]));
            failMsgs.put(tysbbDeclare.getLong("id"), erroMsg.toString());
            // Returning true tells specialValidTysb to stop before running the status and risk
            // checks.
            return true;
        }
        return false;
    }
}
