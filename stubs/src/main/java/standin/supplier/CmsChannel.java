package standin.supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 替身（服务商服务器）：CMS（版云）出口报关单接口，挂在 by_base_url 的 /cms 下。
 * /Authorization 按 bureau.json 的 clients.cms 核对应用编号、用户名、密码并发令牌；
 * /CommonService 凭请求头 Authorization 的令牌（未发过或已过期答 401）按 bizCode 作答：
 * GetDeclSwList 按更新时间、状态、报关单号筛出纳税人（cnsnCode）的出口报关单并分页，GetDeclSwData 给出各统一编号的报关单数据。
 */
public class CmsChannel extends Channel {

    /** 令牌有效时长（毫秒） */
    private static final long TOKEN_LIFE = 2 * 60 * 60 * 1000L;

    /** 令牌 -> 过期时刻 */
    private final Map<String, Long> expires = new HashMap<>();

    @Override
    public String prefix() {
        return "/cms";
    }

    @Override
    protected Response handle(String path, Request request) {
        JSONObject body = JSON.parseObject(request.text());
        if ("/Authorization".equals(path)) {
            JSONObject client = bureau.client("cms");
            if (client == null || !client.getString("appId").equals(body.getString("appId"))
                    || !client.getString("userName").equals(body.getString("userName"))
                    || !client.getString("passWord").equals(body.getString("passWord"))) {
                return answer(false, 403, "应用编号、用户名或密码错误", null);
            }
            String token = bureau.issueToken(body.getString("appId"));
            synchronized (expires) {
                expires.put(token, System.currentTimeMillis() + TOKEN_LIFE);
            }
            return answer(true, 0, "成功", new JSONObject().fluentPut("token", token));
        }
        if (!"/CommonService".equals(path)) {
            return null;
        }
        String token = request.header("Authorization");
        Long expire;
        synchronized (expires) {
            expire = bureau.tokenClient(token) == null ? null : expires.get(token);
        }
        if (expire == null || expire < System.currentTimeMillis()) {
            Response denied = answer(false, 401, "token无效或已过期", null);
            return new Response(401, denied.body, denied.contentType);
        }
        String bizCode = body.getString("bizCode");
        if ("GetDeclSwList".equals(bizCode)) {
            return declarations(body);
        }
        return "GetDeclSwData".equals(bizCode) ? declarationData(body.getString("decNoList")) : null;
    }

    /**
     * 出口报关单列表：纳税人的报关单按更新时间（日）、通关状态、报关单号筛选，按 pageNo/pageSize 分页
     */
    private Response declarations(JSONObject body) {
        String begin = body.getString("updateTimeBegin");
        String end = body.getString("updateTimeEnd");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject export : bureau.records("exports")) {
            String day = export.getString("UpdateTime").substring(0, 10);
            if (export.getString("nsrsbh").equals(body.getString("cnsnCode"))
                    && (StringUtils.isBlank(begin) || day.compareTo(begin) >= 0)
                    && (StringUtils.isBlank(end) || day.compareTo(end) <= 0)
                    && matches(body.getString("cusDecStatus"), export.getString("CusDecStatus"))
                    && matches(body.getString("decNo"), export.getString("EntryId"))) {
                JSONObject row = (JSONObject) export.clone();
                row.remove("DecData");
                row.remove("nsrsbh");
                found.add(row);
            }
        }
        int size = body.getIntValue("pageSize");
        int from = Math.min(found.size(), (Math.max(body.getIntValue("pageNo"), 1) - 1) * size);
        return answer(true, 0, "成功", new JSONObject().fluentPut("Total", found.size())
                .fluentPut("Rows", found.subList(from, Math.min(found.size(), from + size))));
    }

    /**
     * 报关单数据：decNoList 中每个统一编号一项 {DecNo, DecData, Message}，没有的报关单 DecData 为空
     */
    private Response declarationData(String decNoList) {
        List<JSONObject> items = new ArrayList<>();
        for (String decNo : StringUtils.split(StringUtils.defaultString(decNoList), ';')) {
            JSONObject item = new JSONObject().fluentPut("DecNo", decNo);
            for (JSONObject export : bureau.records("exports")) {
                if (decNo.equals(export.getString("CusCiqNo"))) {
                    item.put("DecData", export.get("DecData"));
                }
            }
            item.put("Message", item.containsKey("DecData") ? "成功" : "未找到报关单" + decNo);
            items.add(item);
        }
        return answer(true, 0, "成功", items);
    }

    private static boolean matches(String wanted, String value) {
        return StringUtils.isBlank(wanted) || wanted.equals(value);
    }

    /**
     * CMS 的应答：{Success, ErrorCode, Msg, Data}
     */
    private static Response answer(boolean success, int errorCode, String msg, Object data) {
        return json(new JSONObject(true).fluentPut("Success", success).fluentPut("ErrorCode", errorCode)
                .fluentPut("Msg", msg).fluentPut("Data", data));
    }
}
