package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的申报缴款服务 DeclarePayServiceHelper（该应用无法获得，按调用方写出）。
 * 把缴款结果的电子税票号、应征凭证序号反写到对应的申报表 tcvat_nsrxx（electrictaxno、yspzno）。
 * 对应关系：同组织、同税款所属期，且申报表类型经模板与税种映射 tsate_taxtype_mapping 对应到缴款的征收项目。
 */
public class DeclarePayServiceHelper {

    private DeclarePayServiceHelper() {
    }

    /**
     * 反写电子税票号与应征凭证序号
     *
     * @param payInfos 缴款信息：org、orgname、id、skssqq、skssqz、zsxm、zspm、yzpzxh、dzsph
     * @return 数据为 缴款信息 id -> 反写的申报表主键列表；有未找到申报表的缴款信息时失败，信息中列出
     */
    public static TaxResult<Map<String, Object>> setElectrictaxnoAndYspzno(List<Map<String, Object>> payInfos) {
        Map<String, Object> written = new LinkedHashMap<>();
        StringBuilder error = new StringBuilder();
        for (Map<String, Object> info : payInfos) {
            List<String> types = templateTypes(toLong(info.get("zsxm")), toLong(info.get("zspm")));
            QFilter filter = new QFilter("org", "=", toLong(info.get("org")))
                    .and(new QFilter("skssqq", "=", TaxcStore.toDate(info.get("skssqq"))))
                    .and(new QFilter("skssqz", "=", TaxcStore.toDate(info.get("skssqz"))))
                    .and(new QFilter("type", "in", types));
            DynamicObject[] declares = types.isEmpty() ? new DynamicObject[0]
                    : BusinessDataServiceHelper.load("tcvat_nsrxx", "id,electrictaxno,yspzno", new QFilter[]{filter});
            if (declares.length == 0) {
                error.append(info.get("orgname")).append(' ').append(TaxcStore.formatDate(TaxcStore.toDate(info.get("skssqq"))))
                        .append('~').append(TaxcStore.formatDate(TaxcStore.toDate(info.get("skssqz"))))
                        .append("：未找到对应的申报表").append(System.lineSeparator());
                continue;
            }
            List<Long> ids = new ArrayList<>();
            for (DynamicObject declare : declares) {
                Map<String, Object> values = new HashMap<>(4);
                values.put("electrictaxno", info.get("dzsph"));
                values.put("yspzno", info.get("yzpzxh"));
                TaxcStore.setValues(declare, values);
                ids.add(declare.getLong("id"));
            }
            SaveServiceHelper.save(declares);
            written.put(String.valueOf(info.get("id")), ids);
        }
        if (error.length() > 0) {
            TaxResult<Map<String, Object>> result = TaxcStore.fail(error.toString());
            result.setData(written);
            return result;
        }
        return TaxcStore.ok(written);
    }

    /**
     * 征收项目（无时取征收品目所属的征收项目）映射到的申报表类型编码
     */
    private static List<String> templateTypes(long zsxm, long zspm) {
        if (zsxm == 0L && zspm != 0L) {
            DynamicObject item = QueryServiceHelper.queryOne("tpo_zspm", "taxtype", new QFilter[]{new QFilter("id", "=", zspm)});
            zsxm = item == null ? 0L : item.getLong("taxtype");
        }
        List<String> types = new ArrayList<>();
        if (zsxm == 0L) {
            return types;
        }
        for (DynamicObject row : QueryServiceHelper.query("tsate_taxtype_mapping", "templatetype.fbasedataid.number",
                new QFilter[]{new QFilter("taxtype.fbasedataid", "=", zsxm)})) {
            String type = row.getString("templatetype.fbasedataid.number");
            if (type != null && !types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }
}
