/*
 * Renders Velocity templates into text with the directives listed in USERDIRECTIVE, including
 * #query, and with the caller's map bound as $data. The path-based overload copies a classpath
 * template into the user home directory, then builds a fresh engine whose resource loader is
 * rooted at that file's directory and merges the template. The string-based overload evaluates
 * template text held in memory. getBusniessTemlatePathByTaskVo builds the classpath path that the
 * first overload expects. A missing template throws KDBizException; other failures are only
 * logged, and the output written so far is returned.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.vmtemplate.enums.TaskTypePathEnum;
import kd.taxc.tsate.business.vmtemplate.tools.VelocityToolsRegister;
import kd.taxc.tsate.common.task.TaskBaseVo;
import kd.taxc.tsate.common.util.ExceptionUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VmTemplateUtils {
    private static Log logger = LogFactory.getLog(VmTemplateUtils.class);
    /**
     * Classpath prefix for task templates.
     */
    private static String PATH_PRE = "vm/";
    /**
     * 已解压的模板列表
     */
    private final static Set<String> TEMPLATE_LIST = new HashSet<>(16);
    /**
     * Extracted templates mirror their classpath path under the user home, e.g. "vm/p/s/t.vm"
     * becomes <home>/vm/p/s/t.vm.
     */
    private static String BASE_PATH = System.getProperty("user.home") + File.separator;

    /**
     * Comma-separated directive classes registered through the "userdirective" property of every
     * engine built here.
     */
    private static String USERDIRECTIVE = "kd.taxc.tsate.business.vmtemplate.Calculate," +
            "kd.taxc.tsate.business.vmtemplate.Mapping," +
            "kd.taxc.tsate.business.vmtemplate.Query," +
            "kd.taxc.tsate.business.vmtemplate.CalculateSavaValue";

    public static String generateFromTemplate(String templatePath, Map<?, ?> contentMap) {
        StringWriter stringWriter = new StringWriter();
        try {
            logger.info("获取配置模板"+templatePath);
            File templateFile = getConfigFile(templatePath);
            // getConfigFile returns null when the classpath resource is absent; this exception is
            // rethrown by the first catch, not swallowed.
            if (templateFile == null || !templateFile.exists()) {
                logger.info(ResManager.loadKDString("消息模板[", "VmTemplateUtils_3", "taxc-tsate-business") + templatePath + ResManager.loadKDString("]不存在", "VmTemplateUtils_4", "taxc-tsate-business"));
                throw new KDBizException(ResManager.loadKDString("消息模板[", "VmTemplateUtils_3", "taxc-tsate-business") + templatePath + ResManager.loadKDString("]不存在", "VmTemplateUtils_4", "taxc-tsate-business"));
            }
            Properties properties = new Properties();
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("data", contentMap);
            // 绑定工具类
            VelocityToolsRegister.toolsInject(velocityContext, templatePath);
            // 模板文件所在的路径
            String filePath = templateFile.getParentFile().getAbsolutePath();
            logger.info("根据模板生成内容"+filePath);
            /**
             * 多个目录使用‘,'分开 如path1,path2,path3
             **/
            properties.put("file.resource.loader.class", "kd.taxc.tsate.business.vmtemplate.resourceloader.KdResourceLoader");
            properties.setProperty("file.resource.loader.path", filePath);
            properties.setProperty("UTF-8", "UTF-8");
            properties.setProperty("resource.default_encoding", "UTF-8");

            /**  自定义velocity指令 **/
            properties.setProperty("userdirective", USERDIRECTIVE);
            // A new engine is built for each call, so loader path and directives apply to this
            // call only.
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.init(properties);
            String fileName = templateFile.getName();
            Template template = velocityEngine.getTemplate(fileName);

            template.merge(velocityContext, stringWriter);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("VmTemplateUtils generateFromTemplate" + ExceptionUtil.toString(e));
        }
        return stringWriter.toString();
    }

    /**
     * 根据series指定输入模板 生成报文
     *
     * @param inputTemplate  报文内容模板
     * @param templateName   模板名称
     * @param contentMap     数据
     */
    public static StringBuilder generateFromTemplate(String inputTemplate, String templateName, Map<?, ?> contentMap) {
        StringBuilder sb = new StringBuilder();
        StringWriter writer = new StringWriter();
        try {
            logger.info("获取配置模板"+templateName);
            Properties properties = new Properties();
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("data", contentMap);
            properties.setProperty("UTF-8", "UTF-8");
            properties.setProperty("resource.default_encoding", "UTF-8");
            /**  自定义velocity指令 **/
            properties.setProperty("userdirective", USERDIRECTIVE);
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.init(properties);

            // The template name serves only as the log tag for evaluation errors; unlike the
            // path-based overload, no tools are injected.
            velocityEngine.evaluate(velocityContext, writer, templateName, inputTemplate);
            sb.append(writer);

        } catch (Exception e) {
            logger.error("VmTemplateUtils generateFromTemplate" + ExceptionUtil.toString(e));
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error(ExceptionUtil.toString(e));
                }
            }
        }
        return sb;
    }

    /**
     * 根据任务获取对应的vm模板地址
     */
    public static String getBusniessTemlatePathByTaskVo(TaskBaseVo vo) {
        // Unknown execute types have no enum entry and yield an empty path.
        TaskTypePathEnum pathEnum = TaskTypePathEnum.getByExecuteType(vo.getExecuteType());
        if (pathEnum == null) {
            return "";
        }
        StringBuilder path = new StringBuilder(PATH_PRE);
        // Example: package "p", supplier name "s" and vm name "t.vm" give "vm/p/s/t.vm".
        path.append(pathEnum.getPackageName()).append("/").append(vo.getSupplier().getName()).append("/").append(pathEnum.getVmName());
        return path.toString();
    }


    /**
     * 先将资源文件解压到指定路径下
     */
    private static File getConfigFile(String template) throws IOException {
        // getPath drops any leading prefix such as "/", so "/vm/a/t.vm" gives "vm/a/" and the name
        // "t.vm".
        String path = FilenameUtils.getPath(template);
        String templatePath = path + FilenameUtils.getName(template);
        String fileName = BASE_PATH + templatePath;

        File file = new File(FilenameUtils.normalize(fileName));
        // Parent directories are created first so FileOutputStream can create the file.
        file.getParentFile().mkdirs();
        // The copy runs the first time a path is seen in this process, or again if the file has
        // since been deleted.
        if (!TEMPLATE_LIST.contains(fileName) || !file.exists()) {
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(FilenameUtils.normalize(templatePath));
                 FileOutputStream fos = new FileOutputStream(FilenameUtils.normalize(fileName))) {
                // Copies the resource in 1 KB chunks until read returns no more bytes.
                byte[] b = new byte[1024];
                int len = 0;
                if (null != inputStream) {
                    while ((len = inputStream.read(b)) > 0) {
                        fos.write(b, 0, len);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                // A failed copy is logged only, and the file object is still returned.
                logger.error("VmTemplateUtils getConfigFile", e.getMessage());
            } finally {
                TEMPLATE_LIST.add(fileName);
            }
        }
        return file;
    }

}
