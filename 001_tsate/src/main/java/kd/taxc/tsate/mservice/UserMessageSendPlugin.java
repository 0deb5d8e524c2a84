/*
 * Handles a web API call that registers each requested user with the configured user-init
 * endpoint, one at a time, and writes each outcome back. Record ids from the request are indexed
 * by their sbbid, so a user's task record is found by the user's number. For each user, the
 * dynuser rows still at status 1 are set to 2 or 3 and saved, and the matching record, if any,
 * gets the same status with a log line. initUser builds a signed URL from the common config, posts
 * the user number and name, and treats a response Code of 200 as success. toLongs also parses id
 * lists for ShMessageSendPlugin.
 */
package kd.taxc.tsate.mservice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 神州云合用户同步（flag 为 syn_user_*）：按选择的用户逐个调用云合用户初始化接口，
 * 回写用户同步状态（tsate_declare_dynuser）与同步任务记录（工号对应的 TBYH 记录）：2 成功，3 失败
 */
public class UserMessageSendPlugin implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(UserMessageSendPlugin.class);

    /**
     * Sent as the version URL parameter and included in the signed parameters.
     */
    private static final String VERSION = "1.0";

    /**
     * The quoted T and Z are literal characters; the time is rendered in the zone that initUser
     * passes.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        logger.info("用户同步请求参数：" + params);
        List<Long> userIds = toLongs(params.get("user_ids"));
        List<Long> recordIds = toLongs(params.get("records"));
        // Keys are sbbid values. If two loaded records share an sbbid, the one loaded later wins.
        Map<String, Long> recordByNumber = new HashMap<>(16);
        // Skips the query when the request has no record ids.
        if (!recordIds.isEmpty()) {
            for (DynamicObject record : BusinessDataServiceHelper.load("tsate_declare_record", "id,sbbid",
                    new QFilter[]{new QFilter("id", "in", recordIds)})) {
                recordByNumber.put(record.getString("sbbid"), record.getLong("id"));
            }
        }
        // The config is read once and reused for every user in this call.
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        int failed = 0;
        // Requested ids with no bos_user row are skipped and are not counted in the total.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "in", userIds)});
        // Users are handled one after another. Because initUser catches its own exceptions, one
        // failing user does not stop the rest.
        for (DynamicObject user : users) {
            ApiResult result = initUser(user, configMap);
            String status = result.getSuccess() ? "2" : "3";
            if (!result.getSuccess()) {
                failed++;
            }
            // Only rows still at status 1 are updated, so rows already marked 2 or 3 keep their
            // value. An empty result just saves an empty array.
            DynamicObject[] dynUsers = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user,status",
                    new QFilter[]{new QFilter("user", "=", user.getLong("id")).and(new QFilter("status", "=", "1"))});
            for (DynamicObject dynUser : dynUsers) {
                dynUser.set("status", status);
            }
            SaveServiceHelper.save(dynUsers);
            // The user number is matched against the sbbid of the loaded records.
            Long recordId = recordByNumber.get(user.getString("number"));
            if (recordId != null) {
                // The log is the localized label, the user number, a space, then the result
                // message, or nothing when that message is blank.
                StringBuilder log = new StringBuilder(ResManager.loadKDString("工号：", "UserMessageSendPlugin_0",
                        "taxc-tsate-mservice", new Object[0])).append(user.getString("number")).append(' ')
                        .append(StringUtils.isBlank(result.getMessage()) ? "" : result.getMessage());
                DirectDeclareLogUtils.updateStatus(recordId, status, log);
            }
        }
        String message = String.format(ResManager.loadKDString("用户同步完成：共 %s 个，失败 %s 个", "UserMessageSendPlugin_1",
                "taxc-tsate-mservice", new Object[0]), users.length, failed);
        // The total is users.length, i.e. loaded users, and the codes mirror ShMessageSendPlugin:
        // 4 when none failed, 3 otherwise.
        return CustomApiResult.dealResponse(null, message, failed == 0 ? "4" : "3", failed == 0);
    }

    /**
     * 调用云合用户初始化接口
     */
    @SuppressWarnings("unchecked")
    private static ApiResult initUser(DynamicObject user, Map<String, String> configMap) {
        // Any exception, such as a missing base URL making the StringBuilder constructor throw,
        // becomes a failure result with code 3.
        try {
            StringBuilder reqUrl = new StringBuilder(configMap.get("cloudcc_base_url")).append("/servyou/userService/userInit");
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            // A fresh random nonce is used on every request.
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            urlParams.setAccessKeyID(configMap.get("cloudcc_access_id"));
            // Must run before the request is sent: it appends the signed query string to reqUrl.
            buildSignature(urlParams, configMap.get("cloudcc_access_password"), reqUrl);
            Map<String, Object> body = new HashMap<>(8);
            body.put("GroupId", configMap.get("cloudcc_access_group_id"));
            body.put("UserId", user.getString("number"));
            body.put("UserName", user.getString("name"));
            String response = SzyhRequest.doPost(reqUrl.toString(), null, body);
            logger.info(String.format("cloudcc userInit response: %s 工号 %s", response, user.getString("number")));
            if (StringUtils.isBlank(response)) {
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("同步用户返回为空", "UserMessageSendPlugin_2",
                        "taxc-tsate-mservice", new Object[0]), "3", false);
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            // Code goes through String.valueOf, so a missing Code becomes "null" and counts as
            // failure.
            boolean success = "200".equals(String.valueOf(responseMap.get("Code")));
            // The reply's Message becomes the result message; a missing Message gives the text
            // "null".
            return CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), success ? "4" : "3", success);
        } catch (Exception e) {
            logger.error("同步用户异常：" + ExceptionUtil.toString(e));
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("同步用户异常：", "UserMessageSendPlugin_3",
                    "taxc-tsate-mservice", new Object[0]) + e.getMessage(), "3", false);
        }
    }

    private static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url)
            throws UnsupportedEncodingException {
        // The query string is built twice: first without a signature, to be signed, then again
        // after the signature is set, for the URL.
        String urlParam = HttpUtils.buildUrlParams(urlParams);
        // The password is encoded with Md5Utils.getEncode, and that result, not the raw password,
        // is the key for getSignature.
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
        String signature = Md5Utils.getSignature(urlParam.getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
        urlParams.setSignature(signature);
        // setSignature must come before this second build, or the URL would carry no signature.
        url.append("?").append(HttpUtils.buildUrlParams(urlParams));
    }

    /**
     * 参数中的主键列表（数值或数字文本）
     */
    static List<Long> toLongs(Object value) {
        // Null or any non-collection value gives an empty immutable list; callers only read it.
        if (!(value instanceof Collection)) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : (Collection<?>) value) {
            if (id != null) {
                // Nulls are skipped. Numbers are truncated by longValue, so 12.7 becomes 12. Text
                // is parsed with Long.valueOf, so "42" becomes 42, and non-numeric text throws
                // NumberFormatException to the caller.
                ids.add(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }
}
