/*
 * Stores a stream in the platform's attachment file service, optionally links the stored file to a
 * bill's attachment panel, reads attachment URLs back per bill, and rewrites a channel file URL
 * onto a configured gateway. uploadAttachment builds a store path, hands the bytes to upload, then
 * registers a one-item attachment record under ATTACHMENT_PANEL. getFilePaths reads the url values
 * of such records. dealWithGatewayUrl reads its gateway from the shared parameter configuration
 * through CommonInfoUtil.
 */
package kd.taxc.tsate.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 文件服务与附件工具。
 */
public class FileUploadUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);

    /** 单据附件面板 */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /**
     * 上传文件到文件服务
     *
     * @param storePath 存放路径
     * @param fileName  文件名
     * @param in        文件内容
     * @return 文件服务中的路径（可用于读取文件）
     */
    public static String upload(String storePath, String fileName, InputStream in) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The returned value is whatever path the file service reports, and it becomes the
        // attachment's url in uploadAttachment.
        return fileService.upload(new FileItem(fileName, storePath, in));
    }

    /**
     * 上传文件并挂到单据的附件面板
     *
     * @param fileName 文件名
     * @param in       文件内容
     * @param formId   单据标识
     * @param pkId     单据主键
     * @param appId    应用编码
     * @return 是否成功
     */
    public static boolean uploadAttachment(String fileName, InputStream in, String formId, Object pkId, String appId) {
        // A null stream or key returns false before the try, so the finally block never closes a
        // null stream.
        if (in == null || pkId == null) {
            return false;
        }
        try {
            // For example appId "tsate", formId "bill", pkId 100 and fileName "a.pdf" give
            // "/tsate/bill/100/a.pdf".
            String storePath = "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
            String url = upload(storePath, fileName, in);
            Map<String, Object> attachment = new HashMap<>(8);
            // The uid is a random UUID with its hyphens removed, leaving 32 hex characters.
            attachment.put("uid", UUID.randomUUID().toString().replace("-", ""));
            attachment.put("name", fileName);
            attachment.put("url", url);
            // The type is the extension without its dot: "a.pdf" gives "pdf", and a name with no
            // dot gives an empty type.
            attachment.put("type", FilenameUtils.getExtension(fileName));
            attachment.put("lastModified", System.currentTimeMillis());
            attachment.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>(1);
            attachments.add(attachment);
            // This runs after the file service upload, so if it throws, the file is already stored
            // while the method returns false.
            AttachmentServiceHelper.upload(formId, pkId, ATTACHMENT_PANEL, attachments);
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("上传附件失败：" + formId + " " + pkId + " " + fileName + " " + ExceptionUtil.toString(e));
            return false;
        } finally {
            try {
                // The stream is closed on every path after the null check, including success, so
                // callers must not reuse it.
                in.close();
            } catch (IOException e) {
                LOGGER.error("关闭文件流失败：" + e.getMessage());
            }
        }
    }

    /**
     * 取单据附件面板中附件的地址
     *
     * @param formId         单据标识
     * @param pkIds          单据主键
     * @param attachPanelKey 附件面板标识
     * @param onlyFirst      是否每张单据只取第一个附件
     */
    public static List<String> getFilePaths(String formId, List<Object> pkIds, String attachPanelKey, boolean onlyFirst) {
        List<String> urls = new ArrayList<>(8);
        // pkIds must not be null; each key is queried on its own and URLs are appended in key
        // order.
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, pkId, attachPanelKey);
            for (Map<String, Object> attachment : attachments) {
                Object url = attachment.get("url");
                if (url != null) {
                    urls.add(url.toString());
                    // onlyFirst stops after the first attachment whose url is non-null, so entries
                    // without a url are skipped rather than ending the scan: urls null, "u2", "u3"
                    // yield only "u2".
                    if (onlyFirst) {
                        break;
                    }
                }
            }
        }
        return urls;
    }

    /**
     * 把渠道返回的文件地址换成参数配置中渠道网关（&lt;渠道名&gt;_gateway_url）的地址，未配置网关时原样返回
     */
    public static String dealWithGatewayUrl(String url, SupplierEnum supplier) {
        // A blank url or a null supplier returns the url unchanged without reading the
        // configuration.
        if (StringUtils.isBlank(url) || supplier == null) {
            return url;
        }
        String gatewayUrl = CommonInfoUtil.getCommonConfigInfo().get(supplier.getName() + "_gateway_url");
        if (StringUtils.isBlank(gatewayUrl)) {
            return url;
        }
        try {
            URL originUrl = new URL(url);
            // A trailing slash is trimmed so that joining it with the URL path, which starts with
            // "/", does not double the slash.
            String gateway = gatewayUrl.endsWith("/") ? gatewayUrl.substring(0, gatewayUrl.length() - 1) : gatewayUrl;
            String target = gateway + url.substring(url.indexOf(originUrl.getPath()));
            LOGGER.info("已变更为网关URL" + target);
            return target;
        } catch (MalformedURLException e) {
            LOGGER.error(url + " 转换url异常");
            return url;
        }
    }
}
