package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * 替身：苍穹平台列表过滤面板控件：登记过滤 F7 选择前监听。
 */
public class FilterContainer extends Control {

    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public FilterContainer() {
    }

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
