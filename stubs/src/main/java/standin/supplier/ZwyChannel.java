package standin.supplier;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：账无忧（ZWY）自动化报税开放平台 /taxopenservice/...，即 KdDirectDeclareService、ZwyApi 所调用的服务。
 * 应用（appId）与其 RSA 密钥对登记在 supplier/bureau.json 的 clients.zwy：签名与登录信息（extraInfo）由客户端用私钥加密，此处用对应公钥解开；
 * 申报数据（taxData）由客户端用公钥加密，此处用私钥解开。登录信息与税局记录比对，申报、缴款记入 {@link Bureau}，
 * 状态、凭证、截图、历史数据、核定信息、申报清册都由税局记录与收到的申报算出。成功 code 为 "0"。
 */
public class ZwyChannel extends Channel {

    private static final String CHANNEL = "zwy";

    private static final String API = "/taxopenservice/auto-tax/";

    /** 账无忧税种编码与申报表类型 */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("1010102", "zzsybnsr");
        TYPES.put("1010401", "qysdsjb");
        TYPES.put("1010101", "zzsxgmnsr");
    }

    @Override
    public String prefix() {
        return "/" + CHANNEL;
    }

    @Override
    protected Response handle(String path, Request request) throws Exception {
        JSONObject body = JSON.parseObject(request.text());
        JSONObject app = bureau.client(CHANNEL, body.getString("appId"));
        if (app == null) {
            return fail("1001", "应用不存在：" + body.getString("appId"));
        }
        RSAPrivateCrtKey key = rsaPrivateKey(app.getString("privateKey"));
        if ("/taxopenservice/auth/token/get".equals(path)) {
            if (!signed(body, publicKey(key))) {
                return fail("1004", "签名验证失败");
            }
            return ok(map("token", bureau.issueToken(body.getString("appId"))));
        }
        if (!body.getString("appId").equals(bureau.tokenClient(body.getString("token")))) {
            return fail("1002", "token无效");
        }
        JSONObject p = body.getJSONObject("params");
        String nsrsbh = p.getString("taxCode");
        if (bureau.taxpayer(nsrsbh) == null) {
            return fail("2002", "税局无此纳税人：" + nsrsbh);
        }
        String op = path.startsWith(API) ? path.substring(API.length()) : path;
        if ("company/save".equals(op)) {
            return ok(map("companyId", bureau.register(CHANNEL, nsrsbh)));
        }
        if (bureau.registered(CHANNEL, nsrsbh) == null) {
            return fail("2001", "企业未保存：" + nsrsbh);
        }
        String login = p.containsKey("extInfo") ? p.getString("extInfo") : p.getString("extraInfo");
        if (login != null) {
            JSONObject user = JSON.parseObject(rsaDecrypt(login, publicKey(key)));
            String username = user.getString("username");
            if (!bureau.login(nsrsbh, "".equals(username) ? null : username, user.getString("password"))) {
                return fail("7001", "电子税务局登录失败：用户名或密码错误");
            }
        }
        JSONObject company = entry(nsrsbh, "");
        String type = TYPES.getOrDefault(p.getString("taxType"), p.getString("taxType"));
        String begin = p.getString("periodBegin");
        String end = p.getString("periodEnd");
        boolean period = type != null && begin != null && end != null;
        JSONObject info = period ? entry(nsrsbh, type + begin + end) : null;
        JSONObject declared = period ? bureau.findDeclaration(nsrsbh, type, begin, end) : null;
        switch (op) {
            case "tax-company/verify":
                company.put("verify", "4");
                return ok(null);
            case "tax-info/approvedInfos":
                company.put("approved", true);
                return ok(null);
            case "tax-info/obtain_qc":
            case "tax-info/obtain-history":
                info.put(op.endsWith("qc") ? "qc" : "history", true);
                return ok(null);
            case "tax-info/save/with-data":
                info.put("data", JSON.parseObject(rsaDecrypt(p.getString("taxData"), key)));
                info.remove("ldts");
                return ok(null);
            case "tax-info/submit":
                return submit(nsrsbh, type, begin, end, info, p.getString("appointDebitDate"));
            case "tax-info/debit":
                return debit(bureau.taxpayer(nsrsbh), declared);
            case "tax-info/get/state":
                return state(company, info, declared);
            case "tax-info/get/taxdata":
            case "tax-info/get/qc-taxdata":
                return history(declared, begin, end, info.getBooleanValue(op.endsWith("qc-taxdata") ? "qc" : "history"));
            case "tax-info/get/approvedInfos":
                return approved(bureau.taxpayer(nsrsbh), company);
            case "tax-info/get/home/information":
                return matters(nsrsbh, p.getString("infoType"));
            case "tax-info/get/tax/prove":
            case "tax-info/get/data/pdf":
            case "tax-info/screenshot":
                return ok(null);
            case "tax-info/get/search/result":
                // 6 完税证明，7 申报表
                return file(request, declared, "6".equals(p.getString("type")), true);
            case "tax-company/screenshot/get":
                // 1 申报截图，2 缴款截图
                return file(request, declared, "2".equals(p.getString("type")), false);
            default:
                return null;
        }
    }

    /**
     * 提交申报：申报数据须先经 with-data 保存；有期末留抵税额时等待纳税人选择是否申请留抵退税
     */
    private Response submit(String nsrsbh, String type, String begin, String end, JSONObject info, String appoint) {
        JSONObject data = info.getJSONObject("data");
        if (data == null) {
            return fail("3002", "申报数据未保存");
        }
        BigDecimal ldse = BigDecimal.ZERO;
        JSONArray rows = data.getJSONArray("tcvat_ybnsr_zb");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if ("20".equals(rows.getJSONObject(i).getString("ewblxh"))) {
                ldse = rows.getJSONObject(i).getBigDecimal("ybxmbys");
            }
        }
        if (ldse != null && ldse.signum() > 0) {
            info.put("ldts", ldse);
            return ok(null);
        }
        BigDecimal amount = data.getBigDecimal("tcvat_nsrxx_1_bqybtse");
        if (amount == null) {
            return fail("3002", "申报数据缺少应补（退）税额");
        }
        bureau.declare(nsrsbh, type, begin, end, amount.setScale(2, RoundingMode.HALF_UP), data);
        info.put("appoint", appoint);
        return ok(null);
    }

    /**
     * 缴款：须已申报，三方协议号与税局登记的一致
     */
    private Response debit(JSONObject taxpayer, JSONObject declared) {
        if (declared == null) {
            return fail("3001", "税局无该所属期的申报记录");
        }
        JSONObject agreement = taxpayer.getJSONObject("agreement");
        if (agreement == null || agreement.getString("sfxyh") == null) {
            return fail("3003", "未签订三方协议");
        }
        if (!declared.getBooleanValue("paid")) {
            bureau.pay(declared, declared.getBigDecimal("amount"));
        }
        return ok(null);
    }

    /**
     * 任务状态：验证状态与该所属期各任务（期初、申报、缴款、预约缴款）的状态，1 未处理、4 成功、5 有留抵退税选项
     */
    private Response state(JSONObject company, JSONObject info, JSONObject declared) {
        JSONObject data = new JSONObject();
        data.put("verifyState", company.getString("verify") == null ? "1" : "4");
        data.put("verifyMsg", company.getString("verify") == null ? "未验证" : "验证通过");
        JSONArray list = new JSONArray();
        if (info != null) {
            boolean qc = info.getBooleanValue("qc");
            list.add(state("getData", qc ? "4" : "1", qc ? "期初数据已获取" : "未获取期初数据"));
            boolean paid = declared != null && (declared.getBooleanValue("paid") || declared.getBigDecimal("amount").signum() <= 0);
            if (info.containsKey("ldts")) {
                JSONObject ldts = state("directdeclare", "5", "存在期末留抵税额，可申请留抵退税");
                ldts.put("qmldse", info.get("ldts"));
                list.add(ldts);
            } else {
                list.add(declared == null ? state("directdeclare", "1", "未申报") : state("directdeclare", "4",
                        "申报成功，应补（退）税额" + declared.get("amount") + "，凭证序号" + declared.get("pzxh")));
            }
            list.add(paid ? state("fastpay", "4", "缴款成功" + (declared.get("dzsphm") == null ? "" : "，电子税票号" + declared.get("dzsphm")))
                    : state("fastpay", "1", "未缴款"));
            String appoint = info.getString("appoint");
            list.add(declared != null && appoint != null && !paid ? state("yyjk", "4", "已预约" + appoint + "扣款") : state("yyjk", "1", "未预约扣款"));
        }
        data.put("stateList", list);
        return ok(data);
    }

    private static JSONObject state(String type, String val, String msg) {
        JSONObject state = map("stateType", type);
        state.put("stateVal", val);
        state.put("stateMsg", msg);
        return state;
    }

    /**
     * 历史申报（期初）数据：须先发起获取任务（obtain-history / obtain_qc），否则 1003；
     * taxData 为 JSON：tcvat_nsrxx 行（申报日期、税额）与申报时各表的行
     */
    private Response history(JSONObject declared, String begin, String end, boolean obtained) {
        if (!obtained) {
            return fail("1003", "数据获取中");
        }
        if (declared == null) {
            return fail("3001", "税局无该所属期的申报记录");
        }
        JSONObject taxData = new JSONObject();
        Object data = declared.get("data");
        if (data instanceof Map) {
            for (Map.Entry<String, Object> item : ((Map<String, Object>) data).entrySet()) {
                if (item.getValue() instanceof List) {
                    taxData.put(item.getKey(), item.getValue());
                }
            }
        }
        JSONObject head = map("sbrq", declared.get("declareDate"));
        head.put("taxAmount", declared.get("amount"));
        head.put("skssqq", begin);
        head.put("skssqz", end);
        taxData.put("tcvat_nsrxx", Arrays.asList(head));
        return ok(map("taxData", taxData.toJSONString()));
    }

    /**
     * 税费种核定：须先发起核定下载任务（approvedInfos），否则 1003；数据为税局的核定记录
     */
    private Response approved(JSONObject taxpayer, JSONObject company) {
        if (!company.getBooleanValue("approved")) {
            return fail("1003", "核定信息获取中");
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray taxItems = taxpayer.getJSONArray("taxItems");
        for (int i = 0; i < taxItems.size(); i++) {
            JSONObject item = taxItems.getJSONObject(i);
            JSONObject approved = map("zsxmmc", item.get("zsxmmc"));
            approved.put("zspmmc", item.get("zspmmc"));
            approved.put("nsqxdm", item.get("nsqx"));
            approved.put("yxqq", item.get("begin"));
            approved.put("yxqz", item.get("end"));
            items.add(approved);
        }
        return ok(items);
    }

    /**
     * 申报清册（sbqc）：税局的申报事项，是否已申报按税局的申报记录
     */
    private Response matters(String nsrsbh, String infoType) {
        if (!"sbqc".equals(infoType)) {
            return fail("4001", "不支持的信息类型：" + infoType);
        }
        List<JSONObject> items = new ArrayList<>();
        JSONArray matters = bureau.taxpayer(nsrsbh).getJSONArray("matters");
        for (int i = 0; matters != null && i < matters.size(); i++) {
            JSONObject matter = matters.getJSONObject(i);
            JSONObject item = map("taxName", matter.get("zsxmmc"));
            item.put("zspmMc", matter.get("zspmmc"));
            item.put("sbzlMc", matter.get("sbzl"));
            item.put("period", Arrays.asList(matter.get("begin"), matter.get("end")));
            item.put("sbqx", matter.get("sbqx"));
            item.put("sb", String.valueOf(bureau.findDeclaration(nsrsbh, matter.getString("taxType"),
                    matter.getString("begin"), matter.getString("end")) != null));
            items.add(item);
        }
        return ok(items);
    }

    /**
     * 申报表、完税证明（凭证）或申报、缴款截图：由税局的申报与缴款记录生成，在本服务器 /files/ 下提供
     *
     * @param payment 缴款（完税证明、缴款截图）
     * @param wrapped 地址放在 data.data 中（查询结果）或直接作为 data（截图）
     */
    private Response file(Request request, JSONObject declared, boolean payment, boolean wrapped) {
        if (declared == null || payment && !declared.getBooleanValue("paid")) {
            return fail("3001", payment ? "税局无该所属期的缴款记录" : "税局无该所属期的申报记录");
        }
        List<String> lines = new ArrayList<>(Arrays.asList(payment ? "Tax payment certificate" : "Tax return",
                "nsrsbh " + declared.get("nsrsbh"), "type " + declared.get("taxType"),
                "period " + declared.get("begin") + " ~ " + declared.get("end"),
                "amount " + declared.get(payment ? "payAmount" : "amount"), "pzxh " + declared.get("pzxh"),
                "date " + declared.get(payment ? "payDate" : "declareDate")));
        if (payment) {
            lines.add("dzsphm " + declared.get("dzsphm"));
        }
        String url = request.url(bureau.putFile((payment ? "jk" : "sb") + declared.get("pzxh") + ".pdf", Bureau.pdf(lines)));
        return ok(wrapped ? map("data", url) : url);
    }

    /**
     * 纳税人在账无忧的登记项：key 为空串时为企业（验证、核定下载），否则为某税种某所属期
     */
    private JSONObject entry(String nsrsbh, String key) {
        for (JSONObject task : bureau.tasks("nsrsbh", nsrsbh)) {
            if (CHANNEL.equals(task.get("channel")) && key.equals(task.get("key"))) {
                return task;
            }
        }
        JSONObject task = map("channel", CHANNEL);
        task.put("key", key);
        task.put("nsrsbh", nsrsbh);
        bureau.addTask(task);
        return task;
    }

    /**
     * 获取令牌的签名：客户端用私钥加密的 md5(appId + timestamp + nonce)，用公钥解开后比对
     */
    private static boolean signed(JSONObject body, Key key) {
        String digest = DigestUtils.md5Hex(body.getString("appId") + body.getString("timestamp") + body.getString("nonce"));
        try {
            return body.getString("sign") != null && digest.equals(rsaDecrypt(body.getString("sign"), key));
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    private static Key publicKey(RSAPrivateCrtKey key) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    private static JSONObject map(String key, Object value) {
        JSONObject map = new JSONObject(new LinkedHashMap<>());
        map.put(key, value);
        return map;
    }

    private static Response ok(Object data) {
        JSONObject body = map("code", "0");
        body.put("message", "成功");
        body.put("data", data);
        return json(body);
    }

    private static Response fail(String code, String message) {
        JSONObject body = map("code", code);
        body.put("message", message);
        return json(body);
    }
}
