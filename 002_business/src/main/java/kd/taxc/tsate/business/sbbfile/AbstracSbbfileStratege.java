/*
 * Base for the declaration-file task strategies. It builds the parameter map shared by every
 * supplier, filled from a declaration record, the taxpayer number and the supplier enum.
 * Subclasses call genBaseTaskParamsByRecord and may add entries before wrapping the map in a task
 * list.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

public abstract class AbstracSbbfileStratege implements SbbfileTaskStrategy {
    Map<String, Object> genBaseTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        Long id = record.getLong("id");
        Long orgId = record.getLong("org");
        Map paramMap = new HashMap<>();
        paramMap.put("nsrsbh", nsrsbh);
        paramMap.put("skssqq", record.getDate("skssqq"));
        paramMap.put("skssqz", record.getDate("skssqz"));
        // By default the declaration period is one month after the period end (skssqz). If the
        // record has a non-null sbqj of its own, that value replaces the default.
        Date sbqj = DateUtils.addMonth(record.getDate("skssqz"), 1);
        paramMap.put("sbqj", sbqj);
        if (record.getDate("sbqj") != null) {
            paramMap.put("sbqj", record.getDate("sbqj"));
        }
        paramMap.put("org", orgId);
        paramMap.put("key", ExecuteTypeEnums.SBBFILE.getKey());
        paramMap.put("supplier", supplier.getCode());
        paramMap.put("voucherType", VoucherTypeEnum.getVoucherType(supplier.getCode(), ExecuteTypeEnums.SBBFILE.getKey()));
        // Stores the voucher name under the SBBFILE execute-type key value itself. Consumers
        // therefore read it as paramMap.get(paramMap.get("key")).
        paramMap.put(paramMap.get("key"), SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.SBBFILE));
        paramMap.put("recordid", id);
        paramMap.put("declareTypeNumber", record.getString("type"));
        return paramMap;
    }
}
