/*
 * Drives a dialog that starts downloads of tax type verification information for selected tax
 * organizations. The org picker and its default value are limited to orgs the user may access that
 * are taxpayers and whose tax office falls under a tax authority configured on an enabled declare
 * channel with one of the listed channel numbers. On confirm, orgs that already have a declare
 * record with execute status 1 for this task type are reported in a modal and nothing starts.
 * Otherwise each org gets a new declare record and a scheduler job carrying that record's id, then
 * the dialog closes and the parent view is notified.
 */
package kd.taxc.tsate.formplugin.verification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VerificationDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static String SEPARATOR = System.getProperty("line.separator");
    /**
     * These channel numbers are used both to find channel tax authorities in buildOrgs and to look
     * up each org's channel when submitting jobs.
     */
    private static String[] CHANNEL = {"3","5","1","8"};
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");

        // Registering this plugin on the org field makes beforeF7Select run before its picker
        // opens.
        MulBasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            List<Long> orgList = buildOrgs();
            if (EmptyCheckUtils.isNotEmpty(customParams.get("org"))) {
                Object orgId = customParams.get("org");
                // With no allowed orgs the field is left blank, even when an org was passed in.
                if (!CollectionUtils.isEmpty(orgList)) {
                    // A passed-in org is kept only if it is in the allowed list, else the first
                    // allowed org is used; e.g. allowed [101, 205] with param "205" keeps 205,
                    // with "999" falls back to 101. The param must be a numeric String or the cast
                    // or parse fails.
                    if (!orgList.contains(Long.valueOf((String) orgId))) {
                        orgId = orgList.get(0);
                    }
                    this.getModel().setValue("org", new Object[]{orgId});
                }
            }else {
                if (!CollectionUtils.isEmpty(orgList)) {
                    this.getModel().setValue("org", new Object[]{orgList.get(0)});
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if(StringUtils.equals(fieldKey,"org")){
            List<Long> orgList = buildOrgs();
            // Limits the picker to the same org ids used for the default value, and only to
            // enabled records.
            QFilter idsFilter = new QFilter("id", "in",orgList);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
            formShowParameter.setCustomParam("orgViewSchemeNumber","40");
            formShowParameter.getCustomParams().put("orgFuncId","40");
            formShowParameter.setCaption(ResManager.loadKDString("税务组织", "VerificationDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        }
    }



    /**
     * Starts from the permitted orgs, or from all orgs when the user has permission on all orgs or
     * the permission result is empty, keeps only taxpayers, then keeps only orgs whose tax main
     * record's office lies under a channel tax authority or one of its descendants. An empty
     * result at any stage ends with an empty list.
     */
    private List<Long> buildOrgs() {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate","tsate_taxtype_verify","2VX/+C7KENM+");
        List<Long> orgList = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        }else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if(!CollectionUtils.isEmpty(objs)){
                orgList =  objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        //只保留是纳税人的组织
        if(!CollectionUtils.isEmpty(orgList)){
            orgList = excludeByTaxPayer(orgList);
        }
        // getTaxorganIds returns null when no channel matches, which isNotEmpty treats the same as
        // an empty list.
        List<Long> channelTaxorganIds = getTaxorganIds(Arrays.asList(CHANNEL));
        if(CollectionUtils.isNotEmpty(channelTaxorganIds)){
            List<Long> taxorganIds = new ArrayList<>();
            //获取下级税务机关
            List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds(taxorganIds,channelTaxorganIds);
            if(CollectionUtils.isEmpty(childTaxauthorityByIds)){
                return new ArrayList<>();
            }else{
                DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxoffice,orgid", new QFilter[]{new QFilter("taxoffice.id","in",childTaxauthorityByIds)});
                if(taxMains!=null&&taxMains.length>0){
                    // Tax main records without an org are skipped; retainAll then drops every
                    // candidate org not tied to one of the collected offices.
                    List<Long> orgIds = Arrays.stream(taxMains).filter(o -> o.getDynamicObject("orgid")!=null).map(o -> o.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
                    orgList.retainAll(orgIds);
                    return orgList;
                }else{
                    return new ArrayList<>();
                }
            }
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        if ("btnok".equals(itemKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
            // With no org selected the click does nothing.
            if (!CollectionUtils.isEmpty(orgs)) {
                List<String> messageList = new ArrayList<>();
                StringBuilder detailMsg = new StringBuilder();
                // Existing records are looked up once for all selected orgs; the loop then matches
                // each org by its id as a string, the key type buildRecordMap produces.
                List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                Map<String, String> recordMap = buildRecordMap(orgIds);
                for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                    DynamicObject org = (DynamicObject) iterator.next();
                    long orgId = org.getDynamicObject("fbasedataid").getLong("id");
                    if (recordMap.containsKey(String.valueOf(orgId))) {
                        messageList.add(String.format(ResManager.loadKDString("%s", "VerificationDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]), org.getDynamicObject("fbasedataid").getString("name")));
                    }
                }
                // If any org is listed, only the modal report is shown and no download starts for
                // any selected org.
                if (!CollectionUtils.isEmpty(messageList)) {
                    dealMessage(messageList);
                } else {
                    if (StringUtils.isBlank(detailMsg)) {
                        doDownloadVerification();
                    } else {
                        // The callback id passed here is the one confirmCallBack checks before
                        // starting the download on a Yes answer.
                        verificationDownloadConfirmTips("sfzhdxxdownload", detailMsg.toString());
                    }
                }
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        String callBackId = event.getCallBackId();
        // Any other answer or callback id does nothing.
        if (event.getResult() == MessageBoxResult.Yes) {
            if ("sfzhdxxdownload".equals(callBackId)) {
                doDownloadVerification();
            }
        }
    }

    private void doDownloadVerification(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
        if (!CollectionUtils.isEmpty(orgs)) {
            List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // Both lookups run once for all orgs; an org with no tax org record gets a null nsrsbh
            // in its job map.
            Map<Long, DynamicObject> channelMap = TsateChannelBusiness.getChannel(orgIds,Arrays.asList(CHANNEL));
            Map<Long, String> orgMap = buildTaxorgMap(orgIds);
            // The SFZHDXX task type is loaded once; if it is absent, records are created without
            // task type or execute type.
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"),
                    new QFilter[]{new QFilter("number", "=", "SFZHDXX")});
            for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                DynamicObject org = (DynamicObject) iterator.next();
                long orgId = org.getDynamicObject("fbasedataid").getLong("id");
                //添加提交job
                Map<String, Object> paramMap = new HashMap<>(12);
                paramMap.put("nsrsbh", orgMap.get(orgId));
                paramMap.put("org", org.getDynamicObject("fbasedataid").getLong("id"));
                // The declare record is saved before the job is submitted so the job can carry its
                // id; when the task type exists, this record is what buildRecordMap finds on a
                // later click, since it is saved with execute status 1.
                DynamicObject[] dynamicObjects = assembleDeclareRecord(orgId, taskObj, channelMap.get(orgId));
                paramMap.put("recordid", dynamicObjects[0].getLong("id"));
                paramMap.put("key", "sfzhdxx");
                paramMap.put("supplier", channelMap.get(orgId).getString("declarechannel.number"));
                JobUtils.submitJob(paramMap);
            }
            // The notification and form action target the parent view because this dialog is
            // closed first.
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("税费种核定信息下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度", "VerificationDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Maps each org id to its unified social credit code. Collectors.toMap has no merge function
     * here, so two tax org records for one org throw IllegalStateException, and a null code throws
     * NullPointerException.
     */
    private Map<Long, String> buildTaxorgMap(List<Long> orgIds) {
        DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg","unifiedsocialcode,org",new QFilter[]{
                new QFilter("org", "in", orgIds)
        });
        Map<Long, String> taxOrgMap = new HashMap<>();
        if (taxorgs != null && taxorgs.length > 0) {
            Map<Long, String> map = Arrays.stream(taxorgs).collect(Collectors
                    .toMap(o -> o.getDynamicObject("org").getLong("id"), o -> o.getString("unifiedsocialcode")));
            taxOrgMap.putAll(map);
        }
        return taxOrgMap;

    }

    /**
     * 获取存在核定档案下载的记录
     */
    private Map<String, String> buildRecordMap(List<Long> orgIds) {
        // Matches records for the selected orgs with execute status 1 and task type SFZHDXX, the
        // values assembleDeclareRecord writes when the task type exists.
        QFilter qFilter = new QFilter("org", "in", orgIds).and(new QFilter("executestatus", "=", "1")).and(new QFilter("tasktype.number", "=", "SFZHDXX"));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{qFilter});
        Map<String, String> recordMap = new HashMap<>();
        if (records != null && records.length > 0) {
            // When an org has several matching records the merge keeps the later one in load
            // order; click only uses the keys.
            Map<String, String> map = Arrays.stream(records).collect(Collectors.toMap(o -> o.getDynamicObject("org").getString("id"), o -> o.getString("id"), (key1, key2) -> {
                return key2;
            }));
            recordMap.putAll(map);
        }

        return recordMap;
    }

    /**
     * 已存在直连下载的记录，确认是否要重新下载？
     */
    private void verificationDownloadConfirmTips(String key, String details) {
        // The key becomes the callback id that confirmCallBack compares against.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "VerificationDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "VerificationDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        // The OKCancel box is relabeled through btnNameMaps, so the Yes and Cancel results show
        // the loaded confirm and cancel texts.
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("已存在直连下载的记录，确认是否要重新下载？", "VerificationDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]);
        this.getView().showConfirm(msg, details, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 弹窗列出正在下载中的税务组织
     */
    private void dealMessage(List<String> messages) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        parameters.setCustomParam("operateName", "");
        // The title carries the count of listed orgs, e.g. two names give a title with 2, while
        // the names themselves go in as the error message list.
        String title = String.format(ResManager.loadKDString("您已选中%s个税务组织的税种核定信息正在下载中，请勿重复操作", "VerificationDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]),messages.size());
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", messages);
        this.getView().showForm(parameters);

    }

    /**
     * 判断是否为纳税人
     */
    private static  List<Long> filterByIsTaxpayer() {
        // Returns ids of orgs whose tax org record is a taxpayer with status 1; an empty query
        // result yields an empty list.
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{
                new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1"))
        });
        return kd.bos.orm.util.CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Removes in place every org not in the taxpayer list and returns that same list, so the
     * caller's list is changed too.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        List<Long> orgIds = filterByIsTaxpayer();
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    /**
     * 组装申报记录
     * @param orgId
     * @param taskObj
     * @param channelObj
     * @return
     */
    private static DynamicObject[] assembleDeclareRecord( Long orgId, DynamicObject taskObj, DynamicObject channelObj) {
        // The record is saved once to obtain the stored object, then given a bill number from the
        // code rule service and saved again; callers read the id from element 0 of the second
        // save's result.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", orgId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("billstatus", "C");
        if (channelObj != null) {
            dynamicObject.set("channel", channelObj.getString("declarechannel.number"));
            dynamicObject.set("declarechannel", channelObj.getLong("declarechannel.id"));
        }

        if (taskObj != null) {
            dynamicObject.set("executetype", "SFZHDXX");
            dynamicObject.set("tasktype", taskObj.getLong("id"));
        }

        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        //生成编码
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number1 = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", number1);
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 获取指定申报渠道配置的税务机关
     * @return list
     */
    private static List<Long> getTaxorganIds(List<String> channels) {
        // Collects distinct tax authorities from the taxorgancopy entries of every enabled channel
        // whose number is in the given list; it returns null, not an empty list, when no channel
        // matches, but an empty list when channels match without any entries.
        QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("declarechannel.number", "in", channels));
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel,taxorgancopy", new QFilter[]{qFilter});
        Set<Long> taxorganIds = new HashSet<>();
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                obj.getDynamicObjectCollection("taxorgancopy").stream()
                        .forEach(o -> taxorganIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            }
            return new ArrayList<>(taxorganIds);
        }
        return null;
    }
    /**
     * 获取下级税务机关
     * @param ids
     * @param taxauthorityIds
     * @return
     */
    private List<Long> getChildTaxauthorityByIds(List<Long> ids, List<Long> taxauthorityIds) {
        // Adds the given level to ids, loads authorities whose parent is in that level, and
        // recurses on them until a level has no children; ids is both accumulator and result, e.g.
        // start [10] with children [11, 12] and grandchild 13 under 11 returns [10, 11, 12, 13].
        ids.addAll(taxauthorityIds);
        QFilter qFilter = new QFilter("parent", "in", taxauthorityIds);
        List<Long> tempIds = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for(DynamicObject obj : objs) {
                tempIds.add(obj.getLong("id"));
            }
            this.getChildTaxauthorityByIds(ids, tempIds);
        }
        return ids;
    }

}
