/*
 * Velocity resource loader that looks for a template in three places in turn: the content stored
 * on an active tsate_setting_bw record, then that record's first attachment URL, then the file
 * system through a wrapped FileResourceLoader. commonInit must run before init and
 * getResourceReader, because it creates the proxy and computes the path prefix. Modification
 * checks and timestamps come only from the proxy, so they describe the file-system copy.
 */
package kd.taxc.tsate.business.vmtemplate.resourceloader;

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

public class KdResourceLoader extends ResourceLoader {

    Log logger = LogFactory.getLog(KdResourceLoader.class);
    /**
     * 启动参数：文件目录
     */
    private static final String PATH = "file.resource.loader.path";

    /**
     * 模板目录标识
     */
    private static final String PATH_START = "vm";

    /**
     * Created in commonInit; init and every later call go through it.
     */
    private ResourceLoader proxy;

    /**
     * Configured loader path cut back to start just before "vm", with forward slashes and a
     * trailing slash; null when the path has no "vm".
     */
    private String path;

    @Override
    public void commonInit(RuntimeServices rs, ExtProperties configuration) {
        String filepath = rs.getString(PATH);
        path = getRealPath(filepath);
        super.commonInit(rs, configuration);
        proxy = new FileResourceLoader();
        proxy.commonInit(rs, configuration);
    }

    @Override
    public void init(ExtProperties extProperties) {
        proxy.init(extProperties);
    }

    /**
     * 1，从业务文件表查询，如果存在，使用内容作为模板内容
     * 2，然后查询附件BW附件，如果存在，尝试访问这个文件获取模板（访问失败的还走默认的）
     * 3，否则默认使用vm目录下的模板
     * @param name template path
     * @param encoding Character encoding to use
     */
    @Override
    public Reader getResourceReader(String name, String encoding) throws ResourceNotFoundException {
        // Lookup key is prefix plus template name, e.g. "/vm/" +
        // "exportdeclaration/exportdeclaration.vm".
        DynamicObject config = queryConfig(path + name);
        String content = getConfigBwContent(config);
        try{
            // Stored text wins over the attachment and is always encoded as UTF-8, whatever
            // encoding was requested; an empty string falls through to the next source.
            if (content != null && content.length() > 0){
                return new InputStreamReader(new BufferedInputStream(new ByteArrayInputStream(content.getBytes("UTF-8"))),"UTF-8");
            }
        } catch (Exception e){
            logger.error("IO异常：" + ExceptionUtil.toString(e));
            logger.error("打开字节流失败将使用默认资源加载器");
        }
        // A null config gives a null URL, so this branch is skipped.
        String fileUrl = getConfigBwUrl(config);
        if (StringUtils.isNotEmpty(fileUrl)){
            try{
                URL url = new URL(fileUrl);
                return new InputStreamReader(new BufferedInputStream(url.openStream()),"UTF-8");
            } catch (IOException e){
                logger.error("IO异常：" + ExceptionUtil.toString(e));
                logger.error("打开URL流失败将使用默认资源加载器");
            }
        }
        // Passes the bare name, not the prefixed key, so FileResourceLoader resolves it against
        // its own configured path.
        return proxy.getResourceReader(name, encoding);
    }

    @Override
    public boolean isSourceModified(Resource resource) {
        return proxy.isSourceModified(resource);
    }

    @Override
    public long getLastModified(Resource resource) {
        return proxy.getLastModified(resource);
    }


    /**
     * Returns the first row whose path matches exactly and which is still active, or null when the
     * path is empty or nothing matches; the query sets no order among several matches.
     */
    private DynamicObject queryConfig(String path) {
        if (StringUtils.isEmpty(path)){
            return null;
        }
        // 查询条件：路径匹配、未过期、已启用
        QFilter filter = new QFilter("path", "=", path);
        Date now = new Date();
        // The end date must be strictly later than now, so a record expires at its end instant.
        filter.and("enddate", ">", now);
        filter.and("enable", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_setting_bw",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,name,path,enddate,enable,content,content_tag",
                new QFilter[]{filter});
        if (dyns.size() > 0){
            return (DynamicObject) dyns.get(0);
        }
        return null;
    }

    private String getConfigBwUrl(DynamicObject config) {
        if (config == null){
            return null;
        }
        Long id = config.getLong("id");
        // Only the first attachment's URL is used; any others are ignored.
        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("tsate_setting_bw", id, "attachmentpanel");
        if (list.size() > 0){
            return (String) list.get(0).get("url");
        }
        return null;
    }

    private String getConfigBwContent(DynamicObject config) {
        if (config == null){
            return null;
        }
        return config.getString("content_tag");
    }

    /**
     * Example: "D:\\app\\vm" finds "vm" at index 7, so substring(6) gives "\\vm", which becomes
     * "/vm/".
     */
    private String getRealPath(String filePath) {
        int index = filePath.indexOf(PATH_START);
        if (index == -1) {
            return null;
        }
        String path = filePath.substring(index - 1);
        path = path.replaceAll("\\\\", "/");
        // The trailing slash lets the template name be appended directly in getResourceReader.
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}
