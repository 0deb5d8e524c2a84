package standin.supplier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：神州云合（servyou，渠道 3）与云上城 CloudCC（渠道 2）共用的后台，挂在样例 cloudcc_base_url 的 /cloudcc 下。
 * 地址上的签名参数中 AccessKeyID 须是登记的客户（bureau.json 的 clients.cloudcc，签名不校验）。
 * 令牌、申报（云上城 requestId，神州云合 FileNo，神州云合申报后按三方协议自动扣款）、申报结果（Root/TaskResult/Result XML）、
 * 云上城扣款、税费种核定采集、申报事项与申报文件查询、组织与用户初始化都由请求与税局记录算出；应答 Code 为文本，"200" 成功。
 */
public class CloudccChannel extends Channel {

    private static final String NAME = "cloudcc";

    @Override
    public String prefix() {
        return "/" + NAME;
    }

    @Override
    protected Response handle(String path, Request request) {
        Map<String, String> query = request.getQuery();
        if ("/sso".equals(path)) {
            // 浏览器打开的单点登录地址：令牌须是本服务器发出的
            return bureau.tokenClient(query.get("security_token")) == null ? fail("401", "令牌无效")
                    : text("已登录：" + query.get("username") + "，转到 " + query.get("redirect_uri"), "text/plain");
        }
        String clientId = query.get("AccessKeyID");
        JSONObject client = bureau.client(NAME, clientId);
        if (client == null) {
            return fail("401", "AccessKeyID 不存在：" + clientId);
        }
        String body = request.text();
        switch (path) {
            case "/token/getToken":
                return ok("Token", bureau.issueToken(NAME + ":" + clientId));
            case "/submissionOfTaxMessage/dataSubmit":
                return declare(body, "requestId", false);
            case "/declareDataFile/submit":
                return declare(body, "FileNo", true);
            case "/declarationResultController/declareNumResultQuery":
            case "/declarationResultController/declareFileNoResultQuery":
                return result(body);
            case "/deductionController/deductionDeclareNum":
                return pay(body);
            case "/taxCollection/submit":
                return collect(JSON.parseObject(body));
            case "/collectionResults/submit":
                return collected(JSON.parseObject(body));
            case "/declarationInfo/queryDeclarationData":
                return matters(JSON.parseObject(body));
            case "/declarationInfo/queryDeclarationFile":
                return file(JSON.parseObject(body));
            case "/servyou/orgService/orgInit":
            case "/servyou/userService/userInit":
                return init(client, JSON.parseObject(body), path.contains("org"));
            default:
                return null;
        }
    }

    /**
     * 申报：报文中申报主表 tcvat_nsrxx（第 1 行）的纳税人、申报类型、所属期、应补（退）税额记为一笔申报，答申报请求号
     *
     * @param deduct 神州云合：申报后即按三方协议扣款
     */
    private Response declare(String xml, String key, boolean deduct) {
        String nsrsbh = tag(xml, "tcvat_nsrxx_1_nsrsbh");
        if (bureau.taxpayer(nsrsbh) == null) {
            return fail("404", "纳税人未在税局登记：" + nsrsbh);
        }
        String amount = tag(xml, "tcvat_nsrxx_1_bqybtse");
        JSONObject declaration = bureau.declare(nsrsbh, tag(xml, "tcvat_nsrxx_1_type"), tag(xml, "tcvat_nsrxx_1_skssqq"),
                tag(xml, "tcvat_nsrxx_1_skssqz"), new BigDecimal(amount.isEmpty() ? "0" : amount).stripTrailingZeros(), xml);
        JSONObject task = new JSONObject();
        task.put("declaration", declaration.getString("id"));
        if (deduct) {
            task.put("payError", deduct(declaration, declaration.getBigDecimal("amount")));
        }
        return ok(key, bureau.addTask(task));
    }

    /**
     * 按三方协议扣款（不足 1 元无需缴款）
     *
     * @return 失败原因，成功为 null
     */
    private String deduct(JSONObject declaration, BigDecimal amount) {
        if (amount.compareTo(declaration.getBigDecimal("amount")) != 0) {
            return "扣款金额与申报应补（退）税额不一致";
        }
        JSONObject agreement = bureau.taxpayer(declaration.getString("nsrsbh")).getJSONObject("agreement");
        if (agreement == null || agreement.getString("sfxyh") == null) {
            return "未签订三方协议";
        }
        if (!declaration.getBooleanValue("paid") && amount.compareTo(BigDecimal.ONE) >= 0) {
            bureau.pay(declaration, amount);
        }
        return null;
    }

    /**
     * @return 报文中申报请求号对应的任务，不是本服务器发出的为 null
     */
    private JSONObject task(String xml) {
        JSONObject task = bureau.task(tag(xml, "RequestId"));
        return task == null || task.getString("declaration") == null ? null : task;
    }

    /**
     * 申报结果：申报已受理即已申报（4）；缴款状态 4 已缴款、1 未缴款、91 不足 1 元无需缴款、3 扣款失败
     */
    private Response result(String xml) {
        JSONObject task = task(xml);
        if (task == null) {
            return fail("404", "申报请求不存在");
        }
        JSONObject declaration = bureau.declaration(task.getString("declaration"));
        String error = task.getString("payError");
        BigDecimal amount = declaration.getBigDecimal("amount");
        String taxStatus = declaration.getBooleanValue("paid") ? "4" : error != null ? "3"
                : amount.compareTo(BigDecimal.ONE) < 0 ? "91" : "1";
        String status = "<DeclareStatusCode>4</DeclareStatusCode><TaxStatusCode>" + taxStatus + "</TaxStatusCode><ErrorMessage>"
                + (error == null ? "" : error) + "</ErrorMessage><TaxAmounts><TaxAmount>" + declaration.getString("taxType")
                + ":" + amount.toPlainString() + "</TaxAmount></TaxAmounts>";
        return ok("Data", "<Root><TaskResult><Result><ProcessCode>1</ProcessCode><ProcessMessage>处理完成</ProcessMessage>"
                + status + "<TaxTypes><TaxType><DeclareTypes><DeclareType>" + status
                + "</DeclareType></DeclareTypes></TaxType></TaxTypes></Result></TaskResult></Root>");
    }

    /**
     * 云上城扣款：按申报请求号与扣款金额
     */
    private Response pay(String xml) {
        JSONObject task = task(xml);
        if (task == null) {
            return fail("404", "申报请求不存在");
        }
        String error = deduct(bureau.declaration(task.getString("declaration")), new BigDecimal(tag(xml, "Amount")));
        task.put("payError", error);
        return error == null ? ok("requestId", task.getString("taskId")) : fail("400", error);
    }

    /**
     * 税费种核定采集：受理为任务，data 中给出任务号
     */
    private Response collect(JSONObject body) {
        String nsrsbh = body.getString("orgTaxNum");
        if (bureau.taxpayer(nsrsbh) == null) {
            return fail("404", "纳税人未在税局登记：" + nsrsbh);
        }
        JSONObject task = new JSONObject();
        task.put("nsrsbh", nsrsbh);
        JSONObject data = new JSONObject();
        data.put("taskId", bureau.addTask(task));
        return ok("data", data);
    }

    /**
     * 采集结果：税局登记的税费种核定（税种、品目名称，纳税期限，有效期起止）
     */
    private Response collected(JSONObject body) {
        JSONObject task = bureau.task(body.getString("taskId"));
        String nsrsbh = body.getString("orgTaxNum");
        if (task == null || !nsrsbh.equals(task.getString("nsrsbh"))) {
            return fail("404", "采集任务不存在");
        }
        JSONArray items = new JSONArray();
        for (Object each : bureau.taxpayer(nsrsbh).getJSONArray("taxItems")) {
            JSONObject item = (JSONObject) each;
            JSONObject row = new JSONObject(new LinkedHashMap<>());
            row.put("projectName", item.getString("zsxmmc"));
            row.put("itemName", item.getString("zspmmc"));
            row.put("nsqx", nsqx(item.getString("nsqx")));
            row.put("yxqq", item.getString("begin"));
            row.put("yxqz", item.getString("end"));
            items.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("sfcj", items);
        return ok("data", data);
    }

    /**
     * 申报数据查询：DECLARE_LIST 当月的申报事项（按核定的纳税期限，是否已申报），OVERDUE 其中逾期未申报的，
     * DECLARE_RES 当月申报的、DEDUCTION_RES 当月缴款的申报
     */
    private Response matters(JSONObject body) {
        String nsrsbh = body.getString("orgTaxNum");
        if (bureau.taxpayer(nsrsbh) == null) {
            return fail("404", "纳税人未在税局登记：" + nsrsbh);
        }
        return ok("Data", rows(nsrsbh, body.getString("businessType"), body.getString("declareDate")));
    }

    private List<JSONObject> rows(String nsrsbh, String type, String month) {
        List<JSONObject> rows = new ArrayList<>();
        if ("DECLARE_LIST".equals(type) || "OVERDUE".equals(type)) {
            LocalDate first = LocalDate.parse(month + "-01");
            for (Object each : bureau.taxpayer(nsrsbh).getJSONArray("taxItems")) {
                JSONObject item = (JSONObject) each;
                String nsqx = item.getString("nsqx");
                LocalDate begin = "06".equals(nsqx) ? first.minusMonths(1)
                        : "08".equals(nsqx) && first.getMonthValue() % 3 == 1 ? first.minusMonths(3) : null;
                if (begin == null || item.getString("begin").compareTo(begin.toString()) > 0) {
                    continue;
                }
                JSONObject found = null;
                for (JSONObject declaration : bureau.declarations(nsrsbh, begin.toString(), first.minusDays(1).toString())) {
                    found = zsxm(declaration).equals(item.getString("zsxm")) ? declaration : found;
                }
                JSONObject row = row(item, found, begin.toString(), first.minusDays(1).toString());
                if ("DECLARE_LIST".equals(type) || found == null && row.getString("sbjzrq").compareTo(Bureau.today()) < 0) {
                    rows.add(row);
                }
            }
            return rows;
        }
        for (JSONObject declaration : declaredIn(nsrsbh, "DECLARE_RES".equals(type) ? "declareDate" : "payDate", month)) {
            JSONObject item = new JSONObject();
            for (Object each : bureau.taxpayer(nsrsbh).getJSONArray("taxItems")) {
                item = zsxm(declaration).equals(((JSONObject) each).getString("zsxm")) ? (JSONObject) each : item;
            }
            rows.add(row(item, declaration, declaration.getString("begin"), declaration.getString("end")));
        }
        return rows;
    }

    /**
     * @param field 申报日期 declareDate 或缴款日期 payDate
     * @return 纳税人该日期在某月（yyyy-MM）的申报
     */
    private List<JSONObject> declaredIn(String nsrsbh, String field, String month) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject declaration : bureau.declarations(nsrsbh, null, null)) {
            if (String.valueOf(declaration.getString(field)).startsWith(month)) {
                found.add(declaration);
            }
        }
        return found;
    }

    /**
     * 一条申报事项：税种品目名称、所属期、申报截止日（所属期止的次月 15 日）、申报与缴款情况
     */
    private static JSONObject row(JSONObject item, JSONObject declaration, String begin, String end) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        boolean declared = declaration != null;
        row.put("zsxm", item.getString("zsxmmc"));
        row.put("zspm", item.getString("zspmmc"));
        row.put("nssbb", item.getString("zsxmmc") + "申报");
        row.put("sbbmc", item.getString("zsxmmc") + "申报");
        row.put("ssqs", begin);
        row.put("ssqz", end);
        row.put("ssqx", nsqx(item.getString("nsqx")));
        row.put("sbjzrq", LocalDate.parse(end).plusMonths(1).withDayOfMonth(15).toString());
        row.put("sbqx", row.getString("sbjzrq"));
        row.put("sbzt", declared ? "已申报" : "未申报");
        row.put("sbztbm", declared ? "1" : "0");
        if (declared) {
            row.put("sbrq", declaration.getString("declareDate"));
            row.put("ybtse", declaration.getString("amount"));
            row.put("yzpzxh", declaration.getString("pzxh"));
            row.put("yjsk", declaration.getString("amount"));
            row.put("jkrq", declaration.getString("payDate"));
            row.put("sjje", declaration.getString("payAmount"));
            row.put("skzt", declaration.getBooleanValue("paid") ? "已缴款" : "未缴款");
            row.put("dzsphm", declaration.getString("dzsphm"));
        }
        return row;
    }

    /**
     * 申报文件查询（zip）：DECLARE_INFORMATION 当月申报的某税种申报表，DECLARE_LIST / OVERDUE 申报事项清单
     */
    private Response file(JSONObject body) {
        String nsrsbh = body.getString("orgTaxNum");
        String type = body.getString("businessType");
        if (bureau.taxpayer(nsrsbh) == null) {
            return fail("404", "纳税人未在税局登记：" + nsrsbh);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if ("DECLARE_INFORMATION".equals(type)) {
            for (JSONObject declaration : declaredIn(nsrsbh, "declareDate", body.getString("declareDate"))) {
                if (body.getString("taxType") == null || body.getString("taxType").equals(zsxm(declaration))) {
                    entries.put(declaration.getString("pzxh") + ".pdf", Bureau.pdf(lines(declaration)));
                }
            }
        } else {
            List<String> lines = new ArrayList<>();
            lines.add(type + " " + nsrsbh + " " + body.getString("declareDate"));
            for (JSONObject row : rows(nsrsbh, type, body.getString("declareDate"))) {
                lines.add(row.getString("ssqs") + "~" + row.getString("ssqz") + " " + row.getString("sbjzrq") + " "
                        + row.getString("sbztbm"));
            }
            entries.put(type + ".pdf", Bureau.pdf(lines));
        }
        return entries.isEmpty() ? fail("404", "没有申报信息") : bytes(Bureau.zip(entries));
    }

    private static List<String> lines(JSONObject declaration) {
        List<String> lines = new ArrayList<>();
        for (String key : new String[]{"nsrsbh", "taxType", "begin", "end", "amount", "pzxh", "declareDate", "paid"}) {
            lines.add(key + ": " + declaration.getString(key));
        }
        return lines;
    }

    /**
     * 组织初始化（税号同步，答组织编号）与用户初始化：集团须是客户所属的集团，组织须是税局登记的纳税人
     */
    private Response init(JSONObject client, JSONObject body, boolean org) {
        if (!client.getString("group").equals(body.getString("GroupId"))) {
            return fail("400", "集团不存在：" + body.getString("GroupId"));
        }
        if (org) {
            String nsrsbh = body.getString("OrgTaxNum");
            return bureau.taxpayer(nsrsbh) == null ? fail("404", "纳税人未在税局登记：" + nsrsbh)
                    : ok("orgId", bureau.register(NAME, nsrsbh));
        }
        String user = body.getString("UserId");
        return user == null || user.isEmpty() ? fail("400", "用户编号为空") : ok("userId", bureau.register(NAME + "-user", user));
    }

    /**
     * 申报类型对应的征收项目（神州云合税种编码）
     */
    private static String zsxm(JSONObject declaration) {
        String type = declaration.getString("taxType");
        return type.startsWith("zzs") ? "10101" : type.startsWith("qysds") ? "10104" : type;
    }

    /**
     * 纳税期限代码的名称
     */
    private static String nsqx(String code) {
        switch (code) {
            case "06":
                return "月";
            case "08":
                return "季";
            case "09":
                return "半年";
            case "10":
                return "年";
            default:
                return "次";
        }
    }

    private static Response ok(String key, Object value) {
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("Code", "200");
        body.put("Message", "成功");
        body.put(key, value);
        return json(body);
    }

    private static Response fail(String code, String message) {
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("Code", code);
        body.put("Message", message);
        return json(body);
    }
}
