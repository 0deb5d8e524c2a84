package kd.taxc.bdtaxr.common.helper.tsate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的同步税局作废状态服务 SyncCancelStatusServiceHelper（该应用无法获得，按调用方写出）。
 * 与平台一样按类名调用税企直连的实现 kd.taxc.tsate.business.declare.SyncCancelStatusServiceImpl，不在编译期依赖该应用。
 */
public class SyncCancelStatusServiceHelper {

    private static final String IMPL = "kd.taxc.tsate.business.declare.SyncCancelStatusServiceImpl";

    private SyncCancelStatusServiceHelper() {
    }

    /**
     * 校验申报表能否同步作废状态
     *
     * @return 数据为 申报表主键 -> 不符合条件的说明
     */
    public static TaxResult<Map<Long, String>> validateSyncData(List<Long> declareIds) {
        return invoke("validateSyncCancelData", declareIds);
    }

    /**
     * 下发同步作废状态任务
     *
     * @return 数据为每张申报表的执行信息 {sbbid, isfail, failmsg}
     */
    public static TaxResult<List<Map<String, Object>>> sendTask(List<Long> declareIds) {
        return invoke("sendTask", declareIds);
    }

    @SuppressWarnings("unchecked")
    private static <T> TaxResult<T> invoke(String method, List<Long> declareIds) {
        try {
            Object impl = Class.forName(IMPL).newInstance();
            return TaxcStore.ok((T) impl.getClass().getMethod(method, List.class).invoke(impl, declareIds));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法调用 " + IMPL + "." + method, e);
        }
    }
}
