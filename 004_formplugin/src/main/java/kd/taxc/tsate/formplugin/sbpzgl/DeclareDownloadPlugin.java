/*
 * Backs a dialog for requesting declaration document downloads: the user picks a taxpayer org, a
 * declare channel, one or more document (task) types, and optionally a declare type, a tax type
 * and a tax period. beforeBindData presets the org from the request context and picks a default
 * channel from the org's tax office. propertyChanged then cascades edits: org leads to the
 * channel, channel leads to the document types, and every change recomputes the declare date. The
 * BTNOK click first refuses archived duplicates and unsupported periods, then saves one
 * tsate_declare_record per document type and submits a job for each, sharing a single parameter
 * map across all of them.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
import kd.taxc.tsate.business.TsateSbpzBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.SbpzTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.enums.TaxSupportPeriodEnum;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.enums.sbpzgl.DeclareDateDisplayConditionsEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TaxUtil;
import kd.taxc.tsate.formplugin.sbpzgl.enums.ChannelDeclareTypeSupportEnum;
import kd.taxc.tsate.formplugin.sbpzgl.enums.ChannelTaxTypeSupportEnum;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DeclareDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    public final static String      BTNOK                   = "btnok";
    public final static String      ORG                     = "org";
    public final static String      SKSSQQ                  = "skssqq";
    public final static String      SKSSQZ                  = "skssqz";
    public final static String      CHANNEL                 = "declarechannel";
    public final static String      DOC_TYPE                = "tasktype";
    public final static String      TAX_TYPE                = "taxtype";
    public final static String      NUMBER                  = "number";
    public final static String      ID                      = "id";
    public final static String      TSATE_DECLARE_CHANNEL   = "tsate_declare_channel";
    private final static String     BASTAX_TAXORG           = "bastax_taxorg";
    private static final String     DEClARE_DATE            = "declaredate";
    private static final String     ZLXZ_PER                = "28T/ALUDR3RZ";
    /**
     * Channel codes for which the FCSCZTDSYS declare type is split into one record and one job per
     * tax type in FCTD_TAXTYPES, instead of one per document type.
     */
    private final static List<String> FCTD_SLIP_CHANNEL_NUMBERS = Arrays.asList(
            SupplierEnum.QXY.getCode(), SupplierEnum.YZF.getCode());
    private final static List<DeclareTaxType> FCTD_TAXTYPES = Arrays.asList(
            DeclareTaxType.CZTDSYS, DeclareTaxType.FCS);
    public final static String      FILD_DECLARETYPES       = "declaretype";

    /**
     * Routes the OK button to click and the org, channel, task type and tax type lookups to
     * beforeF7Select. That method branches only on task type, org and tax type, so the channel
     * list is narrowed through setQFilter in setChannel and resetEmpty.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
        BasedataEdit bizOrg = (BasedataEdit) this.getControl(ORG);
        BasedataEdit channel = (BasedataEdit) this.getControl(CHANNEL);
        BasedataEdit task = (BasedataEdit) this.getControl(DOC_TYPE);
        BasedataEdit taxType = (BasedataEdit) this.getControl(TAX_TYPE);

        bizOrg.addBeforeF7SelectListener(this);
        channel.addBeforeF7SelectListener(this);

        taxType.addBeforeF7SelectListener(this);
        task.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据当前用户信息，带出纳税人识别号及税务机关
        long orgId = RequestContext.get().getOrgId();
        // Loads the taxpayer record only when the current org is flagged as a taxpayer; a null
        // result clears the channel and task type through resetEmpty.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id,number,taxoffice",
                new QFilter[]{new QFilter("taxorg", QCP.equals, orgId).and("taxorg.istaxpayer", QCP.equals, "1")});

        if (dynamicObject != null) {
            // The org is preset only when the user holds this permission item on it or has all-org
            // permission; a null permission result also clears the form.
            HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin",
                    ZLXZ_PER, RequestContext.get().getCurrUserId());
            if (allPermOrgs != null) {
                // 无权限
                if (!allPermOrgs.getHasPermOrgs().contains(orgId) && !allPermOrgs.hasAllOrgPerm()) {
                    resetEmpty();
                } else {
                    this.getModel().setValue(ORG, orgId);
                    if (dynamicObject.getDynamicObject("taxoffice") != null) {
                        setChannel(dynamicObject.getString("number"), dynamicObject.getDynamicObject("taxoffice").getLong(ID));
                    } else {
                        resetEmpty();
                    }
                }
            } else {
                resetEmpty();
            }
        } else {
            resetEmpty();
        }
        // Runs after the channel default is set, so the declare type and tax type fields match the
        // channel that setChannel chose.
        declareTypeSetting();
        taxTypeSetting();
        // The declare date starts hidden; propertyChanged shows it only when the channel meets the
        // display rules.
        this.getView().setVisible(false, new String[]{DEClARE_DATE});
    }

    
    
    /**
     * Clears the channel and task type and filters both lookups to id -1, so they offer no normal
     * choices until an org with a tax office is picked.
     */
    private void resetEmpty() {
        this.getModel().setValue(CHANNEL, null);
        this.getModel().setValue(DOC_TYPE, null);
        BasedataEdit channel = (BasedataEdit) this.getControl(CHANNEL);
        channel.setQFilter(new QFilter("id", QCP.equals, -1L));
        MulBasedataEdit comb = (MulBasedataEdit) getView().getControl("tasktype");
        comb.setQFilter(new QFilter("id", QCP.equals, -1L));
        this.getModel().setValue(DEClARE_DATE, null);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        

        String name = e.getProperty().getName();
        // Changes to the declare date itself are ignored, so this method's own writes to that
        // field do not restart the recompute.
        if (DEClARE_DATE.equals(name)) {
            return;
        }
        this.getView().setVisible(false, new String[]{DEClARE_DATE});
        // beginInit and endInit wrap the clear so it fires no change event; updateView then pushes
        // the empty value to the client.
        this.getModel().beginInit();

        this.getModel().setValue(DEClARE_DATE, null);
        this.getModel().endInit();
        this.getView().updateView(DEClARE_DATE);
        // The channel and the selected document types decide which declare types and tax types are
        // offered and required.
        if (CHANNEL.equals(name) || DOC_TYPE.equals(name)) {
            declareTypeSetting();
            taxTypeSetting();
        }
        // A new channel narrows the document types to those the channel supports. It also clears
        // the declare type, tax type and document type, because earlier picks may not belong to
        // the new channel.
        if (CHANNEL.equals(name)) {

            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject channelObj = dataEntity.getDynamicObject(CHANNEL);

            if (channelObj != null) {
                setDoctype(channelObj.getString(NUMBER));
                this.getModel().setValue("declaretype", null);
                this.getModel().setValue("taxtype", null);
            } else {
                resetEmpty();
            }
            
            this.getModel().setValue(DOC_TYPE, null);
        } else if (ORG.equals(name)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity.get(ORG) != null) {
                long oid = ((DynamicObject) dataEntity.get(ORG)).getLong(ID);
                //根据税制查询纳税人信息
                DynamicObject dynamicObject = TctbTaxMainBusiness.getByOrgId(oid);
                if (dynamicObject != null && dynamicObject.get("taxoffice") != null) {
                    // 获取税务机关信息
                    setChannel(null, ((DynamicObject) dynamicObject.get("taxoffice")).getLong(ID));
                } else {
                    resetEmpty();
                }
            }
            else {
                resetEmpty();
            }
        }
        DynamicObject declareChannel = this.getModel().getDataEntity().getDynamicObject(CHANNEL);

        DynamicObject declareType = this.getModel().getDataEntity().getDynamicObject("declaretype");
        /**
         * 申报日期是动态的，计算公式为申报所属期止+1个月，申报日期默认赋值为该动态值
         */
        Date ssqq = this.getModel().getDataEntity().getDate(SKSSQQ);
        Date ssqz = this.getModel().getDataEntity().getDate(SKSSQZ);

        // Default declare date is the month after the period end. Adding one month and then
        // reformatting through a yyyy-MM parse drops the day, so a period ending late in month 3
        // yields the start of month 4.
        if (ssqz != null) {
            this.getModel().beginInit();
            this.getModel().setValue(DEClARE_DATE, DateUtils.stringToDate(DateUtils.formatMonth(DateUtils.addMonth(ssqz, 1)),
                    "yyyy-MM"));
            this.getModel().endInit();
            this.getView().updateView(DEClARE_DATE);
        }
        //判断是否展示申报所属期字段
        if (declareChannel != null && DeclareDateDisplayConditionsEnum.meetRules(SupplierEnum.valueOfCode(declareChannel.getString(NUMBER)), null, null)) {
            this.getView().setVisible(true, new String[]{DEClARE_DATE});
            //根据不同的申报类型设置申报所属期展示字段
            if (declareType != null && ssqq != null && ssqz != null) {
                setDeclareDate(declareType.getString(NUMBER), ssqq, ssqz);
            }
        }
    }

    /**
     * 根据申报类型设置申报所属期
     * @param declareType   申报类型
     * @param ssqq 税款所属期开始
     * @param ssqz 税款所属期结束
     */
    public void setDeclareDate(String declareType,Date ssqq,Date ssqz) {
        // Picks the declare month from the period end. For yhs, qtsf_fsstysbb and qtsf_tysbb with
        // a start exactly equal to the end, the month is the period's own month; in every other
        // case it is the next month. For example, a one-day yhs period in month 5 gives month 5,
        // and a monthly period ending in month 5 gives month 6.
        if (StringUtils.isEmpty(declareType) || ssqq == null || ssqz == null) {
            return;
        }

        Set<String> singleDeclareType = new HashSet<>(16);

    singleDeclareType.add("yhs");
    singleDeclareType.add("qtsf_fsstysbb");
    singleDeclareType.add("qtsf_tysbb");
    IDataModel model = this.getModel();
    // Each branch closes the init block before updateView, so the new value is set without firing
    // propertyChanged.
    model.beginInit();

    if (!(singleDeclareType.contains(declareType) && ssqq.getTime() == ssqz.getTime())) {
        this.getModel().setValue(DEClARE_DATE, DateUtils.addMonth(DateUtils.stringToDate(DateUtils.formatMonth(ssqz),
                "yyyy-MM"),1));
        model.endInit();
        this.getView().updateView(DEClARE_DATE);
    } else {
        model.setValue(DEClARE_DATE, DateUtils.stringToDate(DateUtils.formatMonth(ssqz), "yyyy-MM"));
        model.endInit();
        this.getView().updateView(DEClARE_DATE);

    }
}

/**
 * Steps in order: archived duplicate check, period check, assembling the shared parameters, then
 * one record and job per document type. Any failed check returns and leaves the dialog open.
 */
@Override
public void click(EventObject evt) {

if (BTNOK.equals(((Control) evt.getSource()).getKey())) {
    if (checkFiling()) {
        return;
    }
    DynamicObject dataEntity = this.getModel().getDataEntity();
    // Relies on the org field being filled; checkFiling has already dereferenced it the same way.
    long oid = ((DynamicObject) dataEntity.get(ORG)).getLong(ID);
    Date   skssqqOfView = (Date) dataEntity.get(SKSSQQ);
    Date   skssqzOfView = (Date) dataEntity.get(SKSSQZ);
    String declareTypeNumber = getDeclareTypeFromView();
    // An empty declare type passes this check, so the period is validated only when a declare type
    // is chosen.
    if (!checkPeriodMatch(skssqqOfView, skssqzOfView, declareTypeNumber)) {
        return;
    }
    String skssqqStr = DateUtils.format(skssqqOfView);
    String skssqzStr = DateUtils.format(skssqzOfView);
    Date   skssqq    = skssqqOfView;
    Date   skssqz    = skssqzOfView;
    Date   sbqj      = getSbqjFromView();
    String sbqjStr   = DateUtils.formatMonth(sbqj);
    DynamicObject channelObj = dataEntity.getDynamicObject(CHANNEL);
    DynamicObjectCollection doctypes = dataEntity.getDynamicObjectCollection(DOC_TYPE);
    DynamicObject mapping = null;
    DynamicObject taxType = getTaxTypeFromView();
    // The template-to-tax-type mapping is consulted only for the QXY channel.
    if (SupplierEnum.QXY.getCode().equals(channelObj.getString(NUMBER))){
    	mapping = TemplateTaxtypeMappingBusiness.getMappingObjByTepType(declareTypeNumber);
    }
    
    // The loaded base records serve only as a gate. When none exist, nothing is submitted and the
    // dialog stays open.
    DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_base",
            MetadataUtil.getAllFieldString("tsate_declare_base"), null);
    DynamicObject mappingType = null;
    // Without a tax type on the form, a mapping that lists exactly one tax type supplies it; zero
    // or several leave it unset.
    if (taxType == null && mapping != null) {
     	DynamicObjectCollection taxtypes = mapping.getDynamicObjectCollection("taxtype");
        if (taxtypes.size() == 1) {
       	 mappingType = taxtypes.get(0);      
        }
        
   }
    if (objs != null && objs.length > 0) {
        // One map serves every iteration below. Later puts overwrite earlier keys, and the entries
        // keyed by each task type number build up, so each later submitJob call receives the map
        // with earlier types' entries still in it.
        Map<String, Object> paramMap = new HashMap<>(12);
        DynamicObject taxorg =
                BusinessDataServiceHelper.loadSingle(BASTAX_TAXORG, "unifiedsocialcode", new QFilter[]{new QFilter("id",
                        QCP.equals, oid)});
        paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
        paramMap.put(SKSSQQ, skssqqStr);
        paramMap.put(SKSSQZ, skssqzStr);
        paramMap.put("sbqj", sbqjStr);
        paramMap.put(ORG, oid);
       
        if (mappingType != null) {
        	paramMap.put(TAX_TYPE, mappingType.getString("fbasedataid.number"));
        }
        // Put after the mapped value, so a tax type picked on the form wins over the mapped one.
        if (taxType != null && taxType.getString(NUMBER) != null) {
            paramMap.put(TAX_TYPE, taxType.getString(NUMBER));
        }
        // 遍历凭证类型，每个凭证类型都发起一个下载申报记录单据
        for (DynamicObject typeObj : doctypes) {
            // The number is lowercased for the map key and the voucher type lookup, while
            // assembleDeclareRecord stores the task type's number as it is.
            String taskTypeNumber = typeObj.getDynamicObject("fbasedataid").getString("number").toLowerCase();
            String taskTypeName = typeObj.getDynamicObject("fbasedataid").getString("name");
            DynamicObject taskTypeDyn = typeObj.getDynamicObject("fbasedataid");
            paramMap.put("key", taskTypeNumber);
            paramMap.put("supplier", channelObj.getString(NUMBER));
            paramMap.put("voucherType", VoucherTypeEnum.getVoucherType(channelObj.getString(NUMBER), taskTypeNumber));
            paramMap.put(taskTypeNumber, taskTypeName);
            if (declareTypeNumber != null) {
            	paramMap.put("declareTypeNumber",declareTypeNumber);
            	paramMap.put("typeNumber",declareTypeNumber);
            }
            // Tax type id precedence: the form's tax type first, then the single mapped tax type,
            // otherwise null, which leaves the record's tax type unset.
            Long taxTypeId = (taxType == null)? null : taxType.getLong(ID);
            if (taxTypeId == null && mappingType != null) {
            	taxTypeId = mappingType.getLong("fbasedataid.id");
            }
            // For FCSCZTDSYS via QXY or YZF, each document type produces two records and two jobs,
            // one per tax type in FCTD_TAXTYPES. The record gets the tax type's base id, and the
            // taxtype and typeNumber keys get its code. continue skips the single-record path.
            if (DeclareTypeEnum.FCSCZTDSYS.getCode().equals(declareTypeNumber) &&
                    FCTD_SLIP_CHANNEL_NUMBERS.contains(paramMap.get("supplier"))) {
                for (DeclareTaxType taxtype : FCTD_TAXTYPES) {
                    long id = dealRecord(oid, sbqj, skssqq, skssqz, taskTypeDyn, channelObj, declareTypeNumber,
                            taxtype.getBaseTaxId());
                    paramMap.put("recordid", id);
                    paramMap.put(TAX_TYPE, taxtype.getBaseTaxCode());
                    paramMap.put("typeNumber",taxtype.getBaseTaxCode());
                    JobUtils.submitJob(paramMap);
                }
                continue;
            }
            long id = dealRecord(oid, sbqj, skssqq, skssqz, taskTypeDyn, channelObj, declareTypeNumber, taxTypeId);
            paramMap.put("recordid", id);

            JobUtils.submitJob(paramMap);
        }
        // Reached only when base records exist; the parent page receives message "true" and the
        // dialog closes.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("message", "true");
        this.getView().setReturnData(returnData);
        // 返回数据给父页面
        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }
}
}

/**
 * Returns the id of the record from the second save in assembleDeclareRecord.
 */
private Long dealRecord(Long orgId, Date sbqj, Date skssqq, Date skssqz, DynamicObject taskType, DynamicObject channelObj
        , String declareType, Long taxTypeId) {
DynamicObject[] dynamicObjects =
        assembleDeclareRecord(orgId, sbqj, skssqq, skssqz, taskType, channelObj, declareType, taxTypeId);
return dynamicObjects[0].getLong(ID);
}


/**
 * Builds a new record with execute status "1" and bill status "C". It saves once, asks the code
 * rule service for a billno using the saved object, then saves again and returns that result.
 */
private static DynamicObject[] assembleDeclareRecord(Long orgid, Date sbqj, Date skssqq, Date skssqz, DynamicObject taskObj,
                                                     DynamicObject channelObj, String declareType, Long taxTypeId) {
DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
dynamicObject.set(ORG, orgid);
dynamicObject.set("createtime", new Date());
dynamicObject.set("creator", RequestContext.get().getUserId());
dynamicObject.set("executestatus", "1");
dynamicObject.set("sbqj", sbqj);
// The channel is stored twice: its number in "channel" and its id in "declarechannel".
dynamicObject.set("channel", channelObj.getString(NUMBER));
dynamicObject.set("declarechannel", channelObj.getLong(ID));

dynamicObject.set("billstatus", "C");
dynamicObject.set("executetype", taskObj.getString(NUMBER));
dynamicObject.set("tasktype", taskObj.getLong(ID));
// Null period dates and an empty declare type are skipped rather than written, so those fields
// keep the new object's defaults.
if (skssqq != null) {
    dynamicObject.set(SKSSQQ, skssqq);
}
if (skssqz != null) {
    dynamicObject.set(SKSSQZ, skssqz);
}
if (StringUtils.isNotEmpty(declareType)) {
    dynamicObject.set("type", declareType);
}
if (taxTypeId != null) {
	dynamicObject.set(TAX_TYPE, taxTypeId);
}
DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
// 将单据编号更新
dynamicObject = objs[0];
ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
String number1 = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
dynamicObject.set("billno", number1);
return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
}


@Override
public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
// Branches on the field that opens the lookup; other registered fields keep their default list
// settings.
String fieldKey = beforeF7.getProperty().getName();
if (StringUtils.equals(fieldKey, DOC_TYPE)) {
    ListShowParameter ls = (ListShowParameter) beforeF7.getFormShowParameter();
    ls.setCaption(ResManager.loadKDString("凭证类型", "DeclareDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]));
} else if (StringUtils.equals(fieldKey, ORG)) {
    // 加入纳税主体过滤，只能选择纳税主体
    DynamicObject[] loads = BusinessDataServiceHelper.load(BASTAX_TAXORG, ID,
            new QFilter[]{new QFilter("istaxpayer", QCP.equals, "1")});
    if (loads != null && loads.length > 0) {
        List<Long> ids = Arrays.stream(loads).map(o -> o.getLong(ID)).collect(Collectors.toList());
        List<Long> perm = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            HasPermOrgResult tsate = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin",
                    ZLXZ_PER, RequestContext.get().getCurrUserId());
            if (tsate != null) {
                perm = tsate.getHasPermOrgs();
            }
            ids.retainAll(perm);
        }
        ListShowParameter ls = (ListShowParameter) beforeF7.getFormShowParameter();
        ls.getListFilterParameter().setFilter(new QFilter(ID, QCP.in, ids));
    }
} else if (StringUtils.equals(fieldKey, "taxtype")) {

    // The tax type list gets an enable filter, a validity window around the current time and the
    // channel's supported numbers, each passed through its own setFilter call.
    ListShowParameter ls = (ListShowParameter) beforeF7.getFormShowParameter();
    ls.getListFilterParameter().setFilter(new QFilter("enable", QCP.equals, "1"));
    Date now = new Date(); // 有效期间内
    ls.getListFilterParameter().setFilter(new QFilter("activedate", QCP.less_than, now));
    ls.getListFilterParameter().setFilter(new QFilter("expdate", QCP.large_equals, now));

    Set taxNumbers = getTaxTypesByChannelDownloadSupport(getChannelFromView());
    ls.getListFilterParameter().setFilter(new QFilter("number", QCP.in, taxNumbers));

}
}

/**
 * Resolves the parent tax authority of the given office and loads enabled channel configs for it
 * whose channel is enabled. It keeps only channels that appear in SbpzTypeEnum, then narrows the
 * channel lookup to them and defaults to the first one, which also narrows the document types.
 */
private void setChannel(String number, Long taxoffice) {
Long taxOfficeId = null;
//税务机关
if (taxoffice != null) {
    taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxoffice);
}
// 查询
QFilter qFilter = new QFilter("taxorgancopy.fbasedataid", QCP.in, taxOfficeId)
        .and("enable", QCP.equals, "1").and(new QFilter("declarechannel.enable", QCP.equals, "1"));

    DynamicObject[] channels = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL,
        "declarechannel", new QFilter[]{qFilter});
BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(CHANNEL);
if (channels != null && channels.length > 0) {
	
	List<String> pzChannels = Arrays.stream(SbpzTypeEnum.values()).map(o -> o.getChannel()).collect(Collectors.toList());
	// Collecting into a Set means the default "first" channel follows the set's iteration order,
	// not the query order.
	Set<DynamicObject> data = Arrays.stream(channels).filter(c -> pzChannels.contains(c.getDynamicObject("declarechannel").getString(NUMBER))).collect(Collectors.toSet());
	List<DynamicObject> comboItems = new ArrayList<>(data);
	if(CollectionUtils.isNotEmpty(comboItems)) {
	    
	    //此处是为了过滤掉原有的下拉列表条目
	    List<Long> pkIds = comboItems.stream().map(o -> o.getDynamicObject("declarechannel").getLong(ID)).collect(Collectors.toList());
	    basedataEdit.setQFilter(new QFilter(ID, QCP.in, pkIds).and(new QFilter("enable", QCP.equals, "1")));
	    // 设置默认值为第一个
	    this.getModel().setValue(CHANNEL, comboItems.get(0).getDynamicObject("declarechannel").getLong(ID));
	    setDoctype(comboItems.get(0).getDynamicObject("declarechannel").getString(NUMBER));
	}
} else {
    resetEmpty();
}
}
/**
 * SbpzTypeEnum gives the channel's document type numbers as one comma-separated string. The lookup
 * is limited to those numbers when enabled, and to id -1 when the channel is unknown.
 */
private void setDoctype(String channel) {
MulBasedataEdit basedataEdit = (MulBasedataEdit) this.getView().getControl(DOC_TYPE);
SbpzTypeEnum sbpzType = SbpzTypeEnum.getSbpzTypeEnumByChannel(channel);
if(sbpzType != null) {
	String sbtypes = sbpzType.getType();
	String[] types = sbtypes.split(",");
	basedataEdit.setQFilter(new QFilter(NUMBER, QCP.in, types).and(new QFilter("enable", QCP.equals, "1")));
}else {
    basedataEdit.setQFilter(new QFilter(ID, QCP.equals, -1L));
}
}

private String getDeclareTypeFromView() {
DynamicObject dataEntity = this.getModel().getDataEntity();
DynamicObject types = (DynamicObject) dataEntity.get("declaretype");
if (types == null) {
    return null;
}
return types.getString(NUMBER);
}

/**
 * Maps each multi-basedata row to its base record's number; callers use the list for the "wspz"
 * check.
 */
private List<String> getTaskTypeFromView() {
DynamicObject dataEntity = this.getModel().getDataEntity();
MulBasedataDynamicObjectCollection types = (MulBasedataDynamicObjectCollection) dataEntity.get(DOC_TYPE);
return types.stream()
        .map(type -> {
            DynamicObject dyn = (DynamicObject) type.get("fbasedataid");
            return dyn.getString(NUMBER);
        })
        .collect(Collectors.toList());
}

private String getChannelFromView() {
DynamicObject dataEntity = this.getModel().getDataEntity();
DynamicObject channel = (DynamicObject) dataEntity.get(CHANNEL);
if (channel != null) {
    return channel.getString(NUMBER);
}
return null;
}

//设置是否可见
private void taxTypeSetting() {
String channelNumber = getChannelFromView();
List<String> taskTypeNumbers = getTaskTypeFromView();
BasedataEdit ctl = (BasedataEdit) getView().getControl(TAX_TYPE);
Optional<String> opt = taskTypeNumbers.stream().filter(number -> "wspz".equalsIgnoreCase(number)).findFirst();
if (opt.isPresent()) {
    Set taxtypes = getTaxTypesByChannelDownloadSupport(channelNumber);
    if (taxtypes.size() > 0) {
        ctl.setMustInput(true);
        this.getView().setEnable(true, new String[]{TAX_TYPE});
        this.getView().setVisible(true, new String[]{TAX_TYPE});
    } else {
        ctl.setMustInput(false);
        this.getView().setEnable(false, new String[]{TAX_TYPE});
        this.getView().setVisible(false, new String[]{TAX_TYPE});
    }
} else {
    ctl.setMustInput(false);
    this.getView().setEnable(false, new String[]{TAX_TYPE});
    this.getView().setVisible(false, new String[]{TAX_TYPE});
}


}

/**
 *  申报类型设置
 */
private void declareTypeSetting() {
String channelNumber = getChannelFromView();
BasedataEdit declareTypesCtl = (BasedataEdit) getView().getControl(FILD_DECLARETYPES);
if(channelNumber == null) {
	channelNumber = "none";
}
Set<String> types = getDeclareTypesByChannelDownloadSupport(channelNumber);
if(types.size() > 0) {
    getView().setVisible(true,  new String[]{FILD_DECLARETYPES});
    getView().setEnable(true,  new String[]{FILD_DECLARETYPES});
    declareTypesCtl.setMustInput(true);
    declareTypesCtl.setQFilter(new QFilter("number", QCP.in, types));
}else {
    getView().setVisible(false,  new String[]{FILD_DECLARETYPES});
    getView().setEnable(false,  new String[]{FILD_DECLARETYPES});
    declareTypesCtl.setMustInput(false);
}
}
/**
 * Returns an empty set when the supplier has no declare type support entry, which hides the
 * declare type field.
 */
private Set getDeclareTypesByChannelDownloadSupport(String channelNumber) {
Set<String> sets = new HashSet<>(4);
SupplierEnum supplier = SupplierEnum.valueOfCode(channelNumber);
ChannelDeclareTypeSupportEnum declareTypeSupportEnum = ChannelDeclareTypeSupportEnum.valueOfSupplier(supplier);
if (declareTypeSupportEnum != null) {
	sets.addAll(Arrays.asList(declareTypeSupportEnum.getDeclareTypes()));
}
return sets;
}

/**
     * 凭证渠道支持的相关文件下载的事宣类型
     * @param channelNumber 凭证渠道编码
     * @return 返回渠道支持的事宣类型编码集
     */
private Set getTaxTypesByChannelDownloadSupport(String channelNumber) {
Set<String> sets = new HashSet<>(4);
SupplierEnum supplier = SupplierEnum.valueOfCode(channelNumber);
ChannelTaxTypeSupportEnum taxTypeSupportEnum = ChannelTaxTypeSupportEnum.valueOfSupplier(supplier);
if (taxTypeSupportEnum != null) {
	sets.addAll(Arrays.asList(taxTypeSupportEnum.getTaxTypes()));
}
return sets;
}


/**
 * Returns true to block the download when matching records already exist, are archived ("1"), and
 * have the same start and end day as the form's period. The query filters by org, period, document
 * type names, declare type id and tax type id.
 */
private Boolean checkFiling() {
DynamicObject dataEntity = this.getModel().getDataEntity();
DynamicObjectCollection taskTypeObjs = dataEntity.getDynamicObjectCollection("tasktype");
Long orgId = ((DynamicObject) dataEntity.get("org")).getLong("id");
//申报所属期
getSbqjFromView();
Date[] skssq = getSkssqFromView();
//当前所有下载凭证类型名称
List<String> pzTypeNameList = taskTypeObjs.stream().map(item -> item.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList());
List<String> declaretypeList = new ArrayList<>(8);
DynamicObject declareTypeObj = dataEntity.getDynamicObject("declaretype");
if(declareTypeObj != null) {
    // The declare type is passed as an id string, while tax types are passed as Long ids.
    declaretypeList.add(declareTypeObj.getString("id"));
}
List<Long> taxtypeIds = new ArrayList<>();
DynamicObject taxtypeDyn = getTaxTypeFromView();
if(taxtypeDyn != null) {
    taxtypeIds.add(taxtypeDyn.getLong("id"));
}
//当前所选纳税人所有已申报凭证记录
DynamicObjectCollection dyns = TsateSbpzBusiness.getRecord(orgId, skssq[0], skssq[1], null, pzTypeNameList, declaretypeList, taxtypeIds);
//当前税款所属期和已存在凭证记录税款所属期相同并且已归档（反归档后才能重新导入）
List<DynamicObject> list = dyns.stream().filter(item -> {
        boolean flag = "1".equals(item.getString("isarchive")) && DateUtils.compareDay(skssq[0], item.getDate("skssqq")) && DateUtils.compareDay(skssq[1], item.getDate("skssqz"));
        return flag;
        }).collect(Collectors.toList());

if (CollectionUtils.isNotEmpty(list)) {
String nsrmc = ((DynamicObject) dataEntity.get("org")).getString("name");
StringBuilder warning = new StringBuilder();
StringBuilder taskTypeNames = new StringBuilder();
// Each name is prefixed with a comma, and substring(1) drops the leading one; the list is
// non-empty here, so the builder is never empty.
list.stream().forEach(item -> taskTypeNames.append(",").append(item.getString("name")));
warning.append("【").append(nsrmc).append("】").append("【").append(DateUtils.format(skssq[0])).
        append("~").append(DateUtils.format(skssq[1])).append("】")
        .append(ResManager.loadKDString("已存在", "DeclareDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]))
        .append("【").append(taskTypeNames.substring(1)).append("】")
        .append(ResManager.loadKDString("数据且已归档，请反归档后再进行直连下载操作", "DeclareDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]));
this.getView().showErrorNotification(warning.toString());
}


return list.size() > 0;
}

/**
 * The declare date field supplies the sbqj value used for records and job parameters.
 */
private Date getSbqjFromView() {
DynamicObject dataEntity = this.getModel().getDataEntity();
return dataEntity.getDate("declaredate");
}

private Date[] getSkssqFromView() {
DynamicObject dataEntity = this.getModel().getDataEntity();
Date skssqq = (Date) dataEntity.get("skssqq");
Date skssqz = (Date) dataEntity.get("skssqz");
return new Date[]{skssqq, skssqz};
}

private DynamicObject getTaxTypeFromView() {
DynamicObject dataEntity = this.getModel().getDataEntity();
DynamicObject taxType = (DynamicObject) dataEntity.get("taxtype");
return taxType;
}

/**
 * Derives the period type from the two dates and checks it against the types allowed for the
 * declare type. A null list means the declare type is unsupported.
 */
private boolean checkPeriodMatch(Date skssqq, Date skssqz, String declareType) {
if (StringUtils.isEmpty(declareType)) {
	return true;
}
TaxPeriodType periodType = TaxUtil.getTaxPeriodType(skssqq, skssqz);
List<TaxPeriodType> supportPeriodByTaxType = TaxSupportPeriodEnum.getSupportPeriodByTaxType(declareType);
if(supportPeriodByTaxType == null){
    this.getView().showErrorNotification(ResManager.loadKDString("该税种暂未支持。", "DeclareDownloadPlugin_7", "taxc-tsate-formplugin", new Object[0]));
	return false;
}
if (!supportPeriodByTaxType.contains(periodType)) {
	StringBuilder message = new StringBuilder();
	message.append(ResManager.loadKDString("所属税期需为", "DeclareDownloadPlugin_11", "taxc-tsate-formplugin", new Object[0]));
	// Joins the allowed tips with "、", replaces the last separator with "或" and ends with "。". For
	// tips A, B, C the text is "A、B或C。"; a single tip gives "A。", since count 0 skips the "或".
	Iterator<TaxPeriodType> iterator = supportPeriodByTaxType.iterator();
    int count = 0;
	while(iterator.hasNext()) {
		String tip = iterator.next().getTip();
        if (!iterator.hasNext() && count>0) {
            message.setLength(message.length() - 1);
            message.append(ResManager.loadKDString("或", "DeclareDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
        }
        message.append(tip);
		if(iterator.hasNext()) {
			message.append(ResManager.loadKDString("、", "DeclareDownloadPlugin_8", "taxc-tsate-formplugin", new Object[0]));
		}else {
			message.append(ResManager.loadKDString("。", "DeclareDownloadPlugin_9", "taxc-tsate-formplugin", new Object[0]));
		}

        count++;
	}

	this.getView().showErrorNotification(message.toString());
	return false;
}
return true;
}

}
