/*
 * Handles the OK button of a selection list: it reads the selected rows and, when the list is
 * showing `bos_user`, checks every chosen user and creates one `tsate_declare_record` and one
 * `tsate_declare_dynuser` per user. It saves both batches and then hands the user ids and record
 * ids to a background job through `JobUtils.submitJob`. If anything throws, the rows created under
 * the collected ids are reloaded and set to status "3". Only on success or for other entities is
 * the `btnok` key returned to the parent view before the form closes. Validation failures go
 * through `dealMessage` instead.
 */
package kd.taxc.tsate.formplugin.synchronal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.JobUtils;

public class UserSynrtreelistf7Plugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(UserSynrtreelistf7Plugin.class);
    private static final String BTNOK = "btnok";
    private static final String BILLISTAP = "billlistap";
    private static final String USER_IDS = "user_ids";
    private static final String ID_NUMBER_NAME = "id,number,name";
    private static final String CHANNEL = "channel";
    /**
     * The same platform line separator is used to join validation lines here and to split them in
     * `dealMessage`, so the line count there matches the number of failing users.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static final String CREATOR = "creator";
    private static final String BILLNO = "billno";
    private static final String TSATE_DYN_LOG = "tsate_dyn_log";

    /**
     * Field list loaded only on the failure path, so that `executestatus` and `deallog` can be
     * rewritten on records that were already saved.
     */
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so `click` only ever receives events from this
        // control.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(BTNOK)) {
            //用户同步提交
            log.info(ResManager.loadKDString("用户同步提交","UserSynrtreelistf7Plugin_1","taxc-tsate-mservice",new Object[]{}));
            BillList billlist = (BillList) this.getControl(BILLISTAP);
            ListSelectedRowCollection rows = billlist.getSelectedRows();
            // With nothing selected, the user gets a tip and the form stays open; nothing is saved
            // or submitted.
            if (CollectionUtils.isEmpty(rows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据！", "UserSynrtreelistf7Plugin_2", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            // These primary keys are used both to load the users and, unchanged, as the `user_ids`
            // parameter of the job.
            List<Object> pks = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            IFormView formView = this.getView();
            String entityId = formView.getEntityId();
            /*存在主子页面展示*/
            if (formView instanceof ListView) {
                // For a list view the bill form id, not the list form's own entity id, is compared
                // with `bos_user` below.
                entityId = ((ListView) formView).getBillFormId();
            }
            // For any other entity no records are created, and the code falls through to returning
            // `btnok` and closing.
            if ("bos_user".equals(entityId)) {
                DynamicObject[] querys = BusinessDataServiceHelper.load("bos_user", ID_NUMBER_NAME, new QFilter[]{new QFilter("id", "in", pks)});
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dyn : querys) {
                    // Only an empty number is flagged. Every such user adds one line with its
                    // name, so all offenders are reported together before anything is written.
                    if (dyn.getString("number").equals("")) {
                        String name = dyn.getString("name");
                        sb.append(String.format(ResManager.loadKDString("工号不能为空： %s", "UserSynrtreelistf7Plugin_3", "taxc-tsate-formplugin", new Object[]{}), name)).append(SEPARATOR);
                    }
                }
                // Example: two users with empty numbers give two lines, so `dealMessage` shows a
                // modal operation result and the method returns without saving.
                if (sb.length() > 0) {
                    dealMessage(sb);
                    return;
                }
                // Generated ids are collected before saving, so the catch block can reload by
                // exactly these ids whatever step failed.
                List<Object> recodes = new ArrayList<>();
                List<Object> yhs = new ArrayList<>();
                try {
                    long currUserId = RequestContext.get().getCurrUserId();
                    List<DynamicObject> shlist = new ArrayList<>(12);
                    ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
                    // The task type and channel are looked up once for the whole batch. If either
                    // is missing, its fields are left unset on each record rather than failing.
                    DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", "TBYH")});
                    DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", "id,number", new QFilter[]{new QFilter("number", "=", SupplierEnum.SZYH.getCode())});
                    for (DynamicObject query : querys) {
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
                        // The id is assigned up front so that it can be kept in `recodes` and
                        // passed to the job after the save.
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
                        // `deallog` starts out holding the user id as text; the failure path
                        // prefixes it with a message.
                        dy.set("deallog", query.getString("id"));
                        dy.set("sbbid", query.getString("number"));
                        // The bill number comes from the `tsate_dyn_log` code rule evaluated
                        // against this object, so the fields above are set before the call.
                        String number = codeRuleService.getNumber("tsate_dyn_log", dy, null);
                        dy.set("billno", number);
                        shlist.add(dy);
                    }
                    DynamicObject[] objs = new DynamicObject[shlist.size()];
                    shlist.toArray(objs);
                    // Declare records are saved as one batch before the user rows; the list is
                    // then cleared and reused for the second batch.
                    SaveServiceHelper.save(objs);
                    shlist.clear();
                    for (DynamicObject query : querys) {
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tsate_declare_dynuser");
                        long id = DBUtils.getLongId("tsate_declare_dynuser");
                        yhs.add(id);
                        dy.set("id", id);
                        // Status "1" here and "3" in the catch block mirror `executestatus` on the
                        // declare record.
                        dy.set("status", "1");
                        dy.set("channel", "3");
                        dy.set("creator", currUserId);
                        dy.set("user", query.getLong("id"));
                        shlist.add(dy);
                    }
                    DynamicObject[] obs = new DynamicObject[shlist.size()];
                    shlist.toArray(obs);
                    SaveServiceHelper.save(obs);
                    Map<String, Object> params = new HashMap<>();
                    params.put(USER_IDS, pks);
                    params.put("flag", "syn_user_submit");
                    // The job receives the new record ids together with the user ids and the
                    // `syn_user_submit` flag.
                    params.put("records", recodes);
                    log.info(ResManager.loadKDString("用户同步submitJob提交","UserSynrtreelistf7Plugin_0","taxc-tsate-mservice",new Object[]{}));
                    JobUtils.submitJob(params);
                } catch (Exception e) {
                    log.error("UserSynrtreelistf7Plugin submit error", e);
                    DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[]{new QFilter("id", "in", recodes)});
                    Arrays.stream(load).forEach(o -> o.set("executestatus", "3"));
                    Arrays.stream(load).forEach(o -> o.set("deallog", ResManager.loadKDString("同步失败，工号：", "UserSynrtreelistf7Plugin_4", "taxc-tsate-formplugin", new Object[]{}) + o.get("deallog")));
                    SaveServiceHelper.save(load);
                    DynamicObject[] ys = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user,status,channel,createtime,creator", new QFilter[]{new QFilter("id", "in", yhs)});
                    Arrays.stream(ys).forEach(o -> o.set("status", "3"));
                    SaveServiceHelper.save(ys);
                    this.getView().showErrorNotification(ResManager.loadKDString("用户同步提交失败", "UserSynrtreelistf7Plugin_5", "taxc-tsate-formplugin", new Object[]{}));
                    return;
                }
            }
            // Reached after a successful submission or for a non-`bos_user` list; the parent
            // receives the key `btnok`.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("key", BTNOK);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    /**
     * A blank message shows nothing. A single line appears as an error notification. Several lines
     * switch the show type to modal and display the full text in a failed `OperationResult`.
     */
    private void dealMessage(StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            String[] messages = message.toString().split(System.getProperty("line.separator"));
            if (messages.length == 1) {
                this.getView().showErrorNotification(message.toString());
            } else {
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);

                final OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }
}
