/*
 * Shared base for the declaration-return services. It reads the channel each organization has
 * configured and checks a return's channel against getSupportSuppliers(). It checks that the
 * return's organization is an enabled tax subject, and it creates or reuses the task record that a
 * dispatched job points at. Validation methods add errors to a map keyed by return id, and
 * validateSupplierConfig also appends passing returns to the caller's list. Every error text
 * starts with getDeclareDescr, and per-return outcomes use the sbbid/isfail/failmsg map from
 * genTaskExecuteInfo.
 */
package kd.taxc.tsate.business.declare;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.ISupplierSupport;
import kd.taxc.tsate.business.declare.api.ITsateDeclareBaseService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报类服务（直连申报、缴款、作废、同步作废状态、预约缴款、市综平台）的公共基类：
 * 组织与渠道校验、申报记录生成、执行结果组装
 */
public abstract class TsateBaseDeclareService implements ITsateDeclareBaseService, ISupplierSupport {

    /**
     * Entity for task records; assembleDeclareRecord both queries and saves it, and the tests read
     * it back by sbbid.
     */
    private static final String ENTITY_RECORD = "tsate_declare_record";

    /**
     * 组织的申报渠道配置（纳税主体、启用组织，启用的渠道配置），按组织id分组
     */
    protected Map<Long, Map<String, Object>> getOrgChannelConfigFromCache(List<Long> orgIds) {
        // The result is keyed by organization id, and getSupplierFromConfig reads its
        // "channelinfos" list from each entry.
        return TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
    }

    /**
     * 组织渠道配置中的全部申报渠道
     */
    protected Collection<SupplierEnum> getSupplierFromConfig(Map<Long, Map<String, Object>> channelConfigs, Long orgId) {
        // A linked set keeps channels in configuration order and keeps a channel that is listed
        // twice only once.
        Set<SupplierEnum> suppliers = new LinkedHashSet<>(4);
        Map<String, Object> orgConfig = channelConfigs.get(orgId);
        // An organization with no entry, or no channel list, gives an empty set rather than null.
        if (orgConfig == null || orgConfig.get("channelinfos") == null) {
            return suppliers;
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) orgConfig.get("channelinfos")) {
            // A channel number for which valueOfCode returns null is skipped instead of being
            // added as null.
            SupplierEnum supplier = SupplierEnum.valueOfCode((String) item.get("channelnumber"));
            if (supplier != null) {
                suppliers.add(supplier);
            }
        }
        return suppliers;
    }

    /**
     * 校验申报表的申报渠道是否已配置且本服务支持；通过的申报表放入 tobeSend
     *
     * @return key:申报表id，value:错误信息
     */
    protected Map<Long, String> validateSupplierConfig(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers,
                                                       List<DynamicObject> tobeSend) {
        // Only failing returns get an entry; a return that passes has no key here.
        Map<Long, String> erros = new HashMap<>(8);
        // The subclass's supported channels are read once for the whole batch.
        Set<SupplierEnum> supports = getSupportSuppliers();
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            SupplierEnum supplier = declareSuppliers.get(declareId);
            // No channel was resolved for this return id, for example the unconfigured return in
            // the direct-declare test, so the message ends with "not configured".
            if (supplier == null) {
                erros.put(declareId, getDeclareDescr(declare).append(" ").append(ResManager.loadKDString(
                        "未配置申报渠道。", "TsateBaseDeclareService_0", "taxc-tsate-business", new Object[0])).toString());
            } else if (!supports.contains(supplier)) {
                // The channel is known but this service does not handle it, as when the cancel
                // test sends a channel that cannot void.
                erros.put(declareId, getDeclareDescr(declare).append(" ").append(ResManager.loadKDString(
                        "所配置的申报渠道不支持该操作。", "TsateBaseDeclareService_1", "taxc-tsate-business", new Object[0])).toString());
            } else {
                // tobeSend belongs to the caller and is only appended to, never cleared.
                tobeSend.add(declare);
            }
        }
        return erros;
    }

    /**
     * 校验申报表的组织是否为启用的纳税主体，不是则记录错误信息
     */
    protected void validateOrgSubject(List<DynamicObject> declares, Map<Long, String> erros) {
        // Null org ids are dropped and duplicates are merged before the single lookup.
        List<Long> orgIds = declares.stream().map(declare -> getPropertyIdFromDeclare(declare, "org"))
                .filter(id -> id != null).distinct().collect(Collectors.toList());
        DynamicObjectCollection taxOrgs = BastaxTaxorgBusiness.getByIds(orgIds, true, true);
        Set<Long> validOrgIds = taxOrgs.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject declare : declares) {
            // A return with no org gives null, which is never in the set, so it is reported too.
            // put replaces any earlier message for the same id.
            if (!validOrgIds.contains(getPropertyIdFromDeclare(declare, "org"))) {
                erros.put(declare.getLong("id"), getDeclareDescr(declare).append(" ").append(ResManager.loadKDString(
                        "申报组织不是启用的纳税主体，不能操作。", "TsateBaseDeclareService_2", "taxc-tsate-business", new Object[0])).toString());
            }
        }
    }

    /**
     * 申报表描述：组织 所属期起 至 所属期止 申报类型
     */
    protected StringBuilder getDeclareDescr(DynamicObject declare) {
        // A missing org prints as an empty name instead of failing.
        DynamicObject org = declare.getDynamicObject("org");
        String type = declare.getString("type");
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);
        // When the type code has no DeclareTypeEnum entry, the raw code is printed. A
        // StringBuilder is returned so callers can append the reason.
        return new StringBuilder(String.format("%s %s 至 %s %s", org == null ? "" : org.getString("name"),
                DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
                DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE),
                declareType == null ? type : declareType.getName()));
    }

    /**
     * 单张申报表的执行结果
     */
    protected Map<String, Object> genTaskExecuteInfo(Long declareId, Boolean isFail, String msg) {
        // The keys are the ones the tests read: sbbid to index results, isfail, and failmsg.
        Map<String, Object> info = new HashMap<>(4);
        info.put("sbbid", declareId);
        info.put("isfail", isFail);
        info.put("failmsg", msg);
        return info;
    }

    /**
     * 生成申报表的任务记录：已有执行中的同类记录则刷新时间后复用，否则新建
     *
     * @param executeType 任务类型编码：ZLSB、ZLJK、SBZF、TBZT
     */
    protected DynamicObject assembleDeclareRecord(DynamicObject declare, String executeType) {
        // A record is reused only when it is still executing (status "1") for the same return id,
        // held as a string, and the same task type number.
        QFilter filter = new QFilter("executestatus", "=", "1").and("sbbid", "=", declare.getString("id"))
                .and("tasktype.number", "=", executeType);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_RECORD), new QFilter[]{filter});
        if (record != null) {
            // On reuse, the times and creator are reset to now and the current user; org, period,
            // channel and bill number stay as they were.
            record.set("modifytime", new Date());
            record.set("createtime", new Date());
            record.set("creator", RequestContext.get().getUserId());
        } else {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY_RECORD);
            record.set("org", getPropertyIdFromDeclare(declare, "org"));
            record.set("skssqq", declare.getDate("skssqq"));
            record.set("skssqz", declare.getDate("skssqz"));
            record.set("createtime", new Date());
            record.set("creator", RequestContext.get().getUserId());
            record.set("executestatus", "1");
            record.set("type", declare.getString("type"));
            record.set("billstatus", "C");
            record.set("sbbid", declare.getString("id"));
            // The task type is looked up by number; if none is found, executetype and tasktype are
            // left unset.
            DynamicObject taskType = BusinessDataServiceHelper.loadSingleFromCache("tsate_tasktype",
                    MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", executeType)});
            if (taskType != null) {
                record.set("executetype", executeType);
                record.set("tasktype", taskType.getLong("id"));
            }
            // The channel resolved for the return fills both the channel number and the
            // declarechannel id.
            DynamicObject channel = CommonInfoUtil.getChannel(declare.getLong("id"));
            if (channel != null) {
                record.set("channel", channel.getDynamicObject("declarechannel").getString("number"));
                record.set("declarechannel", channel.getDynamicObject("declarechannel").getLong("id"));
            }
            // The bill number is generated last, after the fields above are set on the record
            // passed to the code rule.
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            record.set("billno", codeRuleService.getNumber(ENTITY_RECORD, record, null));
        }
        // The saved record is returned; the tests check that its id is what jobs carry as
        // recordid.
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    /**
     * 申报表基础资料属性的id（属性值为对象或id）
     */
    protected Long getPropertyIdFromDeclare(DynamicObject declare, String property) {
        // The property may hold an object or a bare id. Otherwise the value is parsed as text, so
        // "42" becomes 42L and non-numeric text throws NumberFormatException.
        Object value = declare.get(property);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return Long.valueOf(value.toString());
    }
}
