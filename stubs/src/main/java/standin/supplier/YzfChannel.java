package standin.supplier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：云账房（YZF）的开放接口 /yzf/open/api/...，代替云账房的服务器。
 * 请求头 appCode 须是税局记录 clients.yzf 中登记的接入客户。user/company/add、modify 核对电子税局登录后登记企业并给出 qyid；
 * report/task/declare（XML 报文）、payment、undo、addJdxxTask、addCertificateTask、addSbQzsbBean 各记一个任务，
 * report/task/query 按任务类型（2 鉴定信息、5 申报、8 缴款、11 作废）给出该企业该期最近一个任务的当前状态，
 * getCertificateTaskUrls 给出由申报或缴款生成、本服务器提供的文件。应答为 {code, message, result}，成功时 code 为字符串 "0"。
 */
public class YzfChannel extends Channel {

    private static final String CHANNEL = "yzf";

    private static final String API = "/open/api/";

    @Override
    public String prefix() {
        return "/yzf";
    }

    @Override
    protected Response handle(String path, Request request) throws Exception {
        if (!path.startsWith(API)) {
            return null;
        }
        if (!(bureau.client(CHANNEL, request.header("appCode")) != null)) {
            return answer("100", "appCode 未授权：" + request.header("appCode"), null);
        }
        String api = path.substring(API.length());
        JSONObject params = new JSONObject(new LinkedHashMap<>(request.getQuery()));
        if ("user/company/add".equals(api) || "user/company/modify".equals(api)) {
            return company(JSON.parseObject(request.text()));
        }
        if ("report/task/addSbQzsbBean".equals(api)) {
            JSONArray beans = JSON.parseArray(request.text());
            for (int i = 0; i < beans.size(); i++) {
                if (nsrsbh(beans.getJSONObject(i)) == null) {
                    return unknown(beans.getJSONObject(i));
                }
            }
            for (int i = 0; i < beans.size(); i++) {
                addTask("qzsb", beans.getJSONObject(i), null, null);
            }
            return answer("0", "强制申报配置成功", null);
        }
        if ("POST".equals(request.getMethod()) && !"report/task/declare".equals(api)) {
            params = JSON.parseObject(request.text());
        }
        String nsrsbh = nsrsbh(params);
        if (nsrsbh == null) {
            return unknown(params);
        }
        switch (api) {
            case "report/task/declare":
                return declare(nsrsbh, params, request.text());
            case "report/task/payment":
                return pay(nsrsbh, params);
            case "report/task/undo":
                JSONObject declared = current(nsrsbh, params);
                String error = declared == null ? "未查询到申报记录"
                        : bureau.voidDeclaration(declared) ? null : "申报已缴款，不能作废";
                addTask("11", params, declared, error);
                return answer("0", "作废任务已下发", null);
            case "report/task/addJdxxTask":
            case "report/task/addCertificateTask":
                addTask(api.contains("Jdxx") ? "2" : "cert", params, null, null);
                return answer("0", "任务已下发", null);
            case "report/task/query":
                return query(nsrsbh, params);
            case "report/task/getCertificateTaskUrls":
                return files(nsrsbh, params, request);
            default:
                return null;
        }
    }

    /**
     * 企业新增或修改：修改时 qyid 须是该纳税人登记的编号；电子税局登录须与税局记录相符
     */
    private Response company(JSONObject body) {
        String nsrsbh = body.getString("nsrsbh");
        String qyid = body.getString("qyid");
        if (qyid != null && !String.valueOf(nsrsbh).equals(bureau.company(CHANNEL, qyid))) {
            return unknown(body);
        }
        if (!bureau.login(nsrsbh, body.getString("gsdlyhm"), body.getString("gsdlmm"))) {
            return answer("102", "电子税务局登录失败：用户名或密码错误", null);
        }
        return answer("0", "成功", new JSONObject(map("qyid", bureau.register(CHANNEL, nsrsbh))));
    }

    /**
     * 申报：读 XML 报文（Root 下的单值项），按纳税人、申报表类型、所属期记下申报与金额
     */
    private Response declare(String nsrsbh, JSONObject params, String xml) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        for (Element e : DocumentHelper.parseText(xml).getRootElement().elements()) {
            if (e.elements().isEmpty()) {
                values.put(e.getName(), e.getTextTrim());
            }
        }
        if (!nsrsbh.equals(values.get("tcvat_nsrxx_1_nsrsbh"))) {
            return answer("103", "申报数据的纳税人识别号与企业不符", null);
        }
        String amount = values.get("tcvat_nsrxx_1_bqybtse");
        JSONObject declaration = bureau.declare(nsrsbh, values.get("tcvat_nsrxx_1_type"), values.get("tcvat_nsrxx_1_skssqq"),
                values.get("tcvat_nsrxx_1_skssqz"), amount == null || amount.isEmpty() ? BigDecimal.ZERO
                        : new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP), values);
        declaration.put("sbbmc", values.get("sbbmc"));
        params.put("sbbmc", values.get("sbbmc"));
        addTask("5", params, declaration, null);
        return answer("0", "申报任务已下发", null);
    }

    /**
     * 缴款：该期未缴款的申报，金额须与申报的应补（退）税额相同
     */
    private Response pay(String nsrsbh, JSONObject params) {
        JSONObject declared = current(nsrsbh, params);
        BigDecimal money = params.getBigDecimal("money");
        String error = null;
        if (declared == null || declared.getBooleanValue("paid")) {
            error = "未查询到待缴款的申报";
        } else if (money == null || money.compareTo(declared.getBigDecimal("amount")) != 0) {
            error = "缴款金额" + money + "与申报的应缴税额" + declared.getBigDecimal("amount") + "不符";
        } else {
            bureau.pay(declared, money);
        }
        addTask("8", params, declared, error);
        return answer("0", "缴款任务已下发", null);
    }

    /**
     * 任务查询：该企业该期（及申报表名称）最近一个该类型任务的当前状态
     */
    private Response query(String nsrsbh, JSONObject params) {
        String type = params.getString("type");
        JSONObject task = latest(type, nsrsbh, params);
        JSONObject declaration = task == null ? null : bureau.declaration(task.getString("declaration"));
        if (task == null || "11".equals(type) && task.getString("error") == null && current(nsrsbh, params) != null) {
            // 没有任务，或作废之后又已重新申报
            return status("0", "未查询到任务", null);
        }
        if (task.getString("error") != null) {
            return status("3", task.getString("error"), null);
        }
        switch (type) {
            case "5":
                return declaration.getBooleanValue("voided") ? status("3", "申报已作废", null)
                        : status("2", "申报成功，应补（退）税额" + declaration.getBigDecimal("amount").toPlainString()
                        + "，凭证序号" + declaration.getString("pzxh"), null);
            case "8":
                return status("2", "缴款成功，金额" + declaration.getBigDecimal("payAmount").toPlainString() + "，电子税票号"
                        + declaration.getString("dzsphm"), null);
            case "11":
                return status("2", "作废成功", null);
            default:
                JSONArray rows = new JSONArray();
                JSONArray items = bureau.taxpayer(nsrsbh).getJSONArray("taxItems");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    rows.add(new JSONObject(map("szid", item.get("zsxm"), "szmc", item.get("zsxmmc"),
                            "zspm", item.get("zspmmc"), "nsqxdm", item.get("nsqx"), "yxqq", millis(item.getString("begin")),
                            "yxqz", millis(item.getString("end")))));
                }
                return status("2", "鉴定信息获取成功", JSON.toJSONString(rows));
        }
    }

    /**
     * 完税证明（subType 1，须已缴款）或申报表（subType 2）：首次查询时由申报生成 PDF，之后给出同一文件
     */
    private Response files(String nsrsbh, JSONObject params, Request request) {
        JSONObject task = latest("cert", nsrsbh, params);
        if (task == null) {
            return answer("2", "未查询到任务", null);
        }
        if (task.getString("url") == null) {
            JSONObject d = current(nsrsbh, params);
            boolean proof = "1".equals(task.getString("subType"));
            if (d == null || proof && !d.getBooleanValue("paid")) {
                return answer("2", d == null ? "未查询到申报记录" : "申报未缴款，没有完税证明", null);
            }
            String period = "Period: " + d.getString("begin") + " ~ " + d.getString("end");
            byte[] pdf = Bureau.pdf(proof
                    ? Arrays.asList("Tax payment certificate", "Taxpayer: " + nsrsbh, period, "Amount paid: "
                    + d.getBigDecimal("payAmount").toPlainString(), "E-ticket no: " + d.getString("dzsphm"), "Paid on: " + d.getString("payDate"))
                    : Arrays.asList("Tax return " + d.getString("taxType"), "Taxpayer: " + nsrsbh, period, "Tax due: "
                    + d.getBigDecimal("amount").toPlainString(), "Voucher no: " + d.getString("pzxh"), "Declared on: " + d.getString("declareDate")));
            task.put("url", request.url(bureau.putFile(proof ? "wszm.pdf" : "sbb.pdf", pdf)));
        }
        return answer("0", "成功", Collections.singletonList(new JSONObject(map("url", task.getString("url"), "typeDesc", "pdf"))));
    }

    private String nsrsbh(JSONObject params) {
        return bureau.company(CHANNEL, params.getString(params.containsKey("qyId") ? "qyId" : "qyid"));
    }

    private static Response unknown(JSONObject params) {
        return answer("101", "企业不存在：" + params.getString(params.containsKey("qyId") ? "qyId" : "qyid"), null);
    }

    private static String name(JSONObject params) {
        return params.getString(params.containsKey("sbbmc") ? "sbbmc" : "sbbname");
    }

    private void addTask(String type, JSONObject params, JSONObject declaration, String error) {
        JSONObject task = new JSONObject(map("channel", CHANNEL, "type", type, "nsrsbh", nsrsbh(params),
                "kjnd", params.getIntValue("kjnd"), "kjqj", params.getIntValue("kjqj"), "sbbmc", name(params),
                "subType", params.getString("subType"), "forceCode", params.getString("forceCode"), "error", error,
                "declaration", declaration == null ? null : declaration.getString("id")));
        bureau.addTask(task);
    }

    /**
     * 该企业该期（申报表名称、凭证类型相同）最近的一个该类型任务
     */
    private JSONObject latest(String type, String nsrsbh, JSONObject params) {
        JSONObject found = null;
        for (JSONObject task : bureau.tasks("channel", CHANNEL)) {
            if (type.equals(task.getString("type")) && nsrsbh.equals(task.getString("nsrsbh"))
                    && task.getIntValue("kjnd") == params.getIntValue("kjnd") && task.getIntValue("kjqj") == params.getIntValue("kjqj")
                    && (name(params) == null || task.getString("sbbmc") == null || name(params).equals(task.getString("sbbmc")))
                    && (!params.containsKey("subType") || params.getString("subType").equals(task.getString("subType")))) {
                found = task;
            }
        }
        return found;
    }

    /**
     * 该企业所属期止在该年月、申报表名称相同的最近一笔未作废的申报
     */
    private JSONObject current(String nsrsbh, JSONObject params) {
        String month = String.format("%04d-%02d", params.getIntValue("kjnd"), params.getIntValue("kjqj"));
        JSONObject found = null;
        for (JSONObject d : bureau.declarations(nsrsbh, null, null)) {
            if (d.getString("end").startsWith(month) && (name(params) == null || name(params).equals(d.getString("sbbmc")))) {
                found = d;
            }
        }
        return found;
    }

    private static long millis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private static Response status(String status, String message, Object data) {
        JSONObject result = new JSONObject(map("status", map(status, message), "data", data));
        return answer("0", "成功", result);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    private static Response answer(String code, String message, Object result) {
        return json(map("code", code, "message", message, "result", result));
    }
}
