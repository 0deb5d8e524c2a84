/*
 * Lets a user start a data upgrade task by typing the class path of an ITsateUpgradService
 * implementation and then look up its result. The upgrade button loads the class and shows the
 * service's own explanation in a confirm box. On confirmation, confirmCallBack loads the service
 * again, creates a random task id and runs the upgrade with it. That id is kept in the page cache
 * and in the taskid field, so the result button and later binds can reuse it.
 */
package kd.taxc.tsate.formplugin.upgrade;

import java.util.EventObject;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.upgrade.UpgradeResult;

public class TsateUpgradePlugin extends AbstractFormPlugin implements IConfirmCallBack {
	
	private Log logger = LogFactory.getLog(TsateUpgradePlugin.class);
	private static final String TXT_EXPLAIN="explain";
	private static final String TXT_CLASSPATH="path";
	private static final String TXT_ID="taskid";
	private static final String BTN_UPGRADE="upgrade";
	private static final String BTN_RESULT="result";
	/**
	 * Page-cache key that holds the last started task id so beforeBindData can put it back into
	 * the taskid field.
	 */
	private static final String CACHE_KEY_TASKID="tsate_dataupgrade_id";
	private static final String CONFIRMCALLBAK_ID="upgrade_confirm";
	
	@Override
	public void beforeBindData(EventObject e) {
		StringBuilder explain=new StringBuilder(ResManager.loadKDString("升级任务需要实现kd.taxc.tsate.common.upgrade.ITsateUpgradService", "TsateUpgradePlugin_0", "taxc-tsate-formplugin", new Object[0]));
		getModel().setValue(TXT_EXPLAIN, explain);
		// The task id is restored only if an upgrade was already started in this page.
		String taskId=(String) getPageCache().get(CACHE_KEY_TASKID);
		if(taskId!=null) {
			getModel().setValue(TXT_ID, taskId);
		}
		super.beforeBindData(e);
	}

	@Override
	public void initialize() {
		this.addClickListeners(BTN_UPGRADE,BTN_RESULT);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String btnKey=((Control) evt.getSource()).getKey();
		// Upgrading takes two steps: the service is loaded here only to show its explanation, and
		// the actual run happens in confirmCallBack after the user answers.
		if(btnKey.equals(BTN_UPGRADE)) {
			ITsateUpgradService service=checkService();
			if(service==null) {
				return;
			}
			String explin=service.getExplain();
			getView().showConfirm(explin, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRMCALLBAK_ID));
			
		}else if(btnKey.equals(BTN_RESULT)) {
			// The lookup uses whatever id is in the field now, whether cached from an upgrade or
			// entered by hand.
			String taskId=getIdFromView();
			if(StringUtils.isEmpty(taskId)) {
				getView().showTipNotification(ResManager.loadKDString("不存在升级任务，请先发起升级", "TsateUpgradePlugin_1", "taxc-tsate-formplugin", new Object[0]));
				return;
			}
			ITsateUpgradService service=checkService();
			if(service==null) {
				return;
			}
			StringBuilder sb=new StringBuilder();
			UpgradeResult result=service.getResult(taskId);
			if(result.getMsg()!=null) {
				getView().showMessage(sb.append(result.getMsg()).toString());
			}else {
				getView().showMessage(ResManager.loadKDString("未获取到结果信息", "TsateUpgradePlugin_2", "taxc-tsate-formplugin", new Object[0]));
			}
			
			
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callbackId=messageBoxClosedEvent.getCallBackId();
		String resultValue=messageBoxClosedEvent.getResultValue();
		
		// The literal is the same value as CONFIRMCALLBAK_ID; any answer other than Cancel starts
		// the upgrade.
		if("upgrade_confirm".equals(callbackId)) {
			if(!"Cancel".equals(resultValue)) {
				// The service is loaded again from the current path field; if that fails, the
				// method returns without a notice and only getService's log entry remains.
				ITsateUpgradService service=getService(getPathFromView());
				if(service==null) {
					return;
				}
				UUID id = UUID.randomUUID();
				// A random UUID with its dashes removed gives a 32-character hex task id.
				String taskId = id.toString().replace("-", "");
				try {
					service.upgrade(taskId);
				}catch(Exception e) {
					// A failing upgrade only shows a tip; the id is still cached and shown so its
					// result can be queried.
					getView().showTipNotification("update error :"+e.getMessage());
				}
				getPageCache().put(CACHE_KEY_TASKID, taskId);
				getModel().setValue(TXT_ID, taskId);
			}
		}
	}
	

	
	private String getPathFromView() {
		Object value=getModel().getValue(TXT_CLASSPATH);
		return value==null?null:value.toString();
	}
	
	private String getIdFromView() {
		Object value=getModel().getValue(TXT_ID);
		return value==null?null:value.toString();
	}

	/**
	 * Loads the named class without running its static initializers, checks that it implements
	 * ITsateUpgradService and creates it through its no-argument constructor. For a wrong type, a
	 * missing class, no access or no usable constructor, the reason is appended to the message,
	 * logged, and null is returned.
	 */
	private ITsateUpgradService getService(String path) {
		StringBuilder erro=new StringBuilder(ResManager.loadKDString("获取升级服务失败原因,类路径：", "TsateUpgradePlugin_9", "taxc-tsate-formplugin", new Object[0])).append(path).append(";");
		try {
			Class<?> clazz=Class.forName(path, false, TsateUpgradePlugin.class.getClassLoader());
			if(!ITsateUpgradService.class.isAssignableFrom(clazz)) {
				erro.append(ResManager.loadKDString("升级任务需要实现kd.taxc.tsate.common.upgrade.ITsateUpgradService", "TsateUpgradePlugin_0", "taxc-tsate-formplugin", new Object[0]));
				logger.error(erro.toString());
				return null;
			}
			ITsateUpgradService service=clazz.asSubclass(ITsateUpgradService.class).newInstance();
			return service;
		}catch(ClassNotFoundException e) {
			erro.append(ResManager.loadKDString("类不存在", "TsateUpgradePlugin_10", "taxc-tsate-formplugin", new Object[0]));
		}catch (IllegalAccessException e) {
			erro.append(ResManager.loadKDString("无权限访问该类", "TsateUpgradePlugin_11", "taxc-tsate-formplugin", new Object[0]));
		}catch (InstantiationException e) {
			erro.append(ResManager.loadKDString("无空参构造函数", "TsateUpgradePlugin_12", "taxc-tsate-formplugin", new Object[0]));
		}
		logger.error(erro.toString());
		return null;
	}
	
	/**
	 * Wraps getService with messages for the user: an empty path and a failed load each show an
	 * error notification and return null, so callers just stop.
	 */
	private ITsateUpgradService checkService() {
		String path=getPathFromView();
		if(StringUtils.isEmpty(path)) {
			getView().showErrorNotification(ResManager.loadKDString("请选择一个升级任务", "TsateUpgradePlugin_7", "taxc-tsate-formplugin", new Object[0]));
			return null;
		}
		ITsateUpgradService service=getService(path);
		if(service==null) {
			getView().showErrorNotification(ResManager.loadKDString("服务获取失败，请联系开发人员（查看后台日志信息）", "TsateUpgradePlugin_8", "taxc-tsate-formplugin", new Object[0]));
			return null;
		}
		return service;
	}
	

}
