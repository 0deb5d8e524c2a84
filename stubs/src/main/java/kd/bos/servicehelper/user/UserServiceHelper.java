package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身：苍穹平台用户服务 kd.bos.servicehelper.user.UserServiceHelper：当前用户取自请求上下文，用户信息读库里的 bos_user。
 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** 用户信息：id、number、name；库里没有该用户时为空 Map */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>(4);
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null) {
            info.put("id", user.getLong("id"));
            info.put("number", user.getString("number"));
            info.put("name", user.getString("name"));
        }
        return info;
    }
}
