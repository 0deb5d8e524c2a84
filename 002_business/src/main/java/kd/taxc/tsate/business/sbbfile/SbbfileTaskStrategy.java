/*
 * Contract for each supplier's declaration-file task strategy. It turns a declaration record into
 * task parameter maps and turns a declaration main bill into declaration-file records.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;

public interface SbbfileTaskStrategy {
    /**
     * 根据单据信息生成对应的任务参数
     * @param record
     * @param nsrsbh
     * @return
     */
    List<Map<String,Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum suppier);

    /**
     * The defaults return Collections.EMPTY_LIST, which is immutable, so callers must not add to
     * the result.
     */
    default List<DynamicObject> genTaskRecordByDeclaremain(List<Map<String, Object>> taskSources) {
        return Collections.EMPTY_LIST;
    }

    List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declareMain, SupplierEnum supplier);

    default List<DynamicObject> genTaskRecord(Map<String,Object> map) {
        return Collections.EMPTY_LIST;
    }

}
