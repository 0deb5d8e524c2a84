package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 替身：苍穹平台附件服务 kd.bos.servicehelper.AttachmentServiceHelper。
 * 附件是库里 bos_attachment 的行：fbilltype 表单标识、finterid 单据主键（文本）、fattachmentpanel 附件面板、
 * fattachmentname 文件名、ffileid 文件服务路径、fattachmentsize 大小。文件内容在附件文件服务
 * （{@link FileServiceFactory#getAttachmentFileService()}）里。
 */
public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";
    private static final String FIELDS = "id,fbilltype,finterid,fattachmentpanel,fattachmentname,ffileid,fextname,fattachmentsize,fcreatetime";

    /**
     * 取单据某附件面板上的附件，按上传顺序。每项的键：id、name、path（文件服务路径）、
     * url（可用 java.net.URL 打开的地址）、size、type（扩展名）、createdate。
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("fbilltype", "=", formId);
        filter.and(new QFilter("finterid", "=", String.valueOf(pkId)));
        filter.and(new QFilter("fattachmentpanel", "=", attachKey));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter});
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingLong(r -> r.getLong("id")));
        FileService fs = FileServiceFactory.getAttachmentFileService();
        List<Map<String, Object>> list = new ArrayList<>(sorted.size());
        for (DynamicObject row : sorted) {
            String path = row.getString("ffileid");
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", row.get("id"));
            map.put("name", row.getString("fattachmentname"));
            map.put("path", path);
            map.put("url", path != null && fs.exists(path) ? fs.getFileUrl(path) : path);
            map.put("size", row.getLong("fattachmentsize"));
            map.put("type", row.getString("fextname"));
            map.put("createdate", row.getDate("fcreatetime"));
            list.add(map);
        }
        return list;
    }

    /**
     * 把已存入附件文件服务的文件挂到单据的附件面板上（每个文件存一行 bos_attachment）。
     * attachments 每项的键：name 文件名、url 文件服务路径（upload 的返回值）、size 大小（可缺）。
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        Date now = new Date();
        for (Map<String, Object> att : attachments) {
            String name = String.valueOf(att.get("name"));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", attachKey);
            row.set("fattachmentname", name);
            row.set("ffileid", att.get("url"));
            row.set("fextname", name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
            Object size = att.get("size");
            row.set("fattachmentsize", size instanceof Number ? ((Number) size).longValue() : 0L);
            row.set("fcreatemen", RequestContext.get().getCurrUserId());
            row.set("fcreatetime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
