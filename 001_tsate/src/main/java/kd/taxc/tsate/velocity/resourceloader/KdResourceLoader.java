/*
 * Implements a Velocity resource loader that looks for template text in the "tsate_setting_bw"
 * setting entity before reading from disk. The lookup key is the configured path, trimmed to start
 * at its "message" segment, with the template name appended. The order is: the record's
 * content_tag text, then the URL of its first attachment, then a wrapped FileResourceLoader.
 * commonInit must run first, because it sets both the path prefix and that wrapped loader.
 * Modification checks always go to the file loader.
 */
package kd.taxc.tsate.velocity.resourceloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

/**
 * velocity自定义资源加载器
 */
public class KdResourceLoader extends org.apache.velocity.runtime.resource.loader.ResourceLoader {

    Log logger = LogFactory.getLog(KdResourceLoader.class);

    /**文件路径配置key*/
    private static final String PATH = "file.resource.loader.path";

    /**
     * Marker segment that getRealPath searches for in the configured directory.
     */
    private static final String PATH_START = "message";

    /**
     * File loader used as the fallback for reading and for every modification check.
     */
    private ResourceLoader proxy;

    /**
     * Prefix prepended to template names for the database lookup; null when the configured path
     * lacks the marker.
     */
    private String path;

    /**
     * 截取模版路径，并初始化代理的文件资源加载器
     */
    @Override
    public void commonInit(RuntimeServices rs, ExtProperties configuration) {
        String filepath   = rs.getString( PATH );
        path = getRealPath(filepath);
        // The base class and the proxy are both initialised with the same runtime services and
        // configuration.
        super.commonInit(rs, configuration);
        proxy = new FileResourceLoader();
        proxy.commonInit(rs, configuration);
    }

    /**
     * Depends on commonInit having created the proxy; only the proxy receives this configuration.
     */
    public void init(ExtProperties configuration) {
        proxy.init(configuration);
    }

    @Override
    public Reader getResourceReader(String source, String encoding) throws ResourceNotFoundException {
        //优先使用数据库配置
        DynamicObject config = queryConfig(path+source);
        String content = getConfigBwContent(config);
        try {
            // Database text is always decoded as UTF-8, whatever encoding the caller passes.
            if (content!= null && content.length()>0) {
                return new InputStreamReader(
                        new BufferedInputStream(new ByteArrayInputStream(content.getBytes("UTF-8")))
                        , "UTF-8");
            }
        } catch (Exception e){
            logger.error("IO异常："+ExceptionUtil.toString(e));
            logger.error("打开字节流失败将使用默认资源加载器");
        }
        String fileUrl = getConfigBwUrl(config);
        if (StringUtils.isNotEmpty(fileUrl)) {
            try {
                URL url = new URL(fileUrl);
                return new InputStreamReader(new BufferedInputStream(url.openStream()), "UTF-8");
            } catch (IOException e){
                logger.error("IO异常："+ExceptionUtil.toString(e));
                logger.error("打开URL流失败将使用默认资源加载器");
            }
        }
        // Only this fallback uses the caller's encoding.
        return proxy.getResourceReader(source, encoding);
    }

    @Override
    public boolean isSourceModified(Resource resource) {
        return proxy.isSourceModified(resource);
    }

    public long getLastModified( Resource resource)
    {
        return proxy.getLastModified(resource);
    }

    /**
     * 查询模版配置
     * @param path
     * @return
     */
    private DynamicObject queryConfig(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        //通过查询的filed的路径来定位正确的模版
        QFilter filter = new QFilter("path", "=",path);
        Date now = new Date();
        filter.and("enddate", ">", now);
        filter.and("enable", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_setting_bw",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,name,path,enddate,enable,content,content_tag",
                new QFilter[]{filter});
        if (dyns.size() > 0) {
            return dyns.get(0);
        }
        return null;
    }

    /**
     * 获取模版配置URL
     * @param config
     * @return
     */
    private String getConfigBwUrl(DynamicObject config) {
        if (config == null) {
            return null;
        }
        Long id = config.getLong("id");
        // Reads the attachments in the "attachmentpanel" panel of the matched record; only the
        // first one's "url" is used.
        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("tsate_setting_bw", id, "attachmentpanel");
        if (list.size() > 0) {
            return (String) list.get(0).get("url");
        }
        return null;
    }

    /**
     * 获取模版配置内容字符串
     * @param config
     * @return
     */
    private String getConfigBwContent(DynamicObject config) {
        if (config == null) {
            return null;
        }
        // Returns the content_tag text, which getResourceReader uses only when it is non-empty.
        return config.getString("content_tag");
    }

    /**
     * 去掉文件路径上多余的部分
     * @param filePath
     * @return
     */
    private String getRealPath(String filePath) {
        // For "D:\app\message\tpl", the marker is found and one character before it is kept,
        // giving "\message\tpl" and then "/message/tpl/".
        int index = filePath.indexOf(PATH_START);
        if (index == -1) {
            return null;
        }
        String path = filePath.substring(index - 1);
        path = path.replaceAll("\\\\","/");
        //path终止段必须以"/"结尾
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}
