/*
 * Drives a dialog that submits taxpayer credit-level download jobs for chosen tax organizations
 * over a range of evaluation years. When the form opens, the pickable organizations are computed
 * and kept in the page cache. They are the permitted organizations whose tax office falls under
 * the channel's tax authorities or their descendants. That list is reused to preselect
 * organizations and to filter the organization picker. On confirm, the selection and years are
 * validated and the whole submission stops if any chosen organization already has a running
 * download. Otherwise each organization with a unified social credit code gets a new declare
 * record and a submitted job.
 */
package kd.taxc.tsate.formplugin.creditlevel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * 信用等级下载
 */
public class TaxCreditLevelFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Formats each year in the range as a four-digit string for the job's downLoadYears list.
     */
    private static final String DATE_FORMAT = "yyyy";
    /**
     * Page-cache key for the JSON list of organization ids the user may pick; an empty value or
     * "[]" counts as not yet computed.
     */
    private static final String CACHE_KEY = "taxOrgIds";
    private static final String TAX_ORG_KEY = "selectorgs";
    /**
     * Custom parameter from the opening form with the ids to preselect, read as a JSON array.
     */
    private static final String LIST_SEL_ORGS = "defaultOrgs";
    private static final String END_YEAR = "endyear";
    private static final String BEGIN_YEAR = "beginyear";
    /**
     * Supplier code used to find the channel's tax authorities, passed to each job as supplier,
     * and matched against the channel stored on each record.
     */
    private static final String CHANNEL_CODE = SupplierEnum.GXSJ.getCode();
    /**
     * Permission item id handed to PermissionUtils.getAllPermOrgs when narrowing the
     * organizations.
     */
    private static final String ZLXZ_DOWNLOAD_PER = "2RG4L2631EU3";
    @Override
    public void registerListener(EventObject e) {
        // The picker listener lets beforeF7Select restrict the organization list; the click
        // listener routes the confirm button to click.
        MulBasedataEdit orgEdit = this.getControl(TAX_ORG_KEY);
        orgEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认纳税组织和日期
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // If either parameter is missing, the method stops before even the year limits and
        // defaults are set.
        if(EmptyCheckUtils.isEmpty(customParams.get(LIST_SEL_ORGS)) ||
                EmptyCheckUtils.isEmpty(customParams.get("hasPermOrgs"))){
            return;
        }
        DateEdit beginYear = this.getView().getControl(BEGIN_YEAR);
        // Both year fields are capped at, and default to, one year before today; for example,
        // opened during year Y, the latest selectable and default year is Y-1.
        Date maxDate = DateUtils.addYear(new Date(), -1);
        beginYear.setMaxDate(maxDate);
        DateEdit endYear = this.getView().getControl(END_YEAR);
        endYear.setMaxDate(maxDate);
        this.getModel().setValue(BEGIN_YEAR, maxDate);
        this.getModel().setValue(END_YEAR, maxDate);

        String orgCache = this.getPageCache().get(CACHE_KEY);
        List<Long> orgList = new ArrayList<>();
        // The allowed list is built only when the cache holds nothing usable; the raw hasPermOrgs
        // list is cached first so beforeF7Select can rebuild from it later.
        if (EmptyCheckUtils.isEmpty(orgCache) || StringUtils.equals("[]", orgCache)) {
            List<Long> hasPermOrgs = (List<Long>) JSON.parseObject(customParams.get("hasPermOrgs").toString(), List.class);
            this.getPageCache().put("hasPermOrgs", SerializationUtils.toJsonString(hasPermOrgs));
            orgList = buildOrgs(hasPermOrgs);
            // An empty result leaves the picker without a default and is not cached.
            if (CollectionUtils.isEmpty(orgList)) {
                return;
            }
            this.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_KEY), orgList.getClass());
        }
        // Requested ids that are not allowed are dropped; if none survive, the first allowed id is
        // used. Example: requested [5,9], allowed [9,12] gives [9]; requested [5] gives [9].
        List<Long> orgs = ((JSONArray) customParams.get(LIST_SEL_ORGS)).toJavaList(Long.class);
        Object[] defultSelect = null;
        orgs.retainAll(orgList);
        if (CollectionUtils.isEmpty(orgs)) {
            defultSelect = new Object[]{orgList.get(0)};
        } else {
            defultSelect = orgs.toArray();
        }
        this.getModel().setValue(TAX_ORG_KEY, defultSelect);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Same cache-or-rebuild rule as afterCreateNewData, but the raw list comes from the
        // page-cache entry written there; an empty result is cached here as "[]", which still
        // forces a rebuild on the next open.
        if (StringUtils.equals(fieldKey, TAX_ORG_KEY)) {
            String orgCache = this.getPageCache().get(CACHE_KEY);
            List<Long> orgList = new ArrayList<>();
            if (EmptyCheckUtils.isEmpty(orgCache) || StringUtils.equals("[]", orgCache)) {
                List<Long> hasPermOrgs = (List<Long>) JSON.parseObject(this.getPageCache().get("hasPermOrgs"), List.class);
                orgList = buildOrgs(hasPermOrgs);
                this.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(orgList));
            } else {
                orgList = SerializationUtils.fromJsonString(orgCache, orgList.getClass());
            }
            // The picker lists only allowed ids, so an empty list shows no organizations.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, orgList));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        if (StringUtils.equals(itemKey, "btnok")) {
            DynamicObjectCollection selectOrgs = (DynamicObjectCollection) this.getModel().getValue(TAX_ORG_KEY);
            if (CollectionUtils.isEmpty(selectOrgs)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选择税务组织，请至少选择一条", "TaxCreditLevelFormPlugin_0", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Date endyear = dataEntity.getDate(END_YEAR);
            Date beginyear = dataEntity.getDate(BEGIN_YEAR);
            // Equal years pass; only a start year later than the end year is rejected.
            if (beginyear.after(endyear)) {
                this.getView().showErrorNotification(ResManager.loadKDString("评价年度起大于评价年度止，请调整", "TaxCreditLevelFormPlugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Organization ids are read from each selected row by property index 2.
            List<Long> collect = selectOrgs.stream().map(selectOrg -> selectOrg.getLong(2)).collect(Collectors.toList());
            // checkTask shows its own message, so a blocked submission needs no further notice
            // here.
            if(checkTask(collect)){
                return;
            }
            // Organizations with a blank unified social credit code are skipped without notice;
            // map keys are ids in string form, which both assembleDeclareRecord and the job
            // receive.
            DynamicObjectCollection taxOrg = QueryServiceHelper.query("bastax_taxorg",
                    "id,unifiedsocialcode",
                    new QFilter("id", QCP.in, collect).toArray());
            Map<String, String> nsrsbhMap = new HashMap<>();
            taxOrg.forEach(org -> {
                String unifiedsocialcode = org.getString("unifiedsocialcode");
                String orgIdStr = org.getString("id");
                if (StringUtils.isBlank(unifiedsocialcode)) {
                    return;
                }
                nsrsbhMap.put(orgIdStr, unifiedsocialcode);
            });
            // The error appears only when no selected organization has a code; otherwise the
            // others proceed.
            if (CollectionUtils.isEmpty(nsrsbhMap)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("选择的组织不存在纳税人识别号，无法进行信用等级下载", "TaxCreditLevelFormPlugin_2", "taxc-tsate-formplugin", new Object[0]));
                return;
            }

            //计算年度
            int diffYears = DateUtils.getYearDiffByYear(endyear, beginyear);
            //拼接年度传入下载任务
            List<String> downloadYears = new ArrayList<>(diffYears);
            // The loop runs diffYears + 1 times from the start year; example: start 2020 with
            // diffYears 2 gives "2020", "2021", "2022".
            Date date = beginyear;
            for (int i = 0; i <= diffYears; i++) {
                downloadYears.add(DateUtils.format(date, DATE_FORMAT));
                date = DateUtils.addYear(date, 1);
            }

            // One map is reused for every organization; all six keys are overwritten on each pass,
            // so no value from the previous organization remains.
            Map<String, Object> params = new HashMap<>(nsrsbhMap.size());
            for (Map.Entry<String, String> entry : nsrsbhMap.entrySet()) {
                String orgId = entry.getKey();
                // A fresh declare record is saved per organization before its job is submitted;
                // its id travels as recordid, and checkTask finds this record on a repeated
                // attempt.
                DynamicObject[] declarRecord = assembleDeclareRecord(orgId);
                params.put("org", orgId);
                params.put("nsrsbh", entry.getValue());
                params.put("recordid", declarRecord[0].getLong("id"));
                params.put("downLoadYears", downloadYears);
                params.put("key", "xydjxz");
                params.put("supplier", CHANNEL_CODE);
                JobUtils.submitJob(params);
            }
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("纳税人信用等级下载中,请稍后刷新界面查看申报结果或前往报税任务监控筛选信用等级下载查看进度", "TaxCreditLevelFormPlugin_3", "taxc-tsate-formplugin", new Object[0]));
            // Sends the parent view's pending actions, including the success notification, to the
            // client after this dialog closes.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }


    /**
     * Returns TRUE, after showing a message, when any tsate_declare_record for the ids has type
     * XYDJXZ and execute status "1", else FALSE; these are the values assembleDeclareRecord
     * writes, so an organization stays blocked while its record keeps that status.
     */
    private Boolean checkTask(List<Long> orgIds){
        DynamicObjectCollection runingTask = QueryServiceHelper.query("tsate_declare_record", "id,org.name", new QFilter("executetype", QCP.equals, "XYDJXZ")
                .and(new QFilter("executestatus", QCP.equals, "1"))
                .and(new QFilter("org", QCP.in, orgIds)).toArray());
        if (CollectionUtils.isEmpty(runingTask)) {
            return Boolean.FALSE;
        }
        // One line per matching record; an organization with two running records is listed, and
        // counted in the message, twice.
        StringBuilder detailInfo = new StringBuilder(20);
        for (DynamicObject o : runingTask) {
            detailInfo.append(o.getString("org.name")).append(ResManager.loadKDString("不符合条件", "TaxCreditLevelFormPlugin_6", "taxc-tsate-formplugin", new Object[0])).append(System.lineSeparator());
        }
        this.getView().showMessage(
                ResManager.loadKDString("您已选中", "TaxCreditLevelFormPlugin_4", "taxc-tsate-formplugin", new Object[0]) + runingTask.size() + ResManager.loadKDString("个税务组织的纳税人信用等级信息正在下载中，请勿重复操作", "TaxCreditLevelFormPlugin_5", "taxc-tsate-formplugin", new Object[0]),
                detailInfo.toString(), MessageTypes.Default);
        return Boolean.TRUE;
    }
    /**
     * Creates and saves a running declare record for one organization and returns the saved array,
     * whose single element supplies the record id.
     */
    private DynamicObject[] assembleDeclareRecord(String orgId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", orgId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("billstatus", "C");
        // executetype and tasktype are set only when a task type numbered XYDJXZ exists; without
        // them checkTask cannot match the record.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"),
                new QFilter[]{new QFilter("number", QCP.equals, "XYDJXZ")});
        if (taskObj != null) {
            dynamicObject.set("executetype", "XYDJXZ");
            dynamicObject.set("tasktype", taskObj.getLong("id"));
        }
        // The channel fields are likewise filled only when a channel with the supplier code
        // exists.
        DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", MetadataUtil.getAllFieldString("tsate_channel"),
                new QFilter[]{new QFilter("number", QCP.equals, CHANNEL_CODE)});
        if (channelObj != null) {
            dynamicObject.set("channel", channelObj.getString("number"));
            dynamicObject.set("declarechannel", channelObj.getLong("id"));
        }
        // The record is saved once, the code rule then generates billno from that saved object,
        // and the second save stores billno.
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", number);
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 构建税务组织
     */
    private List<Long> buildOrgs(List<Long> hasPermOrgs) {
        // When the user lacks all-organization permission, the caller's hasPermOrgs list is
        // narrowed in place to the organizations permitted for the permission item.
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate", "tsate_credit_level_list", ZLXZ_DOWNLOAD_PER);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            hasPermOrgs.retainAll(hasPermOrgResult.getHasPermOrgs());
        }
        if (CollectionUtils.isEmpty(hasPermOrgs)) {
            return orgIds;
        }
        // Tax authorities configured for the supplier's declare channel; none means no
        // organization qualifies.
        List<Long> channelTaxorganIds = getTaxorganIds(Collections.singletonList(CHANNEL_CODE));
        List<Long> taxorganIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(channelTaxorganIds)) {
            return orgIds;
        }
        // taxorganIds starts empty and the recursion fills it with the channel's tax authorities
        // plus all their descendants.
        List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds(taxorganIds, channelTaxorganIds);
        if (CollectionUtils.isEmpty(channelTaxorganIds)) {
            return orgIds;
        }
        // Tax main records whose tax office is in that set link tax offices to organizations; rows
        // without orgid are skipped below.
        DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxoffice,orgid", new QFilter[]{new QFilter("taxoffice.id", QCP.in, childTaxauthorityByIds)});
        if (taxMains == null || taxMains.length == 0) {
            return orgIds;
        }
        orgIds = Arrays.stream(taxMains).filter(o -> o.getDynamicObject("orgid") != null).map(o -> o.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
        // The result follows the order from BastaxTaxorgBusiness.getByIds and keeps only ids also
        // reached through the tax offices and also permitted.
        DynamicObjectCollection taxOrgIds = BastaxTaxorgBusiness.getByIds(orgIds, true, true);
        List<Long> ids = taxOrgIds.stream().map(o -> Long.parseLong(o.getString("id"))).collect(Collectors.toList());
        ids.retainAll(orgIds);
        ids.retainAll(hasPermOrgs);
        return ids;
    }

    /**
     * 查询渠道下的所有税局
     */
    private static List<Long> getTaxorganIds(List<String> channels) {
        // Only enabled channel rows are read, and the set drops a tax authority listed under
        // several rows.
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        qFilter = qFilter.and(new QFilter("declarechannel.number", QCP.in, channels));
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel,taxorgancopy", new QFilter[]{qFilter});
        Set<Long> taxorganIds = new HashSet<>();
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                // Each row's taxorgancopy entries point to a tax authority through fbasedataid.
                obj.getDynamicObjectCollection("taxorgancopy").stream().forEach(o -> {
                    taxorganIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
            }
            return new ArrayList<>(taxorganIds);
        }
        return new ArrayList<>();
    }

    /**
     * 获取税务机关子机构id集合
     */
    private List<Long> getChildTaxauthorityByIds(List<Long> ids, List<Long> taxauthorityIds) {
        // Adds the current level, loads its direct children and recurses until a level has none;
        // example: A with child B, B with child C, called with [A], yields [A, B, C]. The same ids
        // list is filled and returned.
        ids.addAll(taxauthorityIds);
        QFilter qFilter = new QFilter("parent", QCP.in, taxauthorityIds);
        List<Long> tempIds = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                tempIds.add(obj.getLong("id"));
            }
            getChildTaxauthorityByIds(ids, tempIds);
        }
        return ids;
    }
}
