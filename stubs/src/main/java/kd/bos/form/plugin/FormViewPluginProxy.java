package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 替身：苍穹平台表单插件代理：持有界面上的插件，按登记顺序把事件逐个交给它们。
 */
public class FormViewPluginProxy {

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    public void registerPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void fireInitialize() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
    }

    public void fireRegisterListener(EventObject e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
    }

    public void fireAfterCreateNewData(EventObject e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(e);
        }
    }

    public void fireBeforeBindData(EventObject e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
    }

    public void fireAfterBindData(EventObject e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    public void fireClick(EventObject e, List<? extends AbstractFormPlugin> targets) {
        for (AbstractFormPlugin plugin : targets) {
            plugin.click(e);
        }
    }

    public void fireItemClick(ItemClickEvent e, List<? extends AbstractFormPlugin> targets) {
        for (AbstractFormPlugin plugin : targets) {
            plugin.itemClick(e);
        }
    }

    /**
     * 操作前事件；有插件取消时不再往后传。
     */
    public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(e);
            if (e.isCancel()) {
                return;
            }
        }
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(e);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(e);
        }
    }

    /**
     * 确认框关闭回调：交给回调登记的插件；未登记插件时交给全部插件。
     */
    public void fireConfirmCallBack(MessageBoxClosedEvent e, Object target) {
        for (AbstractFormPlugin plugin : plugins) {
            if (target == null || target == plugin) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /**
     * 子界面关闭回调：交给关闭回调登记的插件；未登记插件时交给全部插件。
     */
    public void fireClosedCallBack(ClosedCallBackEvent e, Object target) {
        for (AbstractFormPlugin plugin : plugins) {
            if (target == null || target == plugin) {
                plugin.closedCallBack(e);
            }
        }
    }

    public void firePageRelease(EventObject e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.pageRelease(e);
        }
    }
}
