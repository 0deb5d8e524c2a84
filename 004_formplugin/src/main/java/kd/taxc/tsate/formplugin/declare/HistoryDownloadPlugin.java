/*
 * Lets a user pick tax organizations, a declaration type, a payment period, a data type and a date
 * range, then queues one direct-connection download job per organization and period. Form events
 * keep the choices consistent: the declaration type decides the payment-period options, the
 * organizations and type decide which data types are offered, and the data type decides the
 * default dates and whether the tax period can be edited. The organization picker and the default
 * organization both come from buildOrgs. On submit, click checks the range, blocks months with a
 * running task and asks before re-downloading months that already have history. Only then does
 * doDownloadHistory save a declare record and submit a job for each organization and period.
 */
package kd.taxc.tsate.formplugin.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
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
import kd.taxc.tsate.business.TsateDeclareHistoryBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.HistoryDownloadPeriodType;
import kd.taxc.tsate.formplugin.utils.ComboEditUtils;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves as both the form plugin and the F7 listener for the org field; it holds no instance state
 * and reads every value from the model when an event fires.
 */
public class HistoryDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
     /**
      * Platform line separator used to put one entry per line in the confirm detail text and in
      * the failure detail.
      */
     private static final String SEPARATOR = System.getProperty ( "line.separator" );
     /**
      * Declaration types a channel must list before its tax authorities count in buildOrgs; a
      * channel with none of these types adds no organizations.
      */
     private static final String[] SUPPORT_NSRTYPES = new String[]{"zzsybnsr", "zdsybs_yd", "qysdsjb",DeclareTypeEnum.FR0002.getCode(),DeclareTypeEnum.FR0003.getCode()};
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners ( "submit");
        MulBasedataEdit orgEdit = this.getControl( "org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults below are applied only when the caller passed custom params; the combo and
        // period refreshes at the end run either way.
        Map<String, Object> customParams = this.getView ().getFormShowParameter ().getCustomParams ();
        if(customParams != null){
            // An org id passed by the caller arrives as a String and is kept only if buildOrgs
            // allows it, otherwise the first allowed org replaces it; when no org is allowed the
            // field stays empty even if one was passed.
            List<Long> orgList = buildOrgs ();
            if ( EmptyCheckUtils.isNotEmpty(customParams.get ( "org" ))){
                Object orgId = customParams.get ( "org" );
                if(!CollectionUtils.isEmpty ( orgList )){
                    if (!orgList.contains ( Long.valueOf((String)orgId) )){
                        orgId = orgList.get(0);
                    }
                    this.getModel ().setValue ( "org",new Object[]{orgId} );
                }
            }else if(!CollectionUtils.isEmpty ( orgList )){
                this.getModel ().setValue ( "org",new Object[]{orgList.get(0)} );
            }
            // Starts on type "zzsybnsr" with the previous calendar month as the range, so the
            // first-day and last-day check in click already passes.
            this.getModel ().setValue ( "taxtype","zzsybnsr" );
            this.getModel ().setValue ( "startdate" ,DateUtils.getFirstDateOfMonth(DateUtils.addMonth ( new Date(), -1) ));
            this.getModel ().setValue ( "enddate" ,DateUtils.getLastDateOfMonth(DateUtils.addMonth ( new Date(), -1) ));
        }
        // Order matters: the payment-period options and the data type must be in place before
        // taxperiodSetting reads declaredatatype and taxlimit.
        this.taxLimitSetting ();
        this.setDeclareDataTypeItems ();
        taxperiodSetting();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A type change refreshes the data types, the payment-period options and the default
        // period, because each depends on the declaration type.
        String name = e.getProperty ().getName ();
        if("taxtype".equals (name)){
            this.setDeclareDataTypeItems ();
            this.taxLimitSetting ();
            taxperiodSetting();
        } else if("taxlimit".equals ( name )){
            taxperiodSetting();
        } else if("org".equals ( name ) || "taxtype".equals ( name )){
            this.setDeclareDataTypeItems ();
            taxperiodSetting();
        } else if("declaredatatype".equals ( name )){
            taxperiodSetting();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For the org field the list is limited to buildOrgs ids that are enabled, so the picker
        // offers the same set used for the default org.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter ();
        if(StringUtils.equals(fieldKey,"org")){
            List<Long> orgList = buildOrgs ();
            QFilter idsFilter = new QFilter("id","in",orgList);
            QFilter statusFilter = new QFilter("enable","=","1");
            formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
            // Both custom params receive the same "40" value, as the list form expects them.
            formShowParameter.setCustomParam ( "orgViewSchemeNumber","40" );
            formShowParameter.getCustomParams().put("orgFuncId", "40");
            formShowParameter.setCaption ( ResManager.loadKDString ( "税务组织","HistoryDownloadPlugin_0",
                    "taxc-tsate-formplugin", new Object[0] ) );
        }
    }

    private List<Long> buildOrgs(){
        // A null result or all-org permission takes every org from OrgServiceHelper; otherwise
        // only the orgs the permission check returns.
        HasPermOrgResult hasPermOrgResult =  PermissionUtils.getAllPermOrgs("tsate", "tsate_declare_history", "2NV2YWY=3JS/" );
        List<Long> orgList = new ArrayList<>();
        if(!EmptyCheckUtils.isNotEmpty(hasPermOrgResult) || hasPermOrgResult.hasAllOrgPerm ()){
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists ();
            if(!CollectionUtils.isEmpty(objs)){
                orgList = objs.stream ().map (v -> v.getLong("id")).collect ( Collectors.toList());
            }
        }else {
            orgList = hasPermOrgResult.getHasPermOrgs ();
        }
        // Keeps only orgs that are enabled taxpayers; excludeByTaxPayer changes the list in place.
        if(!CollectionUtils.isEmpty(orgList)){
            orgList = excludeByTaxPayer(orgList);
        }

        // 筛选出支持获取直连数据的组织
        List<String> suppliers = new ArrayList<>();
        suppliers.add (SupplierEnum.ZWY.getCode ());
        suppliers.add (SupplierEnum.QXY.getCode ());
        // Tax authorities attached to enabled ZWY or QXY channels that support one of
        // SUPPORT_NSRTYPES; if there are none, no org can be chosen.
        List<Long> channelTaxorganIds = getTaxorganIds ( suppliers, Arrays.asList ( SUPPORT_NSRTYPES ) );
        if (CollectionUtils.isNotEmpty ( channelTaxorganIds )){
            List<Long> taxorganIds = new ArrayList<> ();
            //通过父级税务机关id获取子级税务机关id
            List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds (taxorganIds,channelTaxorganIds );
            if(CollectionUtils.isEmpty( childTaxauthorityByIds )){
                return new ArrayList<>();
            }
            // Tax main records whose tax office is in that tree link offices to orgs, and
            // retainAll keeps only those orgs. Example: permitted {1,2,3}, taxpayers {1,2}, tax
            // mains pointing to orgs {2,5} gives {2}.
            DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxoffice,orgid",
                    new QFilter[]{new QFilter("taxoffice.id", "in", childTaxauthorityByIds)});
            if (taxMains != null && taxMains.length > 0) {
                List<Long> orgIds = Arrays.stream ( taxMains ).filter ( o -> o.getDynamicObject ( "orgid" )!= null ).
                        map ( o -> o.getDynamicObject ( "orgid" ).getLong("id") ).collect(Collectors.toList ());
                orgList.retainAll ( orgIds );
            }else {
                return new ArrayList<>();
            }
        }else {
            return new ArrayList<>();
        }
        return orgList;
    }

    @Override
    public void click(EventObject evt) {
        Control control =  (Control)evt.getSource();
        String itemKey = control.getKey();
        if("submit".equals (itemKey)){
            DynamicObject dataEntity = getModel().getDataEntity();
            // The range must start on day 1 and end on the last day of its month; an end on the
            // 30th of a 31-day month is rejected here.
            Date startDate = dataEntity.getDate("startdate");
            Date endDate = dataEntity.getDate("enddate");
            int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(endDate));
            int endDay = DateUtils.getDayOfDate(endDate);
            if(DateUtils.getDayOfDate(startDate) != 1 || lastDayOfMonth != endDay){
                this.getView().showErrorNotification( ResManager.loadKDString ( "税期起止日期请分别选择月份的第一天和最后一天。",
                        "HistoryDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0] ));
                return;
            }
            DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
            DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");
            // Month strings from start to end in yyyy-MM-dd form; each one is parsed back and
            // widened to its first and last day, so the checks below run month by month whatever
            // payment period is chosen.
            List<String> monthBetween = DateUtils.getMonthBetween ( startDate, endDate, "yyyy-MM-dd" );
            // With no org selected the click does nothing.
            if(!CollectionUtils.isEmpty ( orgs )){
                List<String> messageList = new ArrayList<>();
                StringBuilder detailMsg = new StringBuilder ();
                List<Long> orgIds = orgs.stream().map ( o -> o.getDynamicObject("fbasedataid").getLong("id") )
                                .collect(Collectors.toList ());
                //执行中的记录
                Map<String,String> recordMap = buildRecordMap ( taxtype,orgIds );
                //已经下载过申报情况的
                Map<String,String> historyMap = buildHistoryMap (taxtype,orgIds);
                for(DynamicObject orgEntry : orgs){
                    long orgId = orgEntry.getDynamicObject("fbasedataid").getLong("id");
                    for (String month : monthBetween){
                        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth( DateUtils.stringToDate (month));
                        Date latDateOfMonth = DateUtils.getLastDateOfMonth( DateUtils.stringToDate ( month ));
                        // Built in the same orgId_typeNumber_start_end form as the keys of
                        // recordMap and historyMap, e.g. "100_zzsybnsr_<first day>_<last day>".
                        String key = orgId + "_" + taxtype.getString ("number")+ "_" +
                                DateUtils.format( firstDateOfMonth ,
                                        "yyyy-MM-dd") + "_" + DateUtils.format( latDateOfMonth , "yyyy-MM-dd");
                        String typeName = (String) TemplateTypeConstant.getNsrtypemap ().get (taxtype.getString ("number"));
                        // A running task wins: a month that also has history goes only to
                        // messageList.
                        if(recordMap.containsKey ( key )){
                            messageList.add(String.format( ResManager.loadKDString ( "%s %s 至 %s %s",
                                    "HistoryDownloadPlugin_2",
                                    "taxc-tsate-formplugin", new Object[0] ),
                                                orgEntry.getDynamicObject("fbasedataid").getString ("name"),
                                                DateUtils.format (firstDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                                DateUtils.format (latDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                                typeName));
                        }else if(historyMap.containsKey ( key )){
                            detailMsg.append ( String.format( ResManager.loadKDString ( "%s %s 至 %s %s",
                                    "HistoryDownloadPlugin_2",
                                    "taxc-tsate-formplugin", new Object[0] ),
                                    orgEntry.getDynamicObject("fbasedataid").getString ("name"),
                                    DateUtils.format (firstDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                    DateUtils.format (latDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                    typeName)).append ( SEPARATOR );
                        }
                    }
                }
                // Any running task stops the submit and lists the conflicts; otherwise existing
                // history needs confirmation; with neither, the download starts at once.
                if(CollectionUtils.isEmpty ( messageList )){
                    if(StringUtils.isBlank ( detailMsg )){
                        doDownloadHistory ( );
                    }else {
                        this.historyDownloadConfirmTips( "downloadhistory",detailMsg.toString ());
                    }
                }else {
                    this.dealMessage(messageList );
                }
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only the Yes button on the "downloadhistory" box starts the download; cancelling leaves
        // the form open and unchanged.
        if(event.getResult () == MessageBoxResult.Yes && "downloadhistory".equals ( callBackId )){
            this.doDownloadHistory ( );
        }
    }

    private void doDownloadHistory(){
        DynamicObject dataEntity = getModel().getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        String taxlimitCode = dataEntity.getString("taxlimit");
        String datatype = dataEntity.getString("declaredatatype");
        // getPeriodDate splits the range into periods of the chosen payment period; an empty list
        // means the range does not fit that period, and nothing is saved or submitted.
        TaxPeriodType taxlimit = TaxPeriodType.valueCode(taxlimitCode );
        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");
        List<Date[]> listPeriod = DateUtils.getPeriodDate(startDate, endDate, taxlimit);
        if(listPeriod.size() == 0){
            this.getView().showErrorNotification( "税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期");
            return;
        }
        StringBuilder errorMsg = new StringBuilder ();
        int orgCount = orgs.size();
        // failCount grows once for each org and period that has no usable supplier.
        int failCount = 0;
        if(!CollectionUtils.isEmpty(orgs)){
            List<Long> orgIds = orgs.stream().map ( o -> o.getDynamicObject("fbasedataid").getLong("id") )
                    .collect(Collectors.toList ());
            Map<Long, String> orgMap = buildTaxorgMap ( orgIds );
            for(DynamicObject org1 : orgs){
                DynamicObject orgbasedata = org1.getDynamicObject("fbasedataid");
                long orgId = orgbasedata.getLong("id");
                for (Date[] period : listPeriod){
                    Map<String, Object> paramMap = new HashMap<>(12);
                    // The unified social code from buildTaxorgMap; it is null for an org with no
                    // bastax_taxorg row.
                    paramMap.put("nsrsbh",orgMap.get(orgId));
                    // Each period is widened to whole months: from the first day of the month of
                    // period[0] to the last day of the month of period[1].
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period[0]);
                    Date latDateOfMonth = DateUtils.getLastDateOfMonth(period[1]);
                    paramMap.put("skssqq", DateUtils.format(firstDateOfMonth,"yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(latDateOfMonth,"yyyy-MM-dd"));
                    paramMap.put("org", orgbasedata.getLong("id"));
                    // Data type "1" sends key "lsxz" and every other value sends "qcxz".
                    if("1".equals(datatype)){
                        paramMap.put("key", "lsxz");
                    } else {
                        paramMap.put("key", "qcxz");
                    }
                    // Picks one supplier configured for the org that supports this data type and
                    // declaration type; with none, the org gets an error line and this period is
                    // skipped.
                    Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId);
                    DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(taxtype.getString("number"));
                    SupplierEnum chooseSupplier = TsateDeclareHistoryBusiness.selectSupportSupplierFirst(suppliers, datatype, declareType);
                    if(chooseSupplier==null){
                        errorMsg.append(orgbasedata.getString("name")).
                                append(":").append( "组织未配置支持该申报表下载功能的通道" ).append(SEPARATOR);
                        failCount++;
                        continue;
                    }
                    // The record is saved before the job is submitted so its id can go in as
                    // recordid; an LSXZ record saved with executestatus "1" is what buildRecordMap
                    // reports as running on the next submit.
                    DynamicObject[] dynamicObjects = assembleDeclareRecord(orgId, firstDateOfMonth, latDateOfMonth, declareType.getCode(),datatype,chooseSupplier);
                    paramMap.put("recordid", dynamicObjects[0].getLong("id"));
                    paramMap.put("supplier" ,chooseSupplier.getCode ());
                    paramMap.put("type" ,taxtype.getString ("number" ));
                    paramMap.put("declaredatatype" ,datatype);
                    JobUtils.submitJob(paramMap);
                }
            }
            // The dialog closes first and the outcome is shown on the parent view: a plain success
            // message with no failures, otherwise a count message with each failed org in the
            // detail.
            this.      getView ().close ();
            String successmsg = ResManager.loadKDString("数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。",
                    "HistoryDownloadPlugin_3", "taxc-tsate-formplugin", new Object[]{});
            if (failCount == 0){
                this.getView().getParentView().showSuccessNotification(successmsg);
            } else if (failCount == orgCount){
                String failmsg = ResManager.loadKDString("共选择%s条税务组织数据，%s条下载失败。",
                        "HistoryDownloadPlugin_8", "taxc-tsate-formplugin", new Object[]{orgCount,
                        failCount});
                showCustomConfirm(failmsg, errorMsg.toString());
            } else {
                String failmsg = ResManager.loadKDString("共选择%s条税务组织数据，%s条下载失败，%s条数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。",
                        "HistoryDownloadPlugin_9", "taxc-tsate-formplugin", new Object[]{orgCount,
                        failCount, orgCount - failCount});
                showCustomConfirm(failmsg, errorMsg.toString());
            }
            this.getView ().sendFormAction ( this.getView ().getParentView ());
        }
    }

    /**
     * An OK-only box with no callback listener, so closing it starts nothing further.
     */
    private void showCustomConfirm(String msg, String detail) {
        MessageBoxOptions options =  MessageBoxOptions.OK;
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        this.getView().showConfirm(msg, detail, options, ConfirmTypes.Default, null, btnNameMaps);
    }

    private Map<Long, String> buildTaxorgMap(List<Long> orgIds) {
        // Maps each org id to its unified social code from bastax_taxorg; with no matching rows
        // the map is empty.
        DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", "unifiedsocialcode,org",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long,String> taxOrgMap = new HashMap<>();
        if (taxorgs!= null && taxorgs.length > 0) {
            Map<Long, String> map = Arrays.stream(taxorgs).collect(Collectors.toMap(o -> o.getDynamicObject("org").getLong("id"),
                    o -> o.getString("unifiedsocialcode") ));
            taxOrgMap.putAll(map);
        }else {
            return new HashMap<>();
        }
        return taxOrgMap;
    }

    private Map<String,String> buildRecordMap(DynamicObject taxtype,List<Long> orgIds){
        // Running tasks only: executestatus "1" and task type LSXZ for the selected orgs and type.
        QFilter qFilter = new QFilter("org", "in", orgIds).and(new QFilter("type", "=", taxtype.getString("number")))
                .and(new QFilter("executestatus", "=", "1")).and(new QFilter("tasktype.number", "=", "LSXZ"));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
                MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{qFilter});
        Map<String,String> recordMap = new HashMap<>();
        if (records != null && records.length > 0) {
            // Where two records give the same key the later one is kept; click only checks whether
            // the key is present.
            Map<String, String> map = Arrays.stream(records).collect(Collectors.toMap(o -> o.
                            getDynamicObject("org").getString("id") +
                            "_" + o.getString("type") + "_" + DateUtils.format(o.getDate("skssqq"),
                            "yyyy-MM-dd") + "_"+
                            DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"), o -> o.getString("id")
                    , (key1, key2) -> key2));
            recordMap.putAll(map);
        }
        return recordMap;
    }

    private Map<String,String> buildHistoryMap(DynamicObject taxtype,List<Long> orgIds){
        // No status filter here: any history row for these orgs and this type counts as already
        // downloaded.
        QFilter qFilter = new QFilter("org", "in", orgIds).and(new QFilter("type", "=", taxtype.getString("number")));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_history",
                MetadataUtil.getAllFieldString("tsate_declare_history"), new QFilter[]{qFilter});
        Map<String,String> dataMap = new HashMap<>();
        if (records != null && records.length > 0) {
            Map<String, String> map = Arrays.stream(records).collect(Collectors.toMap(o -> o.
                            getDynamicObject("org").getString("id") +
                            "_" + o.getString("type") + "_" + DateUtils.format(o.getDate("skssqq"),"yyyy-MM-dd") + "_" +
                            DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"), o -> o.getString("id")
                    , (key1, key2) -> key2));
            dataMap.putAll(map);
        }
        return dataMap;
    }


    private void historyDownloadConfirmTips(String key,String details) {
        // The key becomes the callback id that confirmCallBack checks, so it must stay
        // "downloadhistory" for the download to start.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","HistoryDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options =  MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("已存在直连下载的记录，确认是否要重新下载？",
                "HistoryDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]);
        this.getView().showConfirm(msg,details,options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps);
    }

    private void dealMessage(List<String> messages){
        // One conflict is shown inline with its org, dates and type in front of the text; several
        // open the modal operation result form that lists each one.
        if(messages.size () == 1){
            this.getView().showErrorNotification(messages.get ( 0 ) +
                    ResManager.loadKDString ( "存在正在下载的任务，请勿重复操作",
                            "HistoryDownloadPlugin_7",
                            "taxc-tsate-formplugin", new Object[0] ));
        }else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(true);
            parameters.setCustomParam("operateName","");
            String title = String.format(ResManager.loadKDString("存在正在下载的任务，请勿重复操作", "HistoryDownloadPlugin_7", "taxc-tsate-formplugin", new Object[0]));
            parameters.setCustomParam("title",title);
            parameters.setCustomParam("errorMsg",messages);
            this.getView().showForm(parameters);
        }
    }
    

    /**
     * Org ids from bastax_taxorg rows marked as taxpayer with status "1"; empty when none are
     * found.
     */
    private static List<Long> filterByIsTaxpayer() {
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id",
                new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1"))});
        return kd.bos.orm.util.CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : (List)taxOrgs.parallelStream().map((s) -> {
            return s.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * Removes from the given list every org not in the taxpayer set and returns that same list.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        List<Long> orgIds = filterByIsTaxpayer();
        orgList.removeIf((s) -> {
            return !orgIds.contains(s);
        });
        return orgList;
    }


    /**
     * Saves twice: the first save gives a stored object for the code rule service, the bill number
     * is then set and the second save's result is returned, and the caller uses its first element.
     */
    private static DynamicObject[] assembleDeclareRecord(Long orgId, Date skssqq, Date skssqz, String declareType,String declareDataType,SupplierEnum supplier) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("type", declareType);
        dynamicObject.set("billstatus", "C");
        ExecuteTypeEnums taskType = ExecuteTypeEnums.LSXZ;
        // Data type "0" makes a QCXZ task and every other value an LSXZ task; executetype and
        // tasktype both come from that choice.
        if ("0".equals (declareDataType)){
           taskType = ExecuteTypeEnums.QCXZ;
        }
        dynamicObject.set("executetype",taskType.getExecuteType ());
        dynamicObject.set("tasktype",taskType.getId ());
        dynamicObject.set("channel", supplier.getCode());
        dynamicObject.set("declarechannel", supplier.getId());
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String billNo = codeRuleService.getNumber("tsate_declare_record",dynamicObject,null);
        dynamicObject.set("billno",billNo);
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Gathers the tax authority ids of every matching enabled channel into a set, so repeats
     * across channels count once; returns null when no channel matches.
     */
    private static List<Long> getTaxorganIds(List<String> channels,List<String> nsrTypes){
        QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("declarechannel.number", "in", channels))
                .and(new QFilter("taxtypecopy.fbasedataid", "in", nsrTypes));
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel,taxorgancopy",
                new QFilter[]{qFilter});
        Set<Long> taxorganIds = new HashSet<>();
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                obj.getDynamicObjectCollection ( "taxorgancopy" ).stream ().forEach (
                        o->taxorganIds.add ( o.getDynamicObject ( "fbasedataid" ).getLong("id" )) );
            }
            return new ArrayList<>(taxorganIds);
        }
        return null;
    }

    //通过子集税务机关id获取父级税务机关id
    private static List<Long> getParentTaxauthorityById (List<Long> taxauthorityIds, List<Long> ids) {
        List<Long> tempIds = new ArrayList<> ();
        QFilter qFilter = new QFilter ( "id", "in", ids );
        DynamicObject[] objs = BusinessDataServiceHelper.load ( "bastax_taxorgan", "id,parent.id", new QFilter[]{qFilter} );
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                if(obj.getLong ( "parent.id" ) == 0L){
                    taxauthorityIds.add (obj.getLong ( "id" ) );
                }else {
                    tempIds.add (obj.getLong ( "parent.id" ) );
                }
            }
            //递归调用
            getParentTaxauthorityById (taxauthorityIds,tempIds);
        }
    return taxauthorityIds;
    }

    //通过父级税务机关id获取子级税务机关id
    private List<Long> getChildTaxauthorityByIds(List<Long> ids,List<Long> taxauthorityIds){
        ids.addAll (taxauthorityIds );
        QFilter qFilter = new QFilter("parent", "in", taxauthorityIds);
        List<Long> tempIds = new ArrayList<> ();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name",
                new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                tempIds.add ( obj.getLong ( "id" ) );
            }
            getChildTaxauthorityByIds(ids,tempIds);
        }
        return ids;
    }


    /**
     * Payment-period options come from the type number; with no type selected the combo keeps its
     * current options.
     */
    private void taxLimitSetting() {
        DynamicObject dyn = (DynamicObject) getModel().getValue("taxtype");
        if (dyn == null) {
            return;
        }
        String taxType = dyn.getString("number");
        List<String> options = HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode(taxType);
        ComboEdit ctl = this.getControl("taxlimit");
        ComboEditUtils.setOptions(ctl, options);
    }

    /**
     * Data type "0" locks the tax period and any other value, null included, unlocks it; both
     * paths also reset the default dates.
     */
    private void taxperiodSetting() {
        String declaredatatype = (String)this.getModel().getValue("declaredatatype");
        if ("0".equals(declaredatatype)) {
            this.setDefaultPeriod(false);
        } else {
            this.setDefaultPeriod(true);
        }

    }

    /**
     * "month" gives the previous month. "season" gives the previous quarter: the current quarter's
     * first day minus three months, through the end of that quarter. Any other payment period
     * leaves dates and enablement unchanged.
     */
    private void setDefaultPeriod(boolean enbaleTaxPeriod) {
        Date qq = null;
        Date qz = null;
        if (this.getModel().getValue("taxlimit").equals("month")) {
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            qq = DateUtils.getFirstDateOfMonth(lastMonth);
            qz = DateUtils.getLastDateOfMonth(lastMonth);
        } else if (this.getModel().getValue("taxlimit").equals("season")) {
            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(new Date());
            qq = DateUtils.addMonth(firstDateOfSeason, -3);
            qz = DateUtils.getLastDateOfSeason(qq);
        }

        if (qq == null || qz == null) {
            return;
        }

        this.getModel().setValue("startdate", qq);
        this.getModel().setValue("enddate", qz);
        this.getView().setEnable(enbaleTaxPeriod, new String[]{"taxperiod"});
    }

    /**
     * Offers only the data types that getDeclareDataType returns for the selected orgs and type,
     * in the combo's original order; the old value is kept if it is still offered, otherwise the
     * first option is chosen.
     */
    public void setDeclareDataTypeItems() {
        ComboEdit declareTypeCombo = this.getControl("declaredatatype");
        List<ComboItem> comboItems = new ArrayList(2);
        List<Long> orgsFromView = this.getOrgsFromView();
        DynamicObject dataEntity = getModel().getDataEntity();
        String oldValue = dataEntity.getString("declaredatatype");
        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");
        if (orgsFromView != null && !orgsFromView.isEmpty() && taxtype != null) {
            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(taxtype.getString("number"));
            Set<String> declareDataType = TsateDeclareHistoryBusiness.getDeclareDataType(orgsFromView, declareType);
            List<ValueMapItem> oriComboItems = ((ComboProp)declareTypeCombo.getProperty()).getComboItems();
            boolean isChangeValue = true;

            for (ValueMapItem item : oriComboItems) {
                String value = item.getValue();
                if (!declareDataType.contains(value)) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(item.getName());
                comboItem.setValue(value);
                if (StringUtils.equals(oldValue, value)) {
                    isChangeValue = false;
                }

                comboItems.add(comboItem);
            }

            declareTypeCombo.setComboItems(comboItems);
            // The value is set between beginInit and endInit and the view is then refreshed with
            // updateView; callers run taxperiodSetting themselves afterwards.
            this.getModel().beginInit();
            if (comboItems.size() > 0) {
                if (isChangeValue) {
                    this.getModel().setValue("declaredatatype", comboItems.get(0).getValue());
                } else {
                    this.getModel().setValue("declaredatatype", oldValue);
                }
            } else {
                this.getModel().setValue("declaredatatype", null);
            }

            this.getModel().endInit();
            this.getView().updateView("declaredatatype");
        } else {
            // With no org or no type, the combo has no options and the data type is cleared.
            declareTypeCombo.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("declaredatatype", null);
            this.getModel().endInit();
            this.getView().updateView("declaredatatype");
        }

    }

    /**
     * Reads the org ids from the multi-select rows through their fbasedataid reference.
     */
    private List<Long> getOrgsFromView() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection orgs = (DynamicObjectCollection)dataEntity.get("org");
        return (List) orgs.parallelStream().map((obj) -> {
            return obj.getDynamicObject("fbasedataid").getLong("id");
        }).collect(Collectors.toList());
    }
}
