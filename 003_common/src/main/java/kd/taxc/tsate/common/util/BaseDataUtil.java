/*
 * Takes the organization id from the current request context, not from the form view.
 */
package kd.taxc.tsate.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * 基础资料工具。
 */
public class BaseDataUtil {

    /**
     * 默认组织：当前登录组织
     */
    public static Long getDefaultOrg(IFormView view) {
        return RequestContext.get().getOrgId();
    }
}
