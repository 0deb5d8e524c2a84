package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

/**
 * 替身：苍穹平台表单打开参数：表单标识、标题、状态、自定义参数、关闭回调、打开方式、父页面。
 */
public class FormShowParameter {

    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    private String formId;
    private String caption;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String pageId;
    private String parentPageId;
    private String appId;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final Map<String, Object> clientParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * 页面标识；未指定时首次取用时生成。
     */
    public String getPageId() {
        if (pageId == null) {
            pageId = "page" + PAGE_SEQ.incrementAndGet();
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("formId=").append(formId);
        if (caption != null) {
            sb.append(", caption=").append(caption);
        }
        sb.append(", showType=").append(openStyle.getShowType()).append(", status=").append(status);
        if (!customParams.isEmpty()) {
            sb.append(", customParams=").append(customParams);
        }
        if (!clientParams.isEmpty()) {
            sb.append(", clientParams=").append(clientParams);
        }
        if (closeCallBack != null) {
            sb.append(", closeCallBack=").append(closeCallBack.getActionId());
        }
        return sb.toString();
    }
}
