package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的申报页面打开工具 DeclarePageOpenHelper（该应用无法获得，按调用方写出）。
 * 申报页面的表单标识与名称取自模板枚举与模板类型常量（与平台一样按类名取税企直连 common 中的这两个类）。
 */
public class DeclarePageOpenHelper {

    private static final String TEMPLATE_ENUM = "kd.taxc.tsate.common.enums.TemplateEnum";

    private static final String TEMPLATE_TYPE_CONSTANT = "kd.taxc.tsate.common.constant.TemplateTypeConstant";

    private static final String DECLARE_CONSTANT = "kd.taxc.tsate.common.constant.DeclareConstant";

    /**
     * 财务报表类型，在财务报表主页打开
     */
    private static final String[] TCVVT_FORMS = {"FR0001", "FR0002", "FR0003", "FR0004"};

    private DeclarePageOpenHelper() {
    }

    /**
     * 按申报表主键打开对应的申报页面：已申报或导入的数据只读打开，其余打开编辑页面。
     */
    public static void linkDeclarePageByPkId(IFormView view, Long declareId) {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(declareId, "tcvat_nsrxx");
        String type = declare.getString("type") == null ? "" : declare.getString("type").trim();
        DynamicObject org = declare.getDynamicObject("org");
        String skssqq = TaxcStore.formatDate(declare.getDate("skssqq"));
        String skssqz = TaxcStore.formatDate(declare.getDate("skssqz"));
        Map<String, Object> params = new HashMap<>(32);
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.put("orgid", org.getString("id"));
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        if (Arrays.asList(TCVVT_FORMS).contains(type)) {
            String taxLimit = declare.getString("taxlimit");
            params.put("reporttype", "season".equals(taxLimit) ? "ajsb" : "year".equals(taxLimit) ? "ansb" : "month".equals(taxLimit) ? "aysb" : " ");
            params.put("isHyperLinkClick", "Y");
            param.setFormId("tcvvt_mainpage");
            param.setParentPageId(view.getPageId());
            param.setCustomParams(params);
            view.showForm(param);
            return;
        }
        params.put("sbbid", declare.getString("id"));
        params.put("billno", declare.getString("billno"));
        params.put("taxorg", org.getString("id"));
        params.put("orgname", org.getString("name"));
        params.put("type", type);
        params.put("templatetype", type);
        params.put("taxPayerType", type);
        params.put("deadLine", "month".equals(declare.getString("taxlimit")) ? "aysb" : "ajsb");
        params.put("tcrettype", declare.getString("tcrettype"));
        params.put("apanage", declare.getString("apanage"));
        params.put("taxlimit", declare.getString("taxlimit"));
        params.put("taxperiod", skssqq.length() >= 7 ? skssqq.substring(0, 7) : skssqq);
        params.put("readonly", Boolean.TRUE);
        params.put("from", "history");
        params.put("modifytime", declare.getDate("modifytime"));
        params.put("datatype", declare.getString("datatype"));
        Map<String, Object> business = new LinkedHashMap<>(4);
        if ("ccxws".equals(type)) {
            DynamicObject main = QueryServiceHelper.queryOne("tcret_declare_main", "id,declaredate,billno,taxauthority",
                    new QFilter[]{new QFilter("sbbid", "=", declareId)});
            if (main != null) {
                params.put("declaredate", main.getDate("declaredate"));
                params.put("billno", main.get("billno"));
                params.put("taxauthority", main.getLong("taxauthority"));
                params.put("maindataid", main.getLong("id"));
                business.put("declaremonth", skssqq);
                business.put("maindataid", String.valueOf(main.getLong("id")));
            }
        }
        Object template = call(TEMPLATE_ENUM, "getEnumByDeclareType", type);
        String dataType = declare.getString("datatype");
        boolean imported = "ccxws".equals(type) && "2".equals(dataType);
        if ("declared".equals(declare.getString("declarestatus")) || imported) {
            if (imported && "A".equals(declare.getString("billstatus"))) {
                param.setFormId("tcret_declare_import_edit");
            } else {
                param.setFormId((String) call(template, "getDeclareShowPage"));
            }
            Map<?, ?> names = (Map<?, ?>) call(TEMPLATE_TYPE_CONSTANT, "getNsrtypemap");
            param.setCaption(names.get(type) + String.valueOf(call(DECLARE_CONSTANT, "getDeclaredDatdCn")));
            Map<String, Object> request = new LinkedHashMap<>(16);
            request.put("orgId", org.getLong("id"));
            request.put("templateType", type);
            request.put("id", declare.getLong("id"));
            request.put("skssqq", skssqq);
            request.put("skssqz", skssqz);
            request.put("operation", "read");
            request.put("refresh", Boolean.FALSE);
            if (!business.isEmpty()) {
                request.put("businessValue", business);
            }
            params.put("declareRequestData", JSON.toJSONString(request));
        } else {
            param.setFormId((String) call(template, "getDeclarePage"));
        }
        param.setCustomParams(params);
        view.showForm(param);
    }

    /**
     * 调用类的静态方法（target 为类名）或对象的实例方法
     */
    private static Object call(Object target, String method, Object... args) {
        try {
            Class<?> clazz = target instanceof String ? Class.forName((String) target) : target.getClass();
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            return clazz.getMethod(method, types).invoke(target instanceof String ? null : target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法调用 " + target + "." + method, e);
        }
    }
}
