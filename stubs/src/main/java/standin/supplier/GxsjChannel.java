package standin.supplier;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：广西电子税局。应用经集成云（isc_apic_script 的 taxc_gxtax_common_post，地址 /gxtax/service）
 * 发来 GxdzsjRequest 的 service 报文：head 带交易码、流水号、纳税人识别号与身份令牌（办税人身份的 JSON 经 SM4 加密），
 * body 为 SM4-ECB（PKCS7，Base64）加密的业务报文。按交易码由税局记录与收到的申报、缴款作答；应答同构，
 * head 加 rtn_code（000 成功）、rtn_msg 与签名（head 各值以“|”相连接应用密钥的 SHA-256），body 为加密的业务报文。
 * 应用密钥是税局发给应用的（样例设置 gxdzsj_appsecret 与之一致）。只受理代码申报的增值税一般纳税人（10101、BDA0610606）。
 */
public class GxsjChannel extends Channel {

    private static final String[] HEAD = {"app_id", "tran_id", "tran_version", "tran_seq", "tran_date", "tran_time", "nsrsbh", "token"};

    private static final String TYPE = "zzsybnsr";

    private static final String ZSXM = "10101";

    private static final String YZPZZL = "BDA0610606";

    @Override
    public String prefix() {
        return "/gxtax";
    }

    @Override
    protected Response handle(String path, Request request) throws Exception {
        if (!"/service".equals(path)) {
            return null;
        }
        String xml = request.text();
        Map<String, String> head = new LinkedHashMap<>();
        for (String name : HEAD) {
            head.put(name, tag(xml, name));
        }
        String code = "000";
        String message = "成功";
        String answer;
        try {
            String body = tag(xml, "body");
            String business = body == null ? "" : decrypt(body);
            JSONObject identity = JSON.parseObject(decrypt(head.get("token")));
            String nsrsbh = head.get("nsrsbh");
            if (bureau.taxpayer(nsrsbh) == null) {
                throw new Refusal("201", "纳税人未在本局登记：" + nsrsbh);
            }
            String sfzjhm = identity.getString("sfzjhm");
            if (!bureau.login(nsrsbh, sfzjhm == null || sfzjhm.isEmpty() ? null : sfzjhm, identity.getString("pd"))) {
                throw new Refusal("202", "办税人身份认证失败：证件号码或密码错误");
            }
            answer = answer(head.get("tran_id"), head.get("tran_seq"), nsrsbh, business);
        } catch (Refusal e) {
            code = e.code;
            message = e.getMessage();
            answer = null;
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><service xmlns=\"http://www.chinatax.gov.cn/spec/\"><head>");
        StringBuilder sign = new StringBuilder();
        for (Map.Entry<String, String> item : head.entrySet()) {
            String value = item.getValue() == null ? "" : item.getValue();
            out.append('<').append(item.getKey()).append('>').append(value).append("</").append(item.getKey()).append('>');
            sign.append(value).append('|');
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((sign + appSecret()).getBytes(StandardCharsets.UTF_8));
        out.append("<rtn_code>").append(code).append("</rtn_code><rtn_msg>").append(message).append("</rtn_msg><sign>")
                .append(String.format("%064x", new BigInteger(1, digest))).append("</sign></head><body>");
        if (answer != null) {
            out.append("<![CDATA[").append(Base64.getEncoder().encodeToString(sm4(answer.getBytes(StandardCharsets.UTF_8), false)))
                    .append("]]>");
        }
        return text(out.append("</body></service>").toString(), "application/xml");
    }

    /**
     * 按交易码作答
     *
     * @return 业务报文（明文）
     */
    private String answer(String tranId, String tranSeq, String nsrsbh, String body) {
        JSONObject taxpayer = bureau.taxpayer(nsrsbh);
        String qq = tag(body, "skssqq");
        String qz = tag(body, "skssqz");
        String yzpzzl = tag(body, "yzpzzlDm");
        if (yzpzzl != null && !YZPZZL.equals(yzpzzl)) {
            throw new Refusal("210", "不受理的应征凭证种类：" + yzpzzl);
        }
        switch (tranId) {
            case "SFPT.GX.JC2B.NSXY.NDPJJGCX":
                return credit(taxpayer, tag(body, "pjnd"));
            case "SFPT.GX.SFPTFW.SB.CXDQSBSX":
                return matters(nsrsbh, taxpayer);
            case "SFPT.GX.HXZG.SB.BCZZSYBRSB":
                return declare(tranSeq, nsrsbh, taxpayer, body);
            case "SFPT.GX.SFPTFW.SB.CXSBXX":
                String jylsh = tag(body, "jylsh");
                StringBuilder rows = new StringBuilder();
                for (JSONObject d : bureau.declarations(nsrsbh, qq, qz)) {
                    if (TYPE.equals(d.getString("taxType")) && (jylsh == null || jylsh.equals(d.getString("jylsh")))) {
                        rows.append("<sbxxGridlb><nsrsbh>").append(nsrsbh).append("</nsrsbh><pzxh>").append(d.getString("pzxh"))
                                .append("</pzxh><skssqq>").append(d.getString("begin")).append("</skssqq><skssqz>")
                                .append(d.getString("end")).append("</skssqz><zsxmDm>").append(ZSXM).append("</zsxmDm><yzpzzlDm>")
                                .append(YZPZZL).append("</yzpzzlDm><sbuuid>").append(d.getString("id")).append("</sbuuid><sbrq>")
                                .append(d.getString("declareDate")).append("</sbrq><ybtse>").append(amount(d, "amount"))
                                .append("</ybtse></sbxxGridlb>");
                    }
                }
                return rows.length() == 0 ? "<taxML><message>无申报记录</message></taxML>" : "<taxML><sbxxGrid>" + rows + "</sbxxGrid></taxML>";
            case "SFPT.GX.SFPTFW.ZS.CXYJSF":
                return payables(nsrsbh, taxpayer, qq, qz);
            case "SFPT.GX.HXZG.ZS.SKYSKJN":
                return pay(nsrsbh, taxpayer, body);
            case "SFPT.GX.HXZG.ZS.ZKSSWSZM":
                JSONObject paid = find(nsrsbh, "dzsphm", tag(body, "dzsphm"));
                if (paid == null) {
                    throw new Refusal("301", "未查询到已缴款的税票：" + tag(body, "dzsphm"));
                }
                if (paid.getString("wszmuuid") != null) {
                    throw new Refusal("302", "查询不到未转开的税款信息");
                }
                paid.put("wszmuuid", tranSeq);
                return voucher(nsrsbh, taxpayer, paid);
            case "SFPT.GX.SFPTFW.ZS.CXZKSSWSZM":
                JSONObject issued = find(nsrsbh, "wszmuuid", tag(body, "wszmuuid"));
                if (issued == null) {
                    throw new Refusal("303", "完税证明不存在：" + tag(body, "wszmuuid"));
                }
                return voucher(nsrsbh, taxpayer, issued);
            case "SFPT.GX.HXZG.SB.BCSBZF":
                JSONObject declared = find(nsrsbh, "pzxh", tag(body, "pzxh"));
                String refusal = declared == null ? "未查询到凭证序号为" + tag(body, "pzxh") + "的申报"
                        : bureau.voidDeclaration(declared) ? null : "申报已缴款，不能作废";
                return "<taxML><SBSaveReturnVO><returnBz>" + (refusal == null ? "1" : "0") + "</returnBz><mesg>"
                        + (refusal == null ? "作废成功" : refusal) + "</mesg></SBSaveReturnVO></taxML>";
            default:
                throw new Refusal("404", "不支持的交易：" + tranId);
        }
    }

    /**
     * 年度纳税信用评价结果：没有评价的年度只答年度
     */
    private static String credit(JSONObject taxpayer, String year) {
        JSONArray credits = taxpayer.getJSONArray("credits");
        for (int i = 0; credits != null && i < credits.size(); i++) {
            JSONObject credit = credits.getJSONObject(i);
            if (credit.getString("year").equals(year)) {
                String level = credit.getString("level");
                return "<taxML><pjnd>" + year + "</pjnd><pjjg>" + level + "</pjjg><pjjb>" + level + "</pjjb><pjfs>"
                        + credit.getString("score") + "</pjfs><sffqxyfh>N</sffqxyfh><fhsqsfqbsl>N</fhsqsfqbsl></taxML>";
            }
        }
        return "<taxML><pjnd>" + year + "</pjnd></taxML>";
    }

    /**
     * 当期申报事项：有效的税费种认定各一项，所属期为上一个纳税期限（月、季），申报期限为期满后第 15 日，已申报的带申报日期
     */
    private String matters(String nsrsbh, JSONObject taxpayer) {
        StringBuilder rows = new StringBuilder();
        LocalDate today = LocalDate.now();
        JSONArray items = taxpayer.getJSONArray("taxItems");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            int months = "08".equals(item.getString("nsqx")) ? 3 : 1;
            LocalDate end = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % months).minusDays(1);
            LocalDate begin = end.withDayOfMonth(1).minusMonths(months - 1);
            if (item.getString("begin").compareTo(end.toString()) > 0 || item.getString("end").compareTo(begin.toString()) < 0) {
                continue;
            }
            JSONObject declared = ZSXM.equals(item.getString("zsxm"))
                    ? bureau.findDeclaration(nsrsbh, TYPE, begin.toString(), end.toString()) : null;
            rows.append("<sbsxGridlb><zsxm>").append(item.getString("zsxmmc")).append("申报</zsxm><zsxmDm>")
                    .append(item.getString("zsxm")).append("</zsxmDm><zsxmmc>").append(item.getString("zsxmmc"))
                    .append("</zsxmmc><zspmDm>").append(item.getString("zspm")).append("</zspmDm><skssqq>").append(begin)
                    .append("</skssqq><skssqz>").append(end).append("</skssqz><sbqx>").append(end.plusDays(15))
                    .append("</sbqx><nssbrq>").append(declared == null ? "" : declared.getString("declareDate"))
                    .append("</nssbrq></sbsxGridlb>");
        }
        return "<taxML><sbsxGrid>" + rows + "</sbsxGrid></taxML>";
    }

    /**
     * 增值税一般纳税人申报：须有覆盖所属期的增值税认定，记下申报（交易流水号、应补退税额）
     */
    private String declare(String tranSeq, String nsrsbh, JSONObject taxpayer, String body) {
        String qq = tag(body, "skssqq");
        String qz = tag(body, "skssqz");
        if (qq == null || qz == null || item(taxpayer, qq, qz) == null) {
            throw new Refusal("211", "纳税人所属期" + qq + "至" + qz + "无增值税税费种认定，不能申报");
        }
        JSONObject declaration = bureau.declare(nsrsbh, TYPE, qq, qz, new BigDecimal(tag(body, "ybtse")), body);
        declaration.put("jylsh", tranSeq);
        return "<taxML><pzxh>" + declaration.getString("pzxh") + "</pzxh><sbuuid>" + declaration.getString("id") + "</sbuuid></taxML>";
    }

    /**
     * 应缴税费：所属期内应补税额大于 0 的申报各一条应征凭证明细，已缴款的带税票号
     */
    private String payables(String nsrsbh, JSONObject taxpayer, String qq, String qz) {
        StringBuilder rows = new StringBuilder();
        for (JSONObject d : bureau.declarations(nsrsbh, qq, qz)) {
            if (TYPE.equals(d.getString("taxType")) && d.getBigDecimal("amount").signum() > 0) {
                boolean paid = d.getBooleanValue("paid");
                JSONObject item = item(taxpayer, d.getString("begin"), d.getString("end"));
                rows.append("<yzpzxhGridlb><yzpzxh>").append(d.getString("pzxh")).append("</yzpzxh><yzpzmxxh>1</yzpzmxxh><zsuuid>")
                        .append(d.getString("id")).append("</zsuuid><zsxmmc>增值税</zsxmmc><zspmmc>")
                        .append(item == null ? "" : item.getString("zspmmc")).append("</zspmmc><ybtse>").append(amount(d, "amount"))
                        .append("</ybtse><kkje>").append(paid ? amount(d, "payAmount") : "0").append("</kkje><ypzh>")
                        .append(paid ? d.getString("dzsphm") : "").append("</ypzh><jkzt>").append(paid ? "1" : "0")
                        .append("</jkzt><status>").append(paid ? "2" : "0").append("</status></yzpzxhGridlb>");
            }
        }
        return rows.length() == 0 ? "<taxML><message>当前纳税人无缴款信息</message></taxML>"
                : "<taxML><yzpzxhGrid>" + rows + "</yzpzxhGrid></taxML>";
    }

    /**
     * 税款缴纳：三方协议号须与税局登记的一致，应征凭证须未缴款，扣款金额须等于应补税额
     */
    private String pay(String nsrsbh, JSONObject taxpayer, String body) {
        JSONObject agreement = taxpayer.getJSONObject("agreement");
        String sfxyh = tag(body, "sfxyh");
        JSONObject declaration = find(nsrsbh, "pzxh", tag(body, "yzpzxh"));
        BigDecimal sum = BigDecimal.ZERO;
        Matcher kkje = Pattern.compile("<kkje>([^<]*)</kkje>").matcher(body);
        while (kkje.find()) {
            sum = sum.add(new BigDecimal(kkje.group(1)));
        }
        String[] result;
        if (agreement == null || !String.valueOf(sfxyh).equals(agreement.getString("sfxyh"))) {
            result = new String[]{"003", "三方协议号无效：" + sfxyh};
        } else if (declaration == null || declaration.getBooleanValue("paid")) {
            result = new String[]{"004", "没有待缴款的应征凭证：" + tag(body, "yzpzxh")};
        } else if (sum.compareTo(declaration.getBigDecimal("amount")) != 0) {
            result = new String[]{"005", "扣款金额" + sum + "与应征税额" + amount(declaration, "amount") + "不符"};
        } else {
            bureau.pay(declaration, sum);
            result = new String[]{"000", "扣款成功"};
        }
        return "<taxML><kkfhDm>" + result[0] + "</kkfhDm><kkfhmc>" + result[1] + "</kkfhmc></taxML>";
    }

    /**
     * 税收完税证明：由缴款生成的一页 PDF（Base64）
     */
    private static String voucher(String nsrsbh, JSONObject taxpayer, JSONObject d) {
        byte[] pdf = Bureau.pdf(Arrays.asList("Tax payment certificate " + d.getString("wszmuuid"), "nsrsbh: " + nsrsbh,
                "name: " + taxpayer.getString("name"), "period: " + d.getString("begin") + " ~ " + d.getString("end"),
                "tax: VAT " + ZSXM, "dzsphm: " + d.getString("dzsphm"), "amount: " + amount(d, "payAmount"),
                "paid: " + d.getString("payDate")));
        return "<taxML><wszmuuid>" + d.getString("wszmuuid") + "</wszmuuid><layoutFile>" + Base64.getEncoder().encodeToString(pdf)
                + "</layoutFile></taxML>";
    }

    /**
     * @return 覆盖所属期的增值税认定，没有时为 null
     */
    private static JSONObject item(JSONObject taxpayer, String begin, String end) {
        JSONArray items = taxpayer.getJSONArray("taxItems");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (ZSXM.equals(item.getString("zsxm")) && item.getString("begin").compareTo(begin) <= 0
                    && item.getString("end").compareTo(end) >= 0) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return 纳税人未作废的申报中字段等于该值的一笔，没有时为 null
     */
    private JSONObject find(String nsrsbh, String field, String value) {
        for (JSONObject d : bureau.declarations(nsrsbh, null, null)) {
            if (value != null && value.equals(d.getString(field))) {
                return d;
            }
        }
        return null;
    }

    private static String amount(JSONObject d, String field) {
        return d.getBigDecimal(field).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private String decrypt(String base64) {
        try {
            return new String(sm4(Base64.getDecoder().decode(base64.replaceAll("\\s", "")), true), StandardCharsets.UTF_8);
        } catch (RuntimeException | GeneralSecurityException e) {
            throw new Refusal("101", "报文解密失败，请检查应用密钥");
        }
    }

    /**
     * SM4（GB/T 32907）ECB，PKCS7 填充，交给 Bouncy Castle；密钥为应用密钥 UTF-8 字节的前 16 字节（不足补 0）
     */
    byte[] sm4(byte[] data, boolean decrypt) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(appSecret().getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
        cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        return cipher.doFinal(data);
    }

    /**
     * @return 税局认得的应用密钥（bureau.json 的 clients.gxsj，与样例设置 gxdzsj_appsecret 相同）
     */
    private String appSecret() {
        return bureau.client("gxsj").getString("appsecret");
    }

    /**
     * 税局拒绝受理：返回码与说明
     */
    private static final class Refusal extends RuntimeException {

        private final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
