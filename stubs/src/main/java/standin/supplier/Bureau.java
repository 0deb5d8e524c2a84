package standin.supplier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：税局的记录与服务器运行中收到的一切。
 * 税局记录按纳税人识别号从 supplier/bureau.json 装入：电子税局登录（logins）、税费种核定（taxItems）、
 * 信用等级（credits）、申报事项（matters）、以往申报与缴款（declarations）、三方协议（agreement）、出口报关单（exports）、
 * 制造业中小微企业缓缴（deferral，类别代码 lbDm）。
 * 运行中记下：发出的令牌、登记的企业（服务商一侧的企业编号）、申报（申报号、金额、凭证序号）、缴款、作废、任务与生成的文件。
 */
public final class Bureau {

    private final AtomicLong sequence = new AtomicLong(1000);

    private JSONObject document;

    private JSONObject taxpayers;

    private final Map<String, String> tokens = new LinkedHashMap<>();

    private final Map<String, String> companies = new LinkedHashMap<>();

    private final List<JSONObject> declarations = new ArrayList<>();

    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    private final Map<String, byte[]> files = new LinkedHashMap<>();

    Bureau() {
        reset();
    }

    /**
     * 恢复为数据文件中的记录，清空运行中收到的一切
     */
    public synchronized void reset() {
        try (InputStream in = Bureau.class.getResourceAsStream("/supplier/bureau.json")) {
            document = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        taxpayers = document.getJSONObject("taxpayers");
        tokens.clear();
        companies.clear();
        declarations.clear();
        tasks.clear();
        files.clear();
        for (String nsrsbh : taxpayers.keySet()) {
            JSONArray past = taxpayer(nsrsbh).getJSONArray("declarations");
            for (int i = 0; past != null && i < past.size(); i++) {
                JSONObject declaration = new JSONObject(new LinkedHashMap<>(past.getJSONObject(i)));
                declaration.put("id", nextId());
                declaration.put("nsrsbh", nsrsbh);
                declarations.add(declaration);
            }
        }
        loadCompanies();
    }

    /**
     * @return 新编号（本次运行内唯一）
     */
    public String nextId() {
        return String.valueOf(sequence.incrementAndGet());
    }

    /**
     * @return 纳税人的税局记录，没有时为 null
     */
    public synchronized JSONObject taxpayer(String nsrsbh) {
        return nsrsbh == null ? null : taxpayers.getJSONObject(nsrsbh);
    }

    /**
     * 电子税局登录是否与税局记录相符（用户名为空时只比对密码）
     */
    public synchronized boolean login(String nsrsbh, String username, String password) {
        JSONObject taxpayer = taxpayer(nsrsbh);
        JSONArray logins = taxpayer == null ? null : taxpayer.getJSONArray("logins");
        for (int i = 0; logins != null && i < logins.size(); i++) {
            JSONObject login = logins.getJSONObject(i);
            if ((username == null || username.equals(login.getString("username")))
                    && login.getString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发出令牌
     *
     * @param client 令牌所属的客户（应用编号、接入账号）
     */
    public synchronized String issueToken(String client) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, client);
        return token;
    }

    /**
     * @return 令牌所属的客户，令牌不是本服务器发出的时为 null
     */
    public synchronized String tokenClient(String token) {
        return token == null ? null : tokens.get(token);
    }

    /**
     * 登记企业：已登记时返回原编号
     *
     * @param channel 渠道
     * @return 服务商一侧的企业编号
     */
    public synchronized String register(String channel, String nsrsbh) {
        String registered = registered(channel, nsrsbh);
        if (registered != null) {
            return registered;
        }
        String id = channel.toUpperCase() + nextId();
        companies.put(id, channel + ":" + nsrsbh);
        return id;
    }

    /**
     * @return 企业编号对应的纳税人识别号，不是本渠道登记的编号时为 null
     */
    public synchronized String company(String channel, String companyId) {
        String value = companyId == null ? null : companies.get(companyId);
        return value != null && value.startsWith(channel + ":") ? value.substring(channel.length() + 1) : null;
    }

    /**
     * 记录一笔申报：同一纳税人、税种、所属期已有未作废的申报时更正为新的金额
     *
     * @param taxType 申报类型（如 zzsybnsr）
     * @param begin   所属期起 yyyy-MM-dd
     * @param end     所属期止 yyyy-MM-dd
     * @param amount  应补（退）税额
     * @param data    申报的数据
     * @return 申报记录：id、pzxh（凭证序号）、declareDate、paid、voided ...
     */
    public synchronized JSONObject declare(String nsrsbh, String taxType, String begin, String end, BigDecimal amount,
                                           Object data) {
        JSONObject declaration = findDeclaration(nsrsbh, taxType, begin, end);
        if (declaration == null || declaration.getBooleanValue("paid")) {
            declaration = new JSONObject(new LinkedHashMap<>());
            declaration.put("id", nextId());
            declarations.add(declaration);
        }
        declaration.put("nsrsbh", nsrsbh);
        declaration.put("taxType", taxType);
        declaration.put("begin", begin);
        declaration.put("end", end);
        declaration.put("amount", amount);
        declaration.put("pzxh", "1" + nsrsbh.substring(Math.max(0, nsrsbh.length() - 6)) + declaration.getString("id"));
        declaration.put("declareDate", today());
        declaration.put("paid", false);
        declaration.put("data", data);
        return declaration;
    }

    /**
     * @return 编号对应的申报，没有时为 null
     */
    public synchronized JSONObject declaration(String id) {
        for (JSONObject declaration : declarations) {
            if (declaration.getString("id").equals(id)) {
                return declaration;
            }
        }
        return null;
    }

    /**
     * @return 纳税人某税种某所属期有效的申报（最近一笔未作废的），没有时为 null
     */
    public synchronized JSONObject findDeclaration(String nsrsbh, String taxType, String begin, String end) {
        JSONObject found = null;
        for (JSONObject declaration : declarations(nsrsbh, begin, end)) {
            if (taxType.equals(declaration.getString("taxType")) && begin.equals(declaration.getString("begin"))
                    && end.equals(declaration.getString("end"))) {
                found = declaration;
            }
        }
        return found;
    }

    /**
     * @param begin 所属期起不早于此日（yyyy-MM-dd），空时不限
     * @param end   所属期止不晚于此日，空时不限
     * @return 纳税人未作废的申报（数据文件中的以往申报与运行中收到的申报）
     */
    public synchronized List<JSONObject> declarations(String nsrsbh, String begin, String end) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject declaration : declarations) {
            if (declaration.getString("nsrsbh").equals(nsrsbh) && !declaration.getBooleanValue("voided")
                    && (begin == null || declaration.getString("begin").compareTo(begin) >= 0)
                    && (end == null || declaration.getString("end").compareTo(end) <= 0)) {
                found.add(declaration);
            }
        }
        return found;
    }

    /**
     * 缴款：记在申报上（paid、payAmount、payDate、dzsphm 电子税票号）
     *
     * @return 缴款后的申报
     */
    public synchronized JSONObject pay(JSONObject declaration, BigDecimal amount) {
        declaration.put("paid", true);
        declaration.put("payAmount", amount);
        declaration.put("payDate", today());
        declaration.put("dzsphm", "3" + declaration.getString("pzxh"));
        return declaration;
    }

    /**
     * 作废未缴款的申报
     *
     * @return 已缴款不能作废时为 false
     */
    public synchronized boolean voidDeclaration(JSONObject declaration) {
        if (declaration.getBooleanValue("paid")) {
            return false;
        }
        declaration.put("voided", true);
        return true;
    }

    /**
     * 记下一个任务
     *
     * @param task 任务内容（类型、纳税人、结果 ...）
     * @return 任务编号
     */
    public synchronized String addTask(JSONObject task) {
        String id = nextId();
        task.put("taskId", id);
        tasks.put(id, task);
        return id;
    }

    /**
     * @return 编号对应的任务，没有时为 null
     */
    public synchronized JSONObject task(String id) {
        return id == null ? null : tasks.get(id);
    }

    /**
     * 存下一个文件，由服务器在 /files/ 下提供
     *
     * @return 服务器上的路径，如 /files/1001/wspz.pdf
     */
    public synchronized String putFile(String name, byte[] content) {
        String key = nextId() + "/" + name;
        files.put(key, content);
        return "/files/" + key;
    }

    synchronized byte[] file(String key) {
        return files.get(key);
    }

    /**
     * @return 今天 yyyy-MM-dd
     */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * 生成一页的 PDF（文字只用 ASCII，每项一行）
     */
    public static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 780 Td 14 TL");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * 把若干文件打成 zip
     */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * @return 渠道认得的接入客户（bureau.json 的 clients，如 CMS 的应用编号、用户名、密码），没有时为 null
     */
    public synchronized JSONObject client(String channel) {
        return document.getJSONObject("clients").getJSONObject(channel);
    }

    /**
     * @param key 税局记录的一项，如 exports
     * @return 各纳税人这一项的全部条目，每条记有 nsrsbh
     */
    public synchronized List<JSONObject> records(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (String nsrsbh : taxpayers.keySet()) {
            JSONArray items = taxpayer(nsrsbh).getJSONArray(key);
            for (int i = 0; items != null && i < items.size(); i++) {
                found.add(items.getJSONObject(i).fluentPut("nsrsbh", nsrsbh));
            }
        }
        return found;
    }

    /**
     * @return 渠道为纳税人登记的企业编号，未登记时为 null
     */
    public synchronized String registered(String channel, String nsrsbh) {
        for (Map.Entry<String, String> company : companies.entrySet()) {
            if (company.getValue().equals(channel + ":" + nsrsbh)) {
                return company.getKey();
            }
        }
        return null;
    }

    /**
     * @param field 任务内容的一项，如 nsrsbh、channel
     * @return 这一项为 value 的任务，按记下的先后
     */
    public synchronized List<JSONObject> tasks(String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject task : tasks.values()) {
            if (value.equals(task.getString(field))) {
                found.add(task);
            }
        }
        return found;
    }

    /**
     * 服务商登记的接入客户（bureau.json 的 clients：渠道 -> 客户编号 -> 客户信息，如所属集团）
     *
     * @return 客户信息，不认识的客户为 null
     */
    public synchronized JSONObject client(String channel, String id) {
        JSONObject ofChannel = client(channel);
        return ofChannel == null || id == null ? null : ofChannel.getJSONObject(id);
    }

    /**
     * 数据文件中服务商已登记的企业（taxpayer.companies：渠道 -> 服务商一侧的企业编号）
     */
    private void loadCompanies() {
        for (String nsrsbh : taxpayers.keySet()) {
            JSONObject known = taxpayer(nsrsbh).getJSONObject("companies");
            for (String channel : known == null ? new ArrayList<String>() : known.keySet()) {
                companies.put(known.getString(channel), channel + ":" + nsrsbh);
            }
        }
    }
}
