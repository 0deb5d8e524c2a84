package kd.taxc.bdtaxr.common.helper.tcret;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的财产和行为税申报数据服务 DeclareDataServiceHelper（该应用无法获得，按调用方写出）。
 * 申报数据取自 tcret 的申报表行：主表汇总 tcret_ccxws_zb_hb（zbData）与各减免附表 tcret_ccxws_jmfb_*（jmData）。
 */
public class DeclareDataServiceHelper {

    private static final String ZB_ENTITY = "tcret_ccxws_zb_hb";

    private static final String[] JM_ENTITIES = {"tcret_ccxws_jmfb_fcscj", "tcret_ccxws_jmfb_fcscz", "tcret_ccxws_jmfb_cztdsys"};

    private DeclareDataServiceHelper() {
    }

    /**
     * 取申报表的处理后申报数据
     *
     * @param orgId 组织（可空；给出时校验申报表属于该组织）
     * @param sbbId 申报表主键（tcvat_nsrxx.id）
     * @return 数据 {zbData: [行], jmData: [行]}
     */
    public static TaxResult<Map<String, Object>> getProcessedDeclareData(Long orgId, Long sbbId) {
        DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,org", new QFilter[]{new QFilter("id", "=", sbbId)});
        if (declare == null) {
            return TaxcStore.fail("申报表不存在：" + sbbId);
        }
        if (orgId != null && orgId != declare.getLong("org")) {
            return TaxcStore.fail("申报表不属于组织：" + orgId);
        }
        QFilter[] filters = new QFilter[]{new QFilter("sbbid", "=", sbbId)};
        Map<String, Object> data = new HashMap<>(4);
        data.put("zbData", TaxcStore.rows(ZB_ENTITY, filters));
        List<Map<String, Object>> jmData = new ArrayList<>();
        for (String entity : JM_ENTITIES) {
            jmData.addAll(TaxcStore.rows(entity, filters));
        }
        data.put("jmData", jmData);
        return TaxcStore.ok(data);
    }
}
