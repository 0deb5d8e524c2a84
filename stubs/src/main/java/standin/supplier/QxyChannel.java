package standin.supplier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（企享云 TTK 聚合开放平台的服务器）：tsate 经 AggOpenAPI 替身把 JSON 请求体 POST 到 qxy_api_host + 路径，
 * 这里按企享云的应答格式 {success, code:"SUCCESS", message, reqId, data} 作答。企业登记（createInfo/updateInfo，
 * 登录字段用与样例 qxy_rsa_public_key 成对的私钥解密并与税局记录比对）给出 aggOrgId；申报、缴款、作废、完税证明、
 * 申报信息、纳税信息采集各下发一个任务，任务的 businessStatus 与 detail 按税局记录与收到的申报算出，
 * 税局对该申报有待确认的问题（taxpayer.dialogs）且请求没有带上所选的答案时，任务失败并带回 taxDialogDto。
 */
public final class QxyChannel extends Channel {

    /** 申报报文字段 -> 申报类型 */
    private static final Map<String, String> BW_TYPES = new HashMap<>();

    /** 凭证种类代码 <-> 申报类型；征收项目 -> 凭证种类代码 */
    private static final Map<String, String> PZZL_TYPES = new HashMap<>();

    private static final Map<String, String> ZSXM_PZZL = new HashMap<>();

    static {
        BW_TYPES.put("sdsaData", "qysdsjb");
        PZZL_TYPES.put("BDA0610606", "zzsybnsr");
        PZZL_TYPES.put("BDA0611159", "qysdsjb");
        ZSXM_PZZL.put("10101", "BDA0610606");
        ZSXM_PZZL.put("10104", "BDA0611159");
    }

    @Override
    public String prefix() {
        return "/qxy";
    }

    @Override
    protected Response handle(String path, Request request) throws Exception {
        JSONObject body = JSON.parseObject(request.text());
        if (path.equals("/v2/public/org/createInfo") || path.equals("/v2/public/org/updateInfo")) {
            return org(body, path.endsWith("updateInfo"));
        }
        String aggOrgId = body.getString("aggOrgId");
        String nsrsbh = bureau.company("qxy", aggOrgId);
        if (nsrsbh == null) {
            return fail("ORG_NOT_EXIST", "企业不存在：" + aggOrgId);
        }
        switch (path) {
            case "/v2/tax/qys/queryTaskIdsInfo":
            case "/v2/tax/qys/queryTaskTaxInfo":
                JSONObject task = bureau.task(body.getString("taskId"));
                if (task == null || !aggOrgId.equals(task.getString("aggOrgId"))) {
                    return fail("TASK_NOT_EXIST", "任务不存在：" + body.getString("taskId"));
                }
                JSONObject view = new JSONObject(new HashMap<>(task));
                view.remove("aggOrgId");
                return ok(view);
            case "/v2/tax/qys/writeTaxData":
                return declare(body, nsrsbh);
            case "/v2/tax/qys/loadPaymentTask":
                return pay(body, nsrsbh);
            case "/v2/tax/qys/loadCancelDeclareTask":
                JSONObject declared = find(nsrsbh, body.getString("yzpzzlDm"), body.getString("ssqQ"), body.getString("ssqZ"));
                return task(aggOrgId, declared == null ? "未找到该所属期的申报，不能作废"
                        : bureau.voidDeclaration(declared) ? null : "已缴款的申报不能作废", new JSONObject());
            case "/v2/tax/qys/loadWszmTask":
                return voucher(body, nsrsbh, request);
            case "/v2/tax/qys/loadPdfTask":
            case "/v2/tax/qys/loadWqPdfTask":
                return declarationPdf(body, nsrsbh, request);
            case "/v2/tax/qys/loadDeclareInfoTask":
                return matters(body, nsrsbh);
            case "/v2/public/org/loadOrgTaxInfo":
            case "/v2/tax/qys/loadInitDataTask":
                return task(aggOrgId, null, new JSONObject());
            case "/v2/tax/qys/getInitData":
                return initData(body, nsrsbh);
            case "/v2/public/org/queryOrgInfo":
                return orgInfo(nsrsbh);
            default:
                return null;
        }
    }

    /**
     * 企业登记或修改：解密登录字段，与税局记录比对，通过时登记企业并下发一个税局验证任务
     */
    private Response org(JSONObject body, boolean update) throws Exception {
        String nsrsbh = update ? bureau.company("qxy", body.getString("aggOrgId")) : body.getString("nsrsbh");
        JSONObject login = update ? body : body.getJSONObject("orgTaxLogin");
        if (nsrsbh == null || bureau.taxpayer(nsrsbh) == null) {
            return fail("ORG_NOT_EXIST", "企业不存在：" + (update ? body.getString("aggOrgId") : nsrsbh));
        }
        if (login == null || !bureau.login(nsrsbh, decrypt(login.getString("gdsdlzh")), decrypt(login.getString("gdsdlmm")))) {
            return fail("LOGIN_FAILED", "电子税局登录失败：账号或密码与税局记录不符");
        }
        String aggOrgId = bureau.register("qxy", nsrsbh);
        JSONObject data = new JSONObject();
        data.put("aggOrgId", aggOrgId);
        data.put("taskId", newTask(aggOrgId, null, new JSONObject()).getString("taskId"));
        return ok(data);
    }

    /**
     * 申报：读报文中的所属期与应补（退）税额，税局有待确认的问题而请求没有答案时任务失败并带回问题
     */
    private Response declare(JSONObject body, String nsrsbh) {
        String aggOrgId = body.getString("aggOrgId");
        for (Map.Entry<String, String> bw : BW_TYPES.entrySet()) {
            if (body.getString(bw.getKey()) == null) {
                continue;
            }
            JSONObject data = JSON.parseObject(body.getString(bw.getKey()));
            String begin = day(data.getString("tcvat_nsrxx_1_skssqq"));
            String end = day(data.getString("tcvat_nsrxx_1_skssqz"));
            JSONObject dialog = dialog(nsrsbh, bw.getValue(), begin, end);
            if (dialog != null && !answered(dialog.getJSONArray("taxDialogOptionList"), body.getJSONArray("optionCodeList"))) {
                JSONObject extra = new JSONObject();
                extra.put("taxDialogDto", dialog);
                return task(aggOrgId, "税局需要确认：" + dialog.getString("projectName"), extra);
            }
            JSONObject declaration = bureau.declare(nsrsbh, bw.getValue(), begin, end,
                    new BigDecimal(data.getString("tcvat_nsrxx_1_bqybtse")), data);
            JSONObject detail = new JSONObject();
            detail.put("yzpzzlDm", code(bw.getValue()));
            detail.put("pzxh", declaration.getString("pzxh"));
            return task(aggOrgId, null, detail);
        }
        return fail("PARAM_ERROR", "没有申报数据");
    }

    /**
     * 缴款：按凭证种类与所属期找到申报，金额相符且签有三方协议时记下缴款
     */
    private Response pay(JSONObject body, String nsrsbh) {
        JSONObject item = body.getJSONArray("detail").getJSONObject(0);
        JSONObject declaration = find(nsrsbh, item.getString("yzpzzlDm"), item.getString("fromDate"), item.getString("toDate"));
        JSONObject agreement = bureau.taxpayer(nsrsbh).getJSONObject("agreement");
        String error = declaration == null ? "未找到该所属期的申报，不能缴款"
                : declaration.getBooleanValue("paid") ? "该申报已缴款"
                : declaration.getBigDecimal("amount").compareTo(item.getBigDecimal("taxAmount")) != 0 ? "缴款金额与申报的应补（退）税额不符"
                : agreement == null || agreement.getString("sfxyh") == null ? "未签订三方协议" : null;
        JSONObject detail = new JSONObject();
        if (error == null) {
            detail.put("dzsphm", bureau.pay(declaration, item.getBigDecimal("taxAmount")).getString("dzsphm"));
        }
        return task(body.getString("aggOrgId"), error, detail);
    }

    /**
     * 完税证明：按缴款生成 PDF，地址放在 detail.wszmOssUrl
     */
    private Response voucher(JSONObject body, String nsrsbh, Request request) {
        JSONObject item = body.getJSONArray("zsxmDtos").getJSONObject(0);
        JSONObject declaration = find(nsrsbh, item.getString("yzpzzlDm"), item.getString("ssqQ"), item.getString("ssqZ"));
        JSONObject detail = new JSONObject();
        if (declaration != null && declaration.getBooleanValue("paid")) {
            detail.put("wszmOssUrl", pdf(request, "wszm.pdf", declaration, "Tax payment certificate",
                    "amount: " + declaration.getString("payAmount"), "dzsphm: " + declaration.getString("dzsphm"),
                    "paid: " + declaration.getString("payDate")));
        }
        return task(body.getString("aggOrgId"), detail.isEmpty() ? "未找到该所属期的缴款" : null, detail);
    }

    /**
     * 申报表 PDF：本期（loadPdfTask，zsxmList）或往期（loadWqPdfTask，申报日期在 sbrqq~sbrqz 内）的申报，地址放在 detail.screenshot
     */
    private Response declarationPdf(JSONObject body, String nsrsbh, Request request) {
        JSONArray items = body.getJSONArray("zsxmList");
        JSONObject item = items == null ? null : items.getJSONObject(0);
        JSONObject declaration = item != null ? find(nsrsbh, item.getString("yzpzzlDm"), item.getString("ssqQ"), item.getString("ssqZ"))
                : find(nsrsbh, body.getString("yzpzzlDms"), body.getString("skssqq"), body.getString("skssqz"));
        if (declaration != null && item == null && (declaration.getString("declareDate").compareTo(body.getString("sbrqq")) < 0
                || declaration.getString("declareDate").compareTo(body.getString("sbrqz")) > 0)) {
            declaration = null;
        }
        JSONObject detail = new JSONObject();
        if (declaration != null) {
            detail.put("screenshot", pdf(request, "sbb.pdf", declaration, "Tax return", "amount: " + declaration.getString("amount"),
                    "pzxh: " + declaration.getString("pzxh"), "declared: " + declaration.getString("declareDate")));
        }
        return task(body.getString("aggOrgId"), declaration == null ? "未找到该所属期的申报" : null, detail);
    }

    /**
     * 由申报生成一页 PDF，存在服务器上
     *
     * @return 下载地址
     */
    private String pdf(Request request, String name, JSONObject declaration, String title, String... lines) {
        List<String> text = new ArrayList<>(Arrays.asList(title, "nsrsbh: " + declaration.getString("nsrsbh"),
                "tax: " + declaration.getString("taxType"), "period: " + declaration.getString("begin") + " ~ " + declaration.getString("end")));
        text.addAll(Arrays.asList(lines));
        return request.url(bureau.putFile(name, Bureau.pdf(text)));
    }

    /**
     * 申报信息：该申报月份应申报的各项（由税费种核定得出），是否已申报、是否已缴款
     */
    private Response matters(JSONObject body, String nsrsbh) {
        LocalDate month = LocalDate.of(body.getIntValue("year"), body.getIntValue("period"), 1);
        JSONArray items = bureau.taxpayer(nsrsbh).getJSONArray("taxItems");
        JSONArray details = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            int months = "06".equals(item.getString("nsqx")) ? 1 : "08".equals(item.getString("nsqx")) ? 3 : 0;
            String pzzl = ZSXM_PZZL.get(item.getString("zsxm"));
            if (months == 0 || pzzl == null || (month.getMonthValue() - 1) % months != 0) {
                continue;
            }
            String begin = month.minusMonths(months).toString();
            String end = month.minusDays(1).toString();
            if (begin.compareTo(item.getString("begin")) < 0 || end.compareTo(item.getString("end")) > 0) {
                continue;
            }
            JSONObject declaration = find(nsrsbh, pzzl, begin, end);
            JSONObject detail = new JSONObject();
            detail.put("code", "2000");
            detail.put("yzpzzlDm", pzzl);
            detail.put("taxProjectName", item.getString("zsxmmc") + "申报");
            detail.put("zspmMc", item.getString("zspmmc"));
            detail.put("fromDate", begin);
            detail.put("toDate", end);
            detail.put("endDate", month.withDayOfMonth(15).toString());
            detail.put("state", declaration == null ? 0 : 1);
            if (declaration != null) {
                detail.put("voucherDate", declaration.getString("declareDate"));
                detail.put("bqybtseSj", declaration.getString("amount"));
                detail.put("paystate", declaration.getBooleanValue("paid") ? 1
                        : declaration.getBigDecimal("amount").signum() > 0 ? 0 : -1);
            }
            details.add(detail);
        }
        JSONObject task = newTask(body.getString("aggOrgId"), null, new JSONObject());
        task.put("detail", details);
        JSONObject data = new JSONObject();
        data.put("taskId", task.getString("taskId"));
        return ok(data);
    }

    /**
     * 期初数据：该申报月份所申报的所属期之前，税局记录的最近一次该税种申报
     */
    private Response initData(JSONObject body, String nsrsbh) {
        String before = LocalDate.of(body.getIntValue("year"), body.getIntValue("period"), 1).minusMonths(1).toString();
        JSONObject last = null;
        for (JSONObject declaration : bureau.declarations(nsrsbh, null, null)) {
            if (declaration.getString("taxType").equals(PZZL_TYPES.get(body.getString("yzpzzlDm")))
                    && declaration.getString("end").compareTo(before) < 0
                    && (last == null || declaration.getString("end").compareTo(last.getString("end")) > 0)) {
                last = declaration;
            }
        }
        if (last == null) {
            return fail("NO_DATA", "税局没有该税种之前所属期的申报");
        }
        JSONObject init = new JSONObject();
        init.put("ssqQ", last.getString("begin"));
        init.put("ssqZ", last.getString("end"));
        init.put("ybtse", last.getString("amount"));
        init.put("pzxh", last.getString("pzxh"));
        init.put("sbrq", last.getString("declareDate"));
        JSONObject data = new JSONObject();
        data.put("initData", init);
        return ok(data);
    }

    /**
     * 纳税人基本信息：税费种核定（sfzxxDtos）
     */
    private Response orgInfo(String nsrsbh) {
        JSONObject taxpayer = bureau.taxpayer(nsrsbh);
        JSONArray items = taxpayer.getJSONArray("taxItems");
        JSONArray sfzxx = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("zsxmMc", item.getString("zsxmmc"));
            row.put("zspmMc", item.getString("zspmmc"));
            row.put("nsqxDm", item.getString("nsqx"));
            row.put("yxqQ", item.getString("begin"));
            row.put("yxqZ", item.getString("end"));
            sfzxx.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("nsrsbh", nsrsbh);
        data.put("nsrmc", taxpayer.getString("name"));
        data.put("sfzxxDtos", sfzxx);
        return ok(data);
    }

    /**
     * 下发一个已办完的任务并回答任务号
     *
     * @param error 办理失败的原因，成功时为 null
     */
    private Response task(String aggOrgId, String error, JSONObject detail) {
        JSONObject data = new JSONObject();
        data.put("taskId", newTask(aggOrgId, error, detail).getString("taskId"));
        return ok(data);
    }

    private JSONObject newTask(String aggOrgId, String error, JSONObject extra) {
        JSONObject task = new JSONObject();
        task.put("aggOrgId", aggOrgId);
        task.put("businessStatus", error == null ? "3" : "2");
        JSONObject detail = new JSONObject();
        detail.put("code", error == null ? "2000" : "4000");
        detail.put("message", error == null ? "办理成功" : error);
        if (extra.containsKey("taxDialogDto")) {
            task.putAll(extra);
        } else {
            detail.putAll(extra);
        }
        task.put("detail", new JSONArray(Arrays.asList((Object) detail)));
        bureau.addTask(task);
        return task;
    }

    /**
     * @return 税局对纳税人该申报待确认的问题（taxpayer.dialogs），没有时为 null
     */
    private JSONObject dialog(String nsrsbh, String taxType, String begin, String end) {
        JSONArray dialogs = bureau.taxpayer(nsrsbh).getJSONArray("dialogs");
        for (int i = 0; dialogs != null && i < dialogs.size(); i++) {
            JSONObject dialog = dialogs.getJSONObject(i);
            if (taxType.equals(dialog.getString("taxType")) && begin.equals(dialog.getString("begin"))
                    && end.equals(dialog.getString("end"))) {
                return dialog.getJSONObject("taxDialogDto");
            }
        }
        return null;
    }

    /**
     * @return 所选答案中是否有问题的一个末级选项
     */
    private static boolean answered(JSONArray options, JSONArray answers) {
        for (int i = 0; options != null && answers != null && i < options.size(); i++) {
            JSONObject option = options.getJSONObject(i);
            for (int j = 0; j < answers.size(); j++) {
                if (option.getBooleanValue("leafNode")
                        && option.getString("optionCode").equals(answers.getJSONObject(j).getString("optionCode"))) {
                    return true;
                }
            }
            if (answered(option.getJSONArray("children"), answers)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject find(String nsrsbh, String pzzl, String begin, String end) {
        String taxType = PZZL_TYPES.get(pzzl);
        return taxType == null || begin == null || end == null ? null : bureau.findDeclaration(nsrsbh, taxType, day(begin), day(end));
    }

    private static String code(String taxType) {
        for (Map.Entry<String, String> entry : PZZL_TYPES.entrySet()) {
            if (entry.getValue().equals(taxType)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String day(String value) {
        return value == null || value.length() < 10 ? value : value.substring(0, 10);
    }

    /**
     * 登录信息由客户端以企享云公钥加密（样例设置 qxy_rsa_public_key），以服务器的私钥（bureau.json 的 clients.qxy）解开
     */
    private String decrypt(String value) throws Exception {
        return value == null ? null : rsaDecrypt(value, rsaPrivateKey(bureau.client("qxy").getString("privateKey")));
    }

    private Response ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("code", "SUCCESS");
        answer.put("message", "成功");
        answer.put("reqId", bureau.nextId());
        answer.put("data", data);
        return json(answer);
    }

    private Response fail(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("code", code);
        answer.put("message", message);
        answer.put("reqId", bureau.nextId());
        return json(answer);
    }
}
