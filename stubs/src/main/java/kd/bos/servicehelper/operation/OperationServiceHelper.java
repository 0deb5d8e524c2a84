package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.store.DataStore;
import standin.store.Query;

/**
 * 替身：苍穹平台操作服务。按操作编码执行：delete 删除给定主键的行（不存在的主键记为失败）；
 * 其余操作编码返回失败结果。
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks) {
        OperationResult result = new OperationResult();
        MainEntityType type = Query.type(entityNumber);
        if ("delete".equals(operationKey)) {
            List<Object> done = new ArrayList<>();
            for (Object pk : pks == null ? new Object[0] : pks) {
                if (DataStore.remove(type, pk)) {
                    done.add(pk);
                } else {
                    result.addErrorInfo(new OperateInfo(pk, "数据不存在或已被删除：" + pk));
                }
            }
            result.setSuccessPkIds(done);
            result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
            return result;
        }
        result.setSuccess(false);
        result.setMessage("替身未提供操作：" + operationKey);
        return result;
    }
}
