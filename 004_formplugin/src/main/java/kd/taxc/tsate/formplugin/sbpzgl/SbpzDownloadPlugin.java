/*
 * A list plugin for the tsate_sbpz_admin list that limits organisation choices to taxpayer
 * organisations, rewrites skssqq period filters and handles the toolbar operations. The
 * organisation default in filterContainerInit and the organisation F7 choices both start from the
 * user's permitted organisations, or from all organisations when permission is unrestricted. Both
 * then narrow to taxpayer organisations through excludeByTaxPayer and filterByIsTaxpayer. In
 * beforeDoOperation, xzpz downloads attachments of the selected rows, zlxz and scpz open modal
 * forms whose close callbacks show a notice or refresh the list, and refresh dispatches a task for
 * each executing declare record. After the clear operation, the selected rows are deleted and the
 * list is refreshed.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

public class SbpzDownloadPlugin extends AbstractListPlugin {

    public static final String TOOLBARID = "toolbarap";
    /**
     * Key of the list control whose selected rows feed both the xzpz attachment download and the
     * clear deletion.
     */
    public static final String BILLLISTID = "billlistap";
    /**
     * Entity id reused for the permission lookups, the attachment lookup, the delete operation and
     * the bill opened by scpz.
     */
    public static final String TSATE_SBPZ_ADMIN = "tsate_sbpz_admin";
    /**
     * Channel codes that a declare record must match for the refresh operation to resend it.
     */
    public static final List<String> SBPZ_REFRESH_CHANNEL_CODES = Arrays.asList(SupplierEnum.ZWY.getCode(), SupplierEnum.QXY.getCode());

    @Override
    public void registerListener(EventObject e) {
        // 在工具栏增加监听类型
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //处理税款所属期间的查询逻辑
        List<QFilter> qFilters = e.getQFilters().stream().filter(item -> "skssqq".equals(item.getProperty())).collect(Collectors.toList());
        qFilters.forEach(item -> {
            // A top-level "<" on skssqq is the upper bound of the period range, so it is moved to
            // skssqz. A range from A to B becomes skssqq >= A and skssqz < B, which compares the
            // period end with the end date.
            if ("<".equals(item.getCP())) {
                item.__setProperty("skssqz");
            } else {
                // When the bound sits inside nested conditions, only the nested "<" conditions on
                // skssqq are renamed. The filters are changed in place before super.setFilter
                // applies them.
                List<QFilter.QFilterNest> nests = item.getNests(true);
                nests.forEach(nest -> {
                    if ("<".equals(nest.getFilter().getCP()) && "skssqq".equals(nest.getFilter().getProperty())) {
                        nest.getFilter().__setProperty("skssqz");
                    }
                });
            }
        });
        super.setFilter(e);
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The current organisation is preferred as the default when it survives the checks below.
        long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate",TSATE_SBPZ_ADMIN,"47150e89000000ac",RequestContext.get().getCurrUserId());
        List<Long> orgList = new ArrayList<>();
        // With partial permission, the permitted organisations are used. With no result, or with
        // all-organisation permission, every organisation from OrgServiceHelper is used instead.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()){
            orgList =hasPermOrgResult.getHasPermOrgs();
        }else {
            //若管理后台没有配置属地数据，则取组织列表
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if(!CollectionUtils.isEmpty(objs)){
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        if (!CollectionUtils.isEmpty(orgList)) {
            // Drops ids that are not taxpayer organisations; excludeByTaxPayer removes them from
            // orgList in place.
            orgList = excludeByTaxPayer(orgList,true);
        }
        // When no organisation remains, no default is set. Otherwise the current organisation wins
        // if present, else the first remaining id. For example, current organisation 10 with
        // remaining ids [5, 7] gives the default "5".
        if(!CollectionUtils.isEmpty(orgList)){
            if(orgList.contains(orgId)){
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(orgId));
            }else{
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(orgList.get(0)));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // xzpz: collects the primary keys of the selected rows and sends their attachment paths to
        // the client for download.
        if (args.getSource() instanceof Donothing && "xzpz".equals(((Donothing) args.getSource()).getOperateKey())) {
            BillList billlist = (BillList) this.getControl(BILLLISTID);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Ends with a tip when nothing is selected.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "SbpzDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            List<Object> pkIds = new ArrayList<>(list.size());
            for (ListSelectedRow row : list) {
                Object pkId = row.getPrimaryKeyValue();
                pkIds.add(pkId);
            }
            // Reads the paths of files held in the "attachmentpanelap" panel of the selected
            // records; an empty result stops the download with a tip.
            List<String> urls = FileUploadUtils.getFilePaths(TSATE_SBPZ_ADMIN, pkIds,"attachmentpanelap",false);//获取附件地址
            if (CollectionUtils.isEmpty(urls)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前申报没有附件，请重新选择", "SbpzDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // 获取前端视图代理
            ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The "download" action hands the whole list of paths to the client in one call.
            client.addAction("download", urls);
            this.getView().showSuccessNotification(ResManager.loadKDString("下载附件成功", "SbpzDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        } else if (args.getSource() instanceof Donothing && "zlxz".equals(((Donothing) args.getSource()).getOperateKey())) {
            //直连下载
            FormShowParameter formshowParameter = new FormShowParameter();
            // Opens the zlxz form modally; its close callback is tagged "zlxz" so closedCallBack
            // can report a submitted task.
            formshowParameter.setFormId("tsate_sbpz_zlxz");
            formshowParameter.setCaption(ResManager.loadKDString("直连下载", "SbpzDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "zlxz"));

            this.getView().showForm(formshowParameter);
        } else if (args.getSource() instanceof Donothing && "scpz".equals(((Donothing) args.getSource()).getOperateKey())) {
            //上传凭证
            BillShowParameter formshowParameter = new BillShowParameter();
            // Opens a new tsate_sbpz_admin bill modally; closing it uses the "close" tag, which
            // refreshes the list.
            formshowParameter.setFormId("tsate_sbpz_admin");
            formshowParameter.setCaption(ResManager.loadKDString("上传凭证", "SbpzDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            this.getView().showForm(formshowParameter);
        } else if (args.getSource() instanceof Refresh && "refresh".equals(((Refresh) args.getSource()).getOperateKey())) {
            //刷新节点申报报文 申报表文件
            Map<String, String> executetypeMap = new HashMap<>();
            // Maps each task type number to its display label. The key set also limits which
            // declare records are queried below.
            executetypeMap.put("KKJT", ResManager.loadKDString("扣款记录", "SbpzDownloadPlugin_8", "taxc-tsate-formplugin", new Object[0]));
            executetypeMap.put("SBJT", ResManager.loadKDString("申报记录", "SbpzDownloadPlugin_9", "taxc-tsate-formplugin", new Object[0]));
            executetypeMap.put("SBBFILE", ResManager.loadKDString("申报表文件", "SbpzDownloadPlugin_11", "taxc-tsate-formplugin", new Object[0]));
            executetypeMap.put(ExecuteTypeEnums.WSPZ.getExecuteType(), ResManager.loadKDString("申报凭证", "SbpzDownloadPlugin_12", "taxc-tsate-formplugin", new Object[0]));
            //查询申报表记录中的内容
            DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record", "id,org,sbqj,executetype,tasktype,declarechannel,type,skssqq,skssqz,taxtype.number",
                    new QFilter[]{new QFilter("executestatus", "=", "1")
                            .and(new QFilter("declarechannel.number", "in", SBPZ_REFRESH_CHANNEL_CODES))
                            .and(new QFilter("tasktype.number", "in", new ArrayList<>(executetypeMap.keySet())))});
            if (executerecords != null && executerecords.length > 0){
                for (DynamicObject executerecord : executerecords) {
                    Map<String, Object> paramMap = new HashMap<>();
                    // Looks up the unified social credit code of the record's organisation, sent
                    // as nsrsbh.
                    DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode", new QFilter[]{new QFilter("id", "=", ((DynamicObject) executerecord.get("org")).get("id"))});
                    paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                    // sbqj is reduced to its month by formatting with formatMonth and parsing back
                    // as yyyy-MM, so any day within a month yields the same sbqj value. A record
                    // whose month string is empty sends no task.
                    String s = DateUtils.formatMonth((Date) executerecord.get("sbqj"));
                    if (s != null && !"".equals(s)) {
                        Date date = DateUtils.stringToDate(s, "yyyy-MM");
                        String format = DateUtils.format(date);
                        paramMap.put("sbqj", format);
                        paramMap.put("org", executerecord.get("org.id"));
                        paramMap.put("recordid", executerecord.get("id"));
                        paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
                        paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
                        // The task type number is lowercased and used both as the "key" value and
                        // as a parameter name holding the label. For example, tasktype SBJT sends
                        // key "sbjt" and sbjt mapped to the label for declare records.
                        String f = executerecord.getDynamicObject("tasktype").getString("number").toLowerCase();
                        paramMap.put("key", f);
                        paramMap.put("declareTypeNumber", executerecord.getString("type"));
                        //增加供应商参数
                        paramMap.put("supplier", executerecord.getDynamicObject("declarechannel").getString("number"));
                        // The voucher type depends on both the channel number and the lowercased
                        // task type.
                        paramMap.put("voucherType", VoucherTypeEnum.getVoucherType(executerecord.getDynamicObject("declarechannel").getString("number"), f));
                        paramMap.put(f, executetypeMap.get(executerecord.getDynamicObject("tasktype").getString("number")));
                        paramMap.put("taxtype", executerecord.getString("taxtype.number"));
                        paramMap.put("isQuery", Boolean.TRUE);
                        // Each matching record is dispatched as its own task.
                        sendTask(paramMap);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // clear is handled after the operation runs, using the rows selected in the list.
        if (afterDoOperationEventArgs.getSource() instanceof Donothing && "clear".equals(((Donothing) afterDoOperationEventArgs.getSource()).getOperateKey())) {
            BillList billlist = (BillList) this.getControl(BILLLISTID);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SbpzDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            //删除
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", TSATE_SBPZ_ADMIN, list.getPrimaryKeyValues());
            String message = deleteResult.getMessage();
            if (deleteResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SbpzDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]));
            } else {
                // When the result carries no message, the messages of all errors and validation
                // failures are joined, one per line.
                if (StringUtils.isBlank(message)) {
                    StringBuilder errMessage = new StringBuilder();
                    for (IOperateInfo operateInfo : deleteResult.getAllErrorOrValidateInfo()) {
                        errMessage.append(operateInfo.getMessage()).append(System.lineSeparator());
                    }
                    message = errMessage.toString();
                }
                this.getView().showErrorNotification(message);
            }
            // The list is refreshed whether or not the delete succeeded.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //页面关闭回调事件
        String actionId = closedCallBackEvent.getActionId();
        // "close" comes from the scpz form; "zlxz" comes from the zlxz form and only reports
        // success when that form returned data.
        if (StringUtils.equalsIgnoreCase("close", actionId)) {
            this.getView().invokeOperation("refresh");
        }else if(StringUtils.equalsIgnoreCase("zlxz", actionId)){
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("申报凭证下载任务提交成功。", "SbpzDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 组织字段级联
        if ("org.id".equalsIgnoreCase(fieldName) || "org.number".equalsIgnoreCase(fieldName)) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate",TSATE_SBPZ_ADMIN,"47150e89000000ac",RequestContext.get().getCurrUserId());
            List<Long> orgList = new ArrayList<>();
            QFilter qFilter = null;
            //管理后台配置申报属地
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()){
                orgList =hasPermOrgResult.getHasPermOrgs();
                //过滤非税务组织
                if (!CollectionUtils.isEmpty(orgList)){
                    orgList=excludeByTaxPayer(orgList, true);
                }
                qFilter = new QFilter("id", "in", orgList);
            }else {
                //没有配置属地，按纳税人税务组织过滤
                List<Long> ids = filterByIsTaxpayer(true);
                qFilter = new QFilter("id", "in", ids);
            }
            if (qFilter != null){
                List<QFilter> qFilters =args.getQfilters();
                qFilters.add(qFilter);
            }

        }
        // Channel lookups are asked to include disabled channels through the isshowdisabled
        // parameter.
        if ("tsate_channel".equals(args.getRefEntityId())) {
            args.addCustomParam("isshowdisabled", "true");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The skssqq column shows the whole period as "start-end", both ends in
        // DateUtils.YYYYMMDD_CHINESE format.
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + '-' + skssqz);
        }
    }

    /**
     * 过滤组织中非税务组织
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList,boolean isincludeNoable) {
        List<Long> orgIds = filterByIsTaxpayer(isincludeNoable);
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    private static List<Long> filterByIsTaxpayer(boolean isincludeNoable) {
        // isincludeNoable true applies no status condition; false also requires status "1". Every
        // caller in this class passes true.
        QFilter qFilter = new QFilter("istaxpayer", "=", Boolean.TRUE);
        if(!isincludeNoable){
            qFilter.and(new QFilter("status", "=", "1"));
        }
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{qFilter});
        // Returns the organisation ids of matching tax organisations, or a new empty list when the
        // query finds none.
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }


    private void sendTask(Map<String, Object> params) {
        // Passes the parameter map as the single argument of doCustomService on the
        // MessageSendPlugin service of taxc/tsate.
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
    }

}
