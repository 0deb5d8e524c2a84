package standin.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/**
 * 替身机制：一个界面上记下的插件动作——消息、提示、确认框、打开的界面、可见性、锁定性、
 * 返回父界面的数据、关闭等，按发生顺序保存，可打印成纯文本摘要。
 */
public class ViewState {

    /** 一条记录：种类（如 tip、error、showForm）、文字与附带对象。 */
    public static class Entry {
        private final String kind;
        private final String text;
        private final Object data;

        public Entry(String kind, String text, Object data) {
            this.kind = kind;
            this.text = text;
            this.data = data;
        }

        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        public Object getData() {
            return data;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** 一次确认框：消息、明细、回调标识、自定义值。 */
    public static class Confirm {
        private final String message;
        private final String detail;
        private final ConfirmCallBackListener listener;
        private final String customValue;

        public Confirm(String message, String detail, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.detail = detail;
            this.listener = listener;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }

        public String getCallBackId() {
            return listener == null ? null : listener.getCallBackId();
        }

        public String getCustomValue() {
            return customValue;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean returned;
    private boolean closed;

    /**
     * 取视图上的记录；不是替身视图时为 null。
     */
    public static ViewState of(IFormView view) {
        return view instanceof FormView ? ((FormView) view).getState() : null;
    }

    public void record(String kind, String text, Object data) {
        entries.add(new Entry(kind, text, data));
    }

    public void record(String kind, String text) {
        record(kind, text, null);
    }

    public void addShownForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("showForm", String.valueOf(parameter), parameter);
    }

    public void addConfirm(Confirm confirm) {
        confirms.add(confirm);
        StringBuilder text = new StringBuilder(String.valueOf(confirm.getMessage()));
        if (confirm.getDetail() != null && !confirm.getDetail().isEmpty()) {
            text.append(" | ").append(confirm.getDetail().trim());
        }
        text.append(" [callBackId=").append(confirm.getCallBackId());
        if (confirm.getCustomValue() != null) {
            text.append(", customValue=").append(confirm.getCustomValue());
        }
        record("confirm", text.append(']').toString(), confirm);
    }

    public void setVisible(String key, boolean value) {
        visible.put(key, value);
    }

    public void setEnabled(String key, boolean value) {
        enabled.put(key, value);
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
        this.returned = true;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * 某种类的记录文字，按发生顺序。
     */
    public List<String> texts(String kind) {
        List<String> texts = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.getKind().equals(kind)) {
                texts.add(entry.getText());
            }
        }
        return texts;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /**
     * 最近一次带该回调标识的确认框；没有时为 null。
     */
    public Confirm lastConfirm(String callBackId) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm confirm = confirms.get(i);
            if (callBackId == null || callBackId.equals(confirm.getCallBackId())) {
                return confirm;
            }
        }
        return null;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isReturned() {
        return returned;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * 纯文本摘要：每条记录一行，再列可见性、锁定性、返回数据与关闭状态。
     */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        for (Entry entry : entries) {
            sb.append("  ").append(entry).append('\n');
        }
        if (!visible.isEmpty()) {
            sb.append("  visible: ").append(visible).append('\n');
        }
        if (!enabled.isEmpty()) {
            sb.append("  enabled: ").append(enabled).append('\n');
        }
        if (returned) {
            sb.append("  returnData: ").append(returnData).append('\n');
        }
        if (closed) {
            sb.append("  closed\n");
        }
        return sb.toString();
    }
}
