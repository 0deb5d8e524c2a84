package standin.supplier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：广州电子税局经 tdm MicroServiceApiDispatcher 调用的接口（GzdzsjMessageSendServiceImpl 的登录、
 * GzsjDeclareService 的缓缴信息（按税局记录），及其增值税一般纳税人、小规模纳税人、企业所得税季报子类的期初、申报与申报结果）。
 * 请求为 {head, body} 的 JSON；应答为 {head:{errorCode}, body: JSON 文本}：增值税与登录为 {rtnCode, rtnMessage, body: base64}，
 * 企业所得税期初为 {returnFlag, body, errInfo}、申报为 {code, uuid}、结果为 {code, sbzt, msg}。
 * 登录按税局记录核对用户名与密码，发出会话；申报按纳税人、税种、所属期记在税局，交易流水号为申报编号，
 * 申报结果答已申报（反馈代码 4）与税额、凭证序号；税局已有同期申报时按税局的提示拒绝重复申报。
 */
public final class GzdzsjChannel extends Channel {

    private static final String ROOT = "/v1/dzswj/csxj/";

    @Override
    public String prefix() {
        return "/gzdzsj";
    }

    @Override
    protected Response handle(String path, Request request) {
        if (!path.startsWith(ROOT)) {
            return null;
        }
        String op = path.substring(ROOT.length());
        JSONObject message = JSON.parseObject(request.text());
        JSONObject head = message.getJSONObject("head");
        if ("dl/dzswjcz/dl".equals(op)) {
            JSONObject login = JSON.parseObject(decode(message.getJSONObject("body").getString("body")));
            String nsrsbh = head.getString("nsrsbh");
            if (!bureau.login(nsrsbh, login.getString("username"), login.getString("password"))) {
                return fail(op, "用户名或密码错误");
            }
            JSONObject session = new JSONObject();
            session.put("sessionId", bureau.issueToken(nsrsbh));
            session.put("djxh", "10" + nsrsbh.replaceAll("\\D", ""));
            return zzs(session.toJSONString());
        }
        String nsrsbh = bureau.tokenClient(head.getString("sessionId"));
        if (nsrsbh == null || head.getString("nsrsbh") != null && !nsrsbh.equals(head.getString("nsrsbh"))) {
            return fail(op, "会话已失效，请重新登录");
        }
        Object body = message.get("body");
        JSONObject fields = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
        switch (op) {
            case "sb/zzs/dzswjcx/qyhjxx":
                return qyhjxx(nsrsbh);
            case "sb/ybnsr/dzswjcx/qcsjhq":
            case "sb/xgm/dzswjcx/qcsjhq":
                return zzsQc(op, nsrsbh);
            case "sb/ybnsr/dzswjcz/sbbbc":
            case "sb/xgm/dzswjcz/sbbbc":
                return zzsDeclare(op, nsrsbh, decode(fields.getString("body")));
            case "sb/zzs/dzswjcx/sbjgxxhq":
                return zzsResult(JSON.parseObject(decode(fields.getString("body"))).getString("JYLSH"));
            case "sb/sdsjma/dzswjcx/yjdqcshq":
                return qysdsQc(op, nsrsbh, fields);
            case "sb/qysdsa/dzswjcz/yjdsbbbc":
                return qysdsDeclare(op, nsrsbh, fields);
            case "sb/qysds/dzswjcx/sbjgxxhq":
                return qysdsResult(op, JSON.parseObject(String.valueOf(body), String.class));
            default:
                return null;
        }
    }

    /**
     * 缓缴信息：税局记录有制造业中小微企业缓缴（deferral）时 scsbbz 为 Y 并给出类别代码，没有时为 N
     */
    private Response qyhjxx(String nsrsbh) {
        JSONObject deferral = bureau.taxpayer(nsrsbh).getJSONObject("deferral");
        JSONObject hjxx = new JSONObject();
        hjxx.put("scsbbz", deferral == null ? "N" : "Y");
        hjxx.put("lbDm", deferral == null ? "" : deferral.getString("lbDm"));
        return zzs(new JSONObject(Collections.singletonMap("zzyxwqyhj", hjxx)).toJSONString());
    }

    /**
     * 增值税期初：纳税人的增值税核定（HDXX/SBZL），附加税费核定列在 fjsSbxxGrid 中
     */
    private Response zzsQc(String op, String nsrsbh) {
        StringBuilder fjs = new StringBuilder();
        JSONObject vat = null;
        for (JSONObject item : items(nsrsbh)) {
            String zsxm = item.getString("zsxm");
            if ("10101".equals(zsxm)) {
                vat = item;
            } else if (zsxm.matches("10109|30203|30216")) {
                fjs.append("<fjsSbxxGridlb><zsxmdm>").append(zsxm).append("</zsxmdm><zspmdm>")
                        .append(item.getString("zspm")).append("</zspmdm></fjsSbxxGridlb>");
            }
        }
        if (vat == null) {
            return fail(op, "纳税人未核定增值税");
        }
        return zzs("<HDXX><SBZL><ZSXMDM>10101</ZSXMDM><ZSPMDM>" + vat.getString("zspm") + "</ZSPMDM><NSQXDM>"
                + vat.getString("nsqx") + "</NSQXDM><fjsSbxxGrid>" + fjs + "</fjsSbxxGrid></SBZL></HDXX>");
    }

    /**
     * 增值税申报：报文（XML）中的所属期与本期应补（退）税额记为一笔申报，交易流水号为申报编号
     */
    private Response zzsDeclare(String op, String nsrsbh, String xml) {
        String taxType = op.startsWith("sb/ybnsr/") ? "zzsybnsr" : "zzsxgmnsr";
        String begin = tag(xml, "SKSSQQ");
        String end = tag(xml, "SKSSQZ");
        if (bureau.findDeclaration(nsrsbh, taxType, begin, end) != null) {
            return zzs(feedback("", "-1", "您已经申报成功，请勿重复申报", ""));
        }
        JSONObject declaration = bureau.declare(nsrsbh, taxType, begin, end, amount(tag(xml, "BQYBTSE")), xml);
        return zzs(feedback(declaration.getString("id"), "2", "申报已受理", ""));
    }

    /**
     * 增值税申报结果：按交易流水号找到申报，答已申报（4）与凭证序号、税额、申报日期，作废的为失败（3）
     */
    private Response zzsResult(String jylsh) {
        JSONObject declaration = bureau.declaration(jylsh);
        if (declaration == null) {
            return zzs(feedback(jylsh, "-1", "未找到交易流水号对应的申报", ""));
        }
        if (declaration.getBooleanValue("voided")) {
            return zzs(feedback(jylsh, "3", "申报已作废", ""));
        }
        return zzs(feedback(jylsh, "4", "申报成功", "<PZXH>" + declaration.getString("pzxh") + "</PZXH><YBTSE>"
                + declaration.getBigDecimal("amount").toPlainString() + "</YBTSE><SBRQ>" + declaration.getString("declareDate")
                + "</SBRQ>"));
    }

    /**
     * 企业所得税季报期初：纳税人的企业所得税核定（纳税期限、征收品目、申报期限），已申报的所属期提示重复申报
     */
    private Response qysdsQc(String op, String nsrsbh, JSONObject fields) {
        String end = fields.getString("sssqZ");
        if (bureau.findDeclaration(nsrsbh, "qysdsjb", fields.getString("sssqQ"), end) != null) {
            return fail(op, "该纳税人重复申报");
        }
        for (JSONObject item : items(nsrsbh)) {
            if ("10104".equals(item.getString("zsxm"))) {
                JSONObject row = new JSONObject();
                row.put("nsqxDm", item.getString("nsqx"));
                row.put("zsxmDm", "10104");
                row.put("zspmDm", item.getString("zspm"));
                row.put("sbqx", LocalDate.parse(end).plusMonths(1).withDayOfMonth(15).toString());
                JSONObject grid = new JSONObject();
                grid.put("sbxxGridlb", Collections.singletonList(row));
                JSONObject answer = new JSONObject();
                answer.put("returnFlag", "Y");
                answer.put("body", "{\"hq_\":{\"sbxxGrid\":" + grid.toJSONString() + "}}");
                return answer(answer);
            }
        }
        return fail(op, "纳税人未核定企业所得税");
    }

    /**
     * 企业所得税季报申报：所属期取自请求，税额取自申报数据（wbcsh 的 ybtse），答申报编号（uuid）
     */
    private Response qysdsDeclare(String op, String nsrsbh, JSONObject fields) {
        String begin = fields.getString("sssqQ");
        String end = fields.getString("sssqZ");
        if (bureau.findDeclaration(nsrsbh, "qysdsjb", begin, end) != null) {
            return fail(op, "该纳税人重复申报");
        }
        String data = fields.getString("wbcsh");
        JSONObject declaration = bureau.declare(nsrsbh, "qysdsjb", begin, end,
                amount(JSON.parseObject(data).getString("ybtse")), data);
        JSONObject answer = new JSONObject();
        answer.put("code", "0");
        answer.put("uuid", declaration.getString("id"));
        return answer(answer);
    }

    /**
     * 企业所得税申报结果：申报状态 4 已申报、3 已作废
     */
    private Response qysdsResult(String op, String uuid) {
        JSONObject declaration = bureau.declaration(uuid);
        if (declaration == null) {
            return fail(op, "未找到申报：" + uuid);
        }
        boolean voided = declaration.getBooleanValue("voided");
        JSONObject answer = new JSONObject();
        answer.put("code", "0");
        answer.put("sbzt", voided ? "3" : "4");
        answer.put("msg", voided ? "申报已作废" : "申报成功，应补（退）税额" + declaration.getBigDecimal("amount").toPlainString());
        return answer(answer);
    }

    private JSONObject[] items(String nsrsbh) {
        JSONArray items = bureau.taxpayer(nsrsbh).getJSONArray("taxItems");
        return items == null ? new JSONObject[0] : items.toArray(new JSONObject[0]);
    }

    /**
     * 税额（元，两位小数）
     */
    private static BigDecimal amount(String text) {
        return new BigDecimal(text).setScale(2, RoundingMode.HALF_UP);
    }

    private static String feedback(String jylsh, String fkdm, String fkxx, String more) {
        return "<SBFKXX><JYLSH>" + jylsh + "</JYLSH><SBFK><FKDM>" + fkdm + "</FKDM><FKXX>" + fkxx + "</FKXX></SBFK>" + more
                + "</SBFKXX>";
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * 增值税与登录接口的成功应答：rtnCode 0，内容 base64
     */
    private static Response zzs(String content) {
        JSONObject answer = new JSONObject();
        answer.put("rtnCode", "0");
        answer.put("rtnMessage", "成功");
        answer.put("body", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        return answer(answer);
    }

    private static Response answer(JSONObject body) {
        JSONObject head = new JSONObject();
        head.put("errorCode", "0");
        JSONObject response = new JSONObject();
        response.put("head", head);
        response.put("body", body.toJSONString());
        return json(response);
    }

    /**
     * 各接口的失败应答：企业所得税期初 returnFlag N 与 errInfo，企业所得税申报与结果 code 1，其余 rtnCode 1；
     * 应答头 errorCode 1 与 errorMsg（增值税申报结果查询先看应答头）
     */
    private static Response fail(String op, String msg) {
        JSONObject body = new JSONObject();
        if (op.startsWith("sb/sdsjma/")) {
            body.put("returnFlag", "N");
            body.put("errInfo", Collections.singletonMap("msg", msg));
        } else if (op.startsWith("sb/qysds")) {
            body.put("code", "1");
            body.put(op.endsWith("sbbbc") ? "rtnMessage" : "msg", msg);
        } else {
            body.put("rtnCode", "1");
            body.put("rtnMessage", msg);
        }
        JSONObject head = new JSONObject();
        head.put("errorCode", "1");
        JSONObject response = new JSONObject();
        response.put("head", head);
        response.put("errorMsg", msg);
        response.put("body", body.toJSONString());
        return json(response);
    }
}
