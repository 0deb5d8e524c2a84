/*
 * Holds two jobs. reverseElectrictaxnoAndYspznoById loads a checklist by id and validates each
 * "checklist" entry row. It sends the valid rows in one batch to
 * DeclarePayServiceHelper.setElectrictaxnoAndYspzno and logs the outcome on a JKPZFX declare
 * record. Row validation shares one mutable commonMap: a failing validator puts its message under
 * ERROR_MSG, and the row handler removes it, so a message never carries into the next row.
 * sendDownloadQxySbqcMsg loads the matching SBQC declare records and submits one QXY job per
 * record.
 */
package kd.taxc.tsate.business.checklist;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclarePayServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Title: CheckListDownloadedDataBusiness
 */
public class CheckListDownloadedDataBusiness {

    /**
     * 错误信息
     */
    private static final String ERROR_MSG = "eroMsg";
    /**
     * 组织名称
     */
    private static final String OEG_NAME = "orgname";

    /**
     * 进行数据反写
     */
    public static void reverseElectrictaxnoAndYspznoById(Long id, SupplierEnum supplier) {
        DynamicObject payInfo = TsateDeclareChecklistBusiness.getById(id);
        // A missing header or an empty entry collection throws before the declare record exists,
        // so no record is written for these cases.
        if (payInfo == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应数据，请确认", "CheckListDownloadedDataBusiness_0", "taxc-tsate-business", new Object[0]));
        }
        DynamicObjectCollection payInfos = payInfo.getDynamicObjectCollection("checklist");
        if (CollectionUtils.isEmpty(payInfos)) {
            throw new KDBizException(ResManager.loadKDString("未找到对应详细数据，请确认", "CheckListDownloadedDataBusiness_1", "taxc-tsate-business", new Object[0]));
        }
        long orgId = payInfo.getLong("org.id");
        // The record is created before any processing, and status starts at FAIL. Every later path
        // updates the record with the status reached at that point.
        DynamicObject record = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId + "", ExecuteTypeEnums.JKPZFX, supplier);
        ExecuteStatusEnum status = ExecuteStatusEnum.FAIL;
        try {
            // commonMap holds the org id and name that are copied into every valid row, plus the
            // current row's error message.
            Map<String, Object> commonMap = new HashMap<>(16);
            commonMap.put("org", orgId);
            commonMap.put(OEG_NAME, payInfo.getString("org.name"));
            StringBuilder errorMessage = new StringBuilder();
            List<Map<String, Object>> payInfoList = new ArrayList<>(16);
            // Each row either adds one map to payInfoList or appends one line to errorMessage.
            for (DynamicObject info : payInfos) {
                validatePaidInfoAndAddData(info, errorMessage, payInfoList, commonMap);
            }
            // The service is called only when at least one row passed. If every row fails, the
            // record stays FAIL and holds only the row messages.
            if (CollectionUtils.isNotEmpty(payInfoList)) {
                TaxResult<Map<String, Object>> result = DeclarePayServiceHelper.setElectrictaxnoAndYspzno(payInfoList);
                if (!result.isSuccess()) {
                    errorMessage.append(result.getMessage());
                }
            }
            // SUCCESS requires that no row failed and the service succeeded. A single invalid row
            // makes the whole record FAIL, even though the valid rows were still sent.
            if (StringUtils.isBlank(errorMessage.toString())) {
                status = ExecuteStatusEnum.SUCCESS;
            }
            TsateDeclareRecordBusiness.updateRecord(record.getLong("id"), errorMessage.toString(), "", status);
        } catch (Exception e) {
            // Any exception in the try block, including from the service or from updateRecord,
            // writes a generic message with the current status. It then rethrows with the
            // exception text appended.
            TsateDeclareRecordBusiness.updateRecord(record.getLong("id"),
                    ResManager.loadKDString("进行缴款数据反写时出现异常。",
                            "CheckListDownloadedDataBusiness_2", "taxc-tsate-business", new Object[0]),
                    "", status);
            throw new KDBizException(ResManager.loadKDString("进行缴款数据反写时出现异常：", "CheckListDownloadedDataBusiness_3",
                    "taxc-tsate-business", new Object[0]) + ExceptionUtil.toString(e));
        }
    }

    /**
     * 校验凭证信息并添加数据
     */
    private static void validatePaidInfoAndAddData(DynamicObject info, StringBuilder errorMessage, List<Map<String, Object>> payInfoList, Map<String, Object> commonMap) {
        // The same MetadataUtil.slipNumber keys are used to read the row and to key the output
        // map, so the service gets the field names the row was read with.
        Date skssqq = info.getDate(MetadataUtil.slipNumber("checklist.skssqq"));
        Date skssqz = info.getDate(MetadataUtil.slipNumber("checklist.skssqz"));
        Long zsxm = info.getLong("zsxm.id");
        Long zspm = info.getLong("zspm.id");
        String yzpzxh = info.getString(MetadataUtil.slipNumber("checklist.yzpzxh"));
        String dzsph = info.getString(MetadataUtil.slipNumber("checklist.dzsph"));
        // Checks run in order: voucher numbers, tax period, then zsxm/zspm. The && stops at the
        // first failure, so only that check sets ERROR_MSG and each failed row reports exactly one
        // reason.
        if (validatePzNo(yzpzxh, dzsph, commonMap) &&
                validateTaxPeriod(skssqq, skssqz, commonMap) &&
                validateZsxmAndZspm(zsxm, zspm, commonMap)) {
            Map<String, Object> infoMap = new HashMap<>(16);
            // ERROR_MSG is never in this copy, because failing rows remove it and passing rows
            // never set it.
            infoMap.putAll(commonMap);
            infoMap.put("id", info.getLong("id"));
            infoMap.put(MetadataUtil.slipNumber("checklist.skssqq"), skssqq);
            infoMap.put(MetadataUtil.slipNumber("checklist.skssqz"), skssqz);
            infoMap.put(MetadataUtil.slipNumber("checklist.zsxm"), zsxm);
            infoMap.put(MetadataUtil.slipNumber("checklist.zspm"), zspm);
            infoMap.put(MetadataUtil.slipNumber("checklist.yzpzxh"), yzpzxh);
            infoMap.put(MetadataUtil.slipNumber("checklist.dzsph"), dzsph);
            payInfoList.add(infoMap);
        } else {
            String prefixMsg = ResManager.loadKDString("凭证反写失败：", "CheckListDownloadedDataBusiness_4",
                    "taxc-tsate-business", new Object[0]);
            // Each failed row adds one line: org name, sbsx value, prefix, reason. remove() both
            // reads the message and clears it for the next row.
            errorMessage.append(commonMap.get(OEG_NAME))
                    .append(info.getString(MetadataUtil.slipNumber("checklist.sbsx")))
                    .append(prefixMsg)
                    .append(commonMap.remove(ERROR_MSG))
                    .append(System.lineSeparator());
        }
    }

    /**
     * 校验征收项目和征收品目
     */
    private static boolean validateZsxmAndZspm(Long zsxm, Long zspm, Map<String, Object> commonMap) {
        // Fails only when both ids are null or 0; one id is enough. For example, zsxm 5 with zspm
        // 0 passes.
        if ((zsxm == null || zsxm == 0) && (zspm == null || zspm == 0)) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中征收项目、征收品目为空。",
                    "CheckListDownloadedDataBusiness_5", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验所属税期起止
     */
    private static boolean validateTaxPeriod(Date skssqq, Date skssqz, Map<String, Object> commonMap) {
        // Both dates must be present, but their order is not checked.
        if (skssqq == null || skssqz == null) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中所属税期起止不完整。",
                    "CheckListDownloadedDataBusiness_6", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验凭证参数
     */
    private static boolean validatePzNo(String yzpzxh, String dzsph, Map<String, Object> commonMap) {
        // Either number alone is enough, and a whitespace-only value counts as blank.
        if (StringUtils.isBlank(yzpzxh) && StringUtils.isBlank(dzsph)) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中电子税票号、应税凭证号为空。",
                    "CheckListDownloadedDataBusiness_7", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 查询申报清册执行记录，并逐条提交清册下载任务
     */
    public static void sendDownloadQxySbqcMsg() {
        DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record","id,org,executetype,tasktype,skssqq,skssqz,type",
                new QFilter[]{new QFilter("executestatus","=", "1")
                        .and("declarechannel.number", "=", "8")
                        .and("tasktype.number", "=", ExecuteTypeEnums.SBQC.getExecuteType())});
        if( executerecords != null && executerecords.length > 0) {
            for(DynamicObject executerecord : executerecords) {
                Map<String,Object> paramMap = new HashMap<>();
                // The tax org's unifiedsocialcode is sent to the job as nsrsbh.
                TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId( executerecord.getLong("org.id"));
                DynamicObject taxorg = (DynamicObject) taxResult.getData();
                paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                paramMap.put("org",executerecord.getDynamicObject("org").getLong("id"));
                paramMap.put("recordid",executerecord.getLong("id"));
                paramMap.put("key", ExecuteTypeEnums.SBQC.getKey());
                paramMap.put("supplier",SupplierEnum.QXY.getCode());
                paramMap.put("type", executerecord.getString("type"));
                // The job also gets the current user as operator and the submission time in
                // milliseconds.
                paramMap.put("isQuery",Boolean.TRUE);
                paramMap.put("operatorid",UserServiceHelper.getCurrentUserId());
                paramMap.put("operatetime",System.currentTimeMillis());
                paramMap.put("taskId", ExecuteTypeEnums.SBQC.getId());
                // Only submitJob is guarded. A failed submission is skipped without updating its
                // record, while an exception from building the parameters ends the whole loop.
                try{
                    JobUtils.submitJob(paramMap);
                }catch (Exception e) {
                    continue;
                }
            }

        }

    }

}
