/*
 * Drives a list page of user synchronisation entries (tsate_declare_dynuser). It opens a picker of
 * enabled users not yet listed, and it retries the selected entries by marking them in progress,
 * writing one execution record per entry and submitting a background job. It also opens the
 * execution log list and blocks editing of entries whose status is not "3". beforeDoOperation
 * dispatches on the operation key, the picker's close triggers a list refresh in closedCallBack,
 * and dealMessage reports entries skipped because they are already running. Status "1" marks an
 * entry in progress and "3" marks a failed one.
 */
package kd.taxc.tsate.formplugin.synchronal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.PageShowCommon;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * Holds no state between calls apart from the static logger; all behaviour hangs off the two
 * overridden form events.
 */
public class UserSynchronalPlugin extends AbstractBillPlugIn {

    private static Log log = LogFactory.getLog(UserSynchronalPlugin.class);
    private static final String SYNBAR = "synbar";
    private static final String BOS_USER = "bos_user";
    private static final String LOG = "log";
    private static final String DYN_RETRY = "dynretry";
    private static final String CHANNEL = "channel";
    /**
     * Joins the per-user messages in the retry path; dealMessage splits on the same system
     * property, so each skipped user becomes one line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static final String BILLNO = "billno";

    /**
     * Parameter key under which the retry job receives the list of bos_user ids.
     */
    private static final String USER_IDS = "user_ids";
    private static final String TSATE_DYN_LOG = "tsate_dyn_log";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    private static final String DECLARE_DYNYH = "id,user,status,channel";
    /**
     * Field list read back when a retry fails, so the records' executestatus and deallog can be
     * rewritten and saved.
     */
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Every operation source is cast to AbstractOperate before the type checks below, so a
        // source of any other type throws here.
        String operateKey = ((AbstractOperate) source).getOperateKey();
        if (source instanceof Donothing && SYNBAR.equals(operateKey)) {
            // Starts from every enabled user; users already present in the synchronisation table
            // are subtracted below so the picker only offers new ones.
            DynamicObject[] load = BusinessDataServiceHelper.load(BOS_USER, "id", new QFilter[]{new QFilter("enable", "=", "1")});
            List<Object> ids = Arrays.stream(load).map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] record = BusinessDataServiceHelper.load("tsate_declare_dynuser",  "user", null);
            // Index 1 reads the second loaded property of each row, which the null removal and
            // cast below treat as the user reference; rows without a user yield null.
            List<Object> users = Arrays.stream(record).map(e -> e.get(1)).collect(Collectors.toList());
            //去null
            users.removeAll(Collections.singleton(null));
            List<Object> numbers = users.stream().map(e -> ((DynamicObject) e).getLong("id")).collect(Collectors.toList());
            // Re-reading bos_user keeps only referenced ids that still exist, so enabled {1,2,3}
            // minus listed {2} leaves {1,3} in the picker filter.
            DynamicObject[] dys = BusinessDataServiceHelper.load(BOS_USER, "id", new QFilter[]{new QFilter("id", "in", numbers)});
            List<Object> dids = Arrays.stream(dys).map(e -> e.get("id")).collect(Collectors.toList());
            ids.removeAll(dids);
            // Multi-select list of bos_user, shown through a custom list form id and scoped to the
            // tsate app.
            ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 1);
            parameter.setCaption(ResManager.loadKDString("请选择用户", "UserSynchronalPlugin_3", "taxc-tsate-formplugin", new Object[]{}));
            parameter.setFormId("bos_usesynrtreelistf7");
            parameter.setCustomParam("ServiceAppId", "tsate");
            parameter.getShowParameter().getCustomParams();
            parameter.getFilterSchemeId();
            QFilter qFilter = new QFilter("id", "in", ids);
            parameter.getListFilterParameter().setFilter(qFilter);
            // The "close" action id is what closedCallBack matches in order to refresh this list
            // once the picker closes.
            parameter.setCloseCallBack(new CloseCallBack(this, "close"));
            this.getView().showForm(parameter);
        } else if (source instanceof Donothing && DYN_RETRY.equals(operateKey)) {
            //用户同步重试
            log.info(ResManager.loadKDString("用户同步重试","UserSynchronalPlugin_1","taxc-tsate-mservice",new Object[]{}));
            BillList billlist = (BillList) this.getControl("billlistap");
            //获取选中单据id
            ListSelectedRowCollection list = billlist.getSelectedRows();
            List<Object> sids = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Selected entries already at status "1" are still running; they are reported and
            // excluded rather than resubmitted.
            DynamicObject[] loads = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user", new QFilter[]{new QFilter("id", "in", sids).and("status", "=", "1")});
            List<Long> uids = new ArrayList<>();
            if (loads != null && loads.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject load : loads) {
                    String user = load.getDynamicObject("user").getString("name");
                    uids.add(load.getLong("id"));   //同步中id
                    sb.append(String.format(ResManager.loadKDString("数据同步中，请勿重复提交： %s", "UserSynchronalPlugin_4", "taxc-tsate-formplugin", new Object[]{}), user)).append(SEPARATOR);
                }
                // With one such entry the text has one line and shows as a notification; with
                // several it becomes an operation result.
                dealMessage(sb);
            }
            //移除选择的同步中id
            sids.removeAll(uids);
            // Ids of the execution records created below; the job receives them, and the failure
            // handler uses them to find the records to mark failed.
            ArrayList<Object> recodes = new ArrayList<>();
            //过滤
            DynamicObject[] querys = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user,status,channel,createtime,creator", new QFilter[]{new QFilter("id", "in", sids).and("status", "!=", "1")});
            try {
                //更新状态为同步中
                Arrays.stream(querys).forEach(e -> e.set("status", "1"));
                Date date = new Date();
                Arrays.stream(querys).forEach(e -> e.set("createtime", date));
                long currUserId = RequestContext.get().getCurrUserId();
                Arrays.stream(querys).forEach(e -> e.set("creator", currUserId));
                SaveServiceHelper.save(querys);
                List<DynamicObject> shlist = new ArrayList<>(12);
                ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
                // Task type TBYH and the channel numbered with SZYH's code are looked up once;
                // when either is missing, its fields are left unset on every record.
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", "TBYH")});
                DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", "id,number", new QFilter[]{new QFilter("number", "=", SupplierEnum.SZYH.getCode())});
                for (DynamicObject query : querys) {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
                    // The id is allocated before saving so it can go into recodes, which both the
                    // job parameters and the catch block rely on.
                    long id = DBUtils.getLongId("tsate_declare_record");
                    recodes.add(id);
                    dy.set("id", id);
                    dy.set("executestatus", "1");
                    if (taskObj != null) {
                        dy.set("tasktype", taskObj.getLong("id"));
                        dy.set("executetype", "TBYH");
                    }
                    if (channelObj != null) {
                        dy.set("channel", "3");
                        dy.set("declarechannel", channelObj.getLong("id"));
                    }
                    dy.set("creator", currUserId);
                    // deallog and sbbid both hold the user's number; on failure deallog gets a
                    // failure prefix, so it then reads as the failed user's number.
                    dy.set("deallog", query.getDynamicObject("user").getString("number"));
                    dy.set("sbbid", query.getDynamicObject("user").getString("number"));
                    // The bill number comes from the code rule of tsate_dyn_log, the list the log
                    // operation opens, with the filled record as input.
                    String number = codeRuleService.getNumber("tsate_dyn_log", dy, null);
                    dy.set("billno", number);
                    shlist.add(dy);
                }
                DynamicObject[] objs = new DynamicObject[shlist.size()];
                shlist.toArray(objs);
                SaveServiceHelper.save(objs);
                // User ids for the job come from the remaining selected entries, the ones just set
                // to status "1".
                DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_dynuser", "user", new QFilter[]{new QFilter("id", "in", sids)});
                List<Long> collect = Arrays.stream(load).map(e -> e.getDynamicObject("user").getLong("id")).collect(Collectors.toList());

                // The job receives the user ids, the retry flag and the ids of the records created
                // here.
                Map<String, Object> params = new HashMap<>();
                params.put(USER_IDS, collect);
                params.put("flag", "syn_user_retry");
                params.put("records", recodes);
                log.info(ResManager.loadKDString("用户同步submitJob提交","UserSynchronalPlugin_2","taxc-tsate-mservice",new Object[]{}));
                JobUtils.submitJob(params);
                // Refresh makes the new status "1" visible in the list.
                billlist.refresh();
            } catch (Exception e) {
                DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[]{new QFilter("id", "in", recodes)});
                Arrays.stream(load).forEach(o -> o.set("executestatus", "3"));
                Arrays.stream(load).forEach(o -> o.set("deallog", ResManager.loadKDString("同步失败，工号：", "UserSynchronalPlugin_5", "taxc-tsate-formplugin", new Object[]{}) + o.get("deallog")));
                SaveServiceHelper.save(load);
                Arrays.stream(querys).forEach(o -> o.set("status", "3"));
                SaveServiceHelper.save(querys);
            }
        } else if (source instanceof Donothing && LOG.equals(operateKey)) {
            Map<String, Object> customParams = new HashMap<>();
            // Opens the execution log list in a new main tab, passing TBYH and its task type id as
            // custom parameters.
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", "TBYH")});
            customParams.put("executetype", "TBYH");
            customParams.put("tasktype", taskObj.getLong("id"));
            PageShowCommon.showBillList(ShowType.MainNewTabPage, TSATE_DYN_LOG, getView(),customParams);
        } else if ("modify".equals(operateKey)) {
            BillList billlist = (BillList) this.getControl("billlistap");
            ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
            String pkId = row.getPrimaryKeyValue().toString();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tsate_declare_dynuser", "status", new QFilter[]{new QFilter("id", "=", Long.valueOf(pkId))});
            if (dynamicObject != null && !"3".equals(dynamicObject.getString("status"))) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Reacts only to the picker opened by synbar, refreshing the list so newly added users
        // appear.
        if (StringUtils.equalsIgnoreCase("close", actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Picks the display by line count; split drops trailing empty strings, so one entry "…: A"
     * plus separator gives one element and a notification, while two entries give two elements and
     * an operation result listing both.
     */
    private void dealMessage(StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            String[] messages = message.toString().split(System.getProperty("line.separator"));
            if (messages.length == 1) {
                this.getView().showErrorNotification(message.toString());
            } else {
                // Sets this form's open style to Modal before the failed operation result carrying
                // the whole message is shown.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);

                final OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }

}
