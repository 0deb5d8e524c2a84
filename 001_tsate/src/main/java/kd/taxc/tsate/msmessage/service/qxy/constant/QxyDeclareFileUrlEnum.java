/*
 * Maps each attachment task type to the response field holding that attachment's URL. Two task
 * types are covered, the payment certificate and the return PDF.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 申报任务返回附件Url名称
 *
 */
public enum QxyDeclareFileUrlEnum {


    WSPZ(ExecuteTypeEnums.WSPZ.getKey(), "wszmOssUrl"),
    SBBPDF(ExecuteTypeEnums.SBBFILE.getKey(), "screenshot");


    QxyDeclareFileUrlEnum(String fileType, String urlApiKey) {
        this.fileType = fileType;
        this.urlApiKey = urlApiKey;
    }

    private String fileType;

    private String urlApiKey;

    public String getFileType() {
        return fileType;
    }

    public String getUrlApiKey() {
        return urlApiKey;
    }

    /**
     * Returns the URL field name for a task type key, or an empty string when the key is unknown
     * or null, so callers get no null back.
     */
    public static String getFileUrlKeyByTaskKey(String taskKey) {
        for (QxyDeclareFileUrlEnum fileKeyEnum : QxyDeclareFileUrlEnum.values()) {
            if (fileKeyEnum.getFileType().equals(taskKey))
                return fileKeyEnum.getUrlApiKey();
        }
        return "";
    }
}
