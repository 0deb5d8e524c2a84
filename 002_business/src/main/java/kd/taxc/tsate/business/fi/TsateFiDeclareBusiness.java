/*
 * Static helpers for the attachments of a declaration report. They fetch the attachments, keyed by
 * file name, for a report id, check the file extensions against the formats a supplier supports,
 * apply the QXY limit of at most one file, and turn the attachments into name and Base64 data
 * pairs.
 */
package kd.taxc.tsate.business.fi;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcvvt.tras.TcvvtDeclareCheckReportServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.fi.SupplierSupportFiFileFormatEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

public class TsateFiDeclareBusiness {

    /**
     * 根据申报编号获取申报报表的附件
     *
     * @param sbbId 申报编号
     * @return 附件数据map
     */
    public static Map<String, Object> getFiAttachmentsBySbbid(Long sbbId) {
        // The result is checked by checkTaxResultAndThrowEx before its data is returned.
        TaxResult<Map<String, Object>> result = TcvvtDeclareCheckReportServiceHelper.getAttachmentsBySbbid(sbbId);
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(result);
        return result.getData();
    }

    /**
     * 判断文件格式是否被当前供应商支持
     *
     * @param attachments 附件map
     * @param supplier    供应商类型
     * @return 结果
     */
    public static boolean formatIsSupport(Map<String, Object> attachments, SupplierEnum supplier) {
        // The extension is the text after the last dot. "a.tar.gz" gives "gz", and a name with no
        // dot, such as "report", gives the whole name. Because split drops trailing empty parts,
        // "a." gives "a".
        List<String> fileFormatData = attachments.keySet().stream().map(fileName -> {
            String[] nameSplits = fileName.split("\\.");
            return nameSplits[nameSplits.length - 1];
        }).collect(Collectors.toList());

        //    判断格式是否支持
        List<String> supportFormatBySupplier = SupplierSupportFiFileFormatEnum.getSupportFormatBySupplier(supplier);
        // The match is an exact, case-sensitive list lookup, so "PDF" does not match "pdf". An
        // empty map passes.
        for (String formatDatum : fileFormatData) {
            if (!supportFormatBySupplier.contains(formatDatum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检验 qxy 的文件是否被支持
     * 1、最多只支持一个文件
     * 2、文件格式需被 qxy 支持
     *
     * @param attachments 附件
     * @return 结果
     */
    public static boolean checkQxySupportAttachment(Map<String, Object> attachments) {
        // No attachments count as supported. Otherwise there must be zero or one file, and its
        // format must be in QXY's list.
        if (EmptyCheckUtils.isEmpty(attachments)) {
            return true;
        }

        // 最多只支持一个文件
        return attachments.size() < 2 && formatIsSupport(attachments, SupplierEnum.QXY);
    }

    /**
     * Builds one attachName/attachEncode map per attachment; an empty or null input gives an empty
     * list.
     */
    public static List<Map<String, String>> changeAttachmentDataAndEncrypt(Map<String, Object> attachments, String encryptType) {
        List<Map<String, String>> attachmentsData = new ArrayList<>(16);
        if (EmptyCheckUtils.isEmpty(attachments)) {
            return attachmentsData;
        }

        for (Map.Entry<String, Object> entry : attachments.entrySet()) {
            Map<String, String> attachmentData = new HashMap<>(8);
            // 附件名称
            attachmentData.put("attachName", entry.getKey());
            // 附件数据
            String attachmentEncryptData = "";
            // Only encryptType "1" fills the data, Base64-encoding the value, which must be a
            // byte[]. Any other type leaves attachEncode as an empty string.
            if ("1".equals(encryptType)) {
                attachmentEncryptData = Base64.getEncoder().encodeToString((byte[]) entry.getValue());
            }
            attachmentData.put("attachEncode", attachmentEncryptData);
            attachmentsData.add(attachmentData);
        }

        return attachmentsData;
    }
}
