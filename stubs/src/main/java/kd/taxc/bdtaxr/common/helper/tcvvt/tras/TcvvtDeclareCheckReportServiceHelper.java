package kd.taxc.bdtaxr.common.helper.tcvvt.tras;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的财务报表申报附件服务 TcvvtDeclareCheckReportServiceHelper（该应用无法获得，按调用方写出）。
 * 附件为申报表（tsate_declare_query_list，即 tcvat_nsrxx）附件面板 attachmentpanel 上传的文件。
 */
public class TcvvtDeclareCheckReportServiceHelper {

    private TcvvtDeclareCheckReportServiceHelper() {
    }

    /**
     * 取申报表的附件
     *
     * @return 文件名 -> 文件内容 byte[]
     */
    public static TaxResult<Map<String, Object>> getAttachmentsBySbbid(Long sbbId) {
        Map<String, Object> files = new LinkedHashMap<>();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("tsate_declare_query_list", sbbId, "attachmentpanel");
        for (Map<String, Object> attachment : attachments) {
            String url = String.valueOf(attachment.get("url"));
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                files.put(String.valueOf(attachment.get("name")), IOUtils.toByteArray(in));
            } catch (Exception e) {
                return TaxcStore.fail("读取附件失败：" + attachment.get("name") + "，" + e.getMessage());
            }
        }
        return TaxcStore.ok(files);
    }
}
