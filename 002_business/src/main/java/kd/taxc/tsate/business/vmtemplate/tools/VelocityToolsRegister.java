/*
 * Puts the JSON, DateUtils and VmTemplateCommonUtils classes into the Velocity context under those
 * names, so templates can call their static methods through the class references.
 */
package kd.taxc.tsate.business.vmtemplate.tools;

import com.alibaba.fastjson.JSON;

import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.template.VmTemplateCommonUtils;

import org.apache.velocity.VelocityContext;

/**
 * 注入velocity工具注册器
 */
public class VelocityToolsRegister {

    public static void toolsInject(VelocityContext velocityContext, String templatePath){
        velocityContext.put("JSON", JSON.class);
        velocityContext.put("DateUtils", DateUtils.class);
        velocityContext.put("VmTemplateCommonUtils", VmTemplateCommonUtils.class);
    }
}
