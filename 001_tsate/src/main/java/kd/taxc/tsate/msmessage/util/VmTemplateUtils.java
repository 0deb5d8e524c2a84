package kd.taxc.tsate.msmessage.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.vmtemplate.tools.VelocityToolsRegister;
import kd.taxc.tsate.msmessage.exception.MessageException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * 渠道报文模板生成：模板为类路径下 message/&lt;渠道&gt;/... 的 velocity 模板，
 * 由 kd.taxc.tsate.velocity 的资源加载器读取（tsate_setting_bw 中按路径配置的报文优先）并使用其自定义指令。
 */
public class VmTemplateUtils {

    private static Log logger = LogFactory.getLog(VmTemplateUtils.class);

    /** 模板解压目录 */
    private static final String BASE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "tsate" + File.separator;

    private static final String RESOURCE_LOADER = "kd.taxc.tsate.velocity.resourceloader.KdResourceLoader";

    private static final String USERDIRECTIVE = "kd.taxc.tsate.velocity.Calculate," +
            "kd.taxc.tsate.velocity.Mapping," +
            "kd.taxc.tsate.velocity.Query," +
            "kd.taxc.tsate.velocity.CalculateSavaValue";

    /** 模板中引用的同渠道模板：#parse("相对 message/渠道/ 的路径") */
    private static final Pattern PARSE = Pattern.compile("#parse\\(\"([^\"]+)\"\\)");

    private VmTemplateUtils() {
    }

    /**
     * 按模板生成报文
     *
     * @param templatePath 模板路径（类路径）
     * @param contentMap   模板数据，模板中以 $data 引用
     * @return 报文内容
     * @throws MessageException 模板不存在或生成失败
     */
    public static String generateFromTemplate(String templatePath, Map<?, ?> contentMap) throws MessageException {
        if (templatePath == null || templatePath.trim().isEmpty()) {
            throw new MessageException(ResManager.loadKDString("消息模板路径为空", "VmTemplateUtils_0", "taxc-tsate-mservice", new Object[0]));
        }
        File templateFile = extractTemplate(templatePath);
        if (templateFile == null) {
            throw new MessageException(ResManager.loadKDString("消息模板[", "VmTemplateUtils_1", "taxc-tsate-mservice", new Object[0])
                    + templatePath + ResManager.loadKDString("]不存在", "VmTemplateUtils_2", "taxc-tsate-mservice", new Object[0]));
        }
        try {
            Properties properties = new Properties();
            properties.setProperty("resource.loaders", "file");
            properties.setProperty("resource.loader.file.class", RESOURCE_LOADER);
            // 资源路径为渠道目录 message/渠道/，模板之间以相对该目录的路径 #parse
            String root = supplierRoot(FilenameUtils.normalize(templatePath, true));
            properties.setProperty("resource.loader.file.path", BASE_PATH + root);
            properties.setProperty("file.resource.loader.path", BASE_PATH + root);
            properties.setProperty("resource.default_encoding", "UTF-8");
            properties.setProperty("runtime.custom_directives", USERDIRECTIVE);
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.init(properties);
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("data", contentMap);
            VelocityToolsRegister.toolsInject(velocityContext, templatePath);
            Template template = velocityEngine.getTemplate(FilenameUtils.normalize(templatePath, true).substring(root.length()), "UTF-8");
            StringWriter writer = new StringWriter();
            template.merge(velocityContext, writer);
            return writer.toString();
        } catch (RuntimeException e) {
            logger.error("VmTemplateUtils generateFromTemplate " + templatePath, e);
            throw new MessageException(ResManager.loadKDString("消息模板[", "VmTemplateUtils_1", "taxc-tsate-mservice", new Object[0])
                    + templatePath + ResManager.loadKDString("]生成报文失败：", "VmTemplateUtils_3", "taxc-tsate-mservice", new Object[0])
                    + e.getMessage(), e);
        }
    }

    /**
     * 把类路径下的模板复制到解压目录，模板不存在时返回 null
     */
    private static File extractTemplate(String templatePath) throws MessageException {
        String resource = FilenameUtils.normalize(templatePath, true);
        if (resource == null) {
            return null;
        }
        File file = new File(BASE_PATH + resource);
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            FileUtils.copyInputStreamToFile(in, file);
            Matcher parse = PARSE.matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            while (parse.find()) {
                extractTemplate(supplierRoot(resource) + parse.group(1));
            }
        } catch (IOException e) {
            throw new MessageException(ResManager.loadKDString("消息模板[", "VmTemplateUtils_1", "taxc-tsate-mservice", new Object[0])
                    + templatePath + ResManager.loadKDString("]读取失败：", "VmTemplateUtils_4", "taxc-tsate-mservice", new Object[0])
                    + e.getMessage(), e);
        }
        return file;
    }

    /**
     * @return 模板所在渠道目录，如 message/zwy/
     */
    private static String supplierRoot(String resource) {
        return resource.substring(0, resource.indexOf('/', resource.indexOf('/') + 1) + 1);
    }
}
