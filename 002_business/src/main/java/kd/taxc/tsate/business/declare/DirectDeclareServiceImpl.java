/*
 * Validates and submits direct (主动) declarations as channel jobs. validateDeclareData gathers
 * blocking, risk and confirmation-dialog messages and flattens them into one map per affected
 * declaration id. sendTask filters declarations by channel supplier, marks the rest as submitted
 * and writes a ZLSB record for each. For general declaration forms on the SZYH channel, sendTask
 * also submits a matching companion form found by dealTysbb and links it through relationid in the
 * job parameters. Jobs go out in one batch, and the result lists channel errors, save failures and
 * successes per declaration id.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.IDirectDeclareService;
import kd.taxc.tsate.business.declare.validete.helper.DeclareValidateService;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.JobUtils;

/**
 *
 * 功能描述：处理主动申报流程
 */
public class DirectDeclareServiceImpl extends TsateBaseDeclareService implements IDirectDeclareService {
	private static Log LOGGER = LogFactory.getLog(DirectDeclareServiceImpl.class);


	/**
	 * 查找需要合并申报的通用申报表/非正常通用申报表
	 *
	 * @return 需合并的申报表，未找到或通道不是市综时返回 null
	 */
	private DynamicObject dealTysbb(DynamicObject declare) {
		// The submit path uses this overload, so only companions with billstatus "C" are
		// considered.
		return dealTysbb(declare, false);
	}

	/**
	 * Looks up the counterpart general form of the same organisation: a qtsf_fsstysbb form
	 * searches for qtsf_tysbb, and any other type searches for qtsf_fsstysbb. It returns null when
	 * the declaration is null, nothing matches, the companion has no channel, its channel is not
	 * SZYH or any exception occurs; the caller treats null as "no merge".
	 */
	private DynamicObject dealTysbb(DynamicObject declare, boolean isValidate) {
		try {
			if (declare == null) {
				return null;
			}
			//主申报表
			DynamicObject org = declare.getDynamicObject("org");
			Date skssqq = declare.getDate("skssqq");
			Date skssqz = declare.getDate("skssqz");

			QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
			QFilter billstatusFilter = null;
			// When isValidate is true the billstatus filter stays null and is passed that way in
			// the filter array.
			if (!isValidate) {
				billstatusFilter = new QFilter("billstatus", "=", "C");
			}
			// Only companions that are not yet declared and whose declaretype is not "0" qualify.
			QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
			QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=", "declared");

			QFilter typeFilter;
			if ("qtsf_fsstysbb".equals(declare.getString("type"))) {
				typeFilter = new QFilter("type", "=", "qtsf_tysbb");
			} else {
				typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
			}

			// The companion's period must lie inside the main form's period. For a quarterly main
			// form, a monthly companion that starts and ends within that quarter matches, while
			// one ending after the quarter does not.
			QFilter skssqqzFilter = new QFilter("skssqq",">=", skssqq).and( new QFilter("skssqz", "<=", skssqz));

			DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list",
					MetadataUtil.getAllFieldString("tsate_declare_query_list"),
					new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, delcareStatusQfilter});

			if (tysbDeclare == null) {
				return null;
			}
			//查询申报通道是否为市综申报
			DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
			if (channelObj == null) {
				return null;
			}
			// The companion's channel number is compared with the SZYH code, so a companion filed
			// through any other channel is not merged.
			String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
			if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
				return null;
			}

			return tysbDeclare;
		} catch (Exception e) {
			LOGGER.error(ResManager.loadKDString("合并处理失败", "DirectDeclareServiceImpl_0", "taxc-tsate-formplugin"));
			return null;
		}
	}


	@Override
    public List<Map<String, Object>> validateDeclareData(List<Long> declareIds){
        QFilter filter = new QFilter("id","in",declareIds);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});

        Map<Long, String> failMsgs = new HashMap<>(8);
        Map<Long, String> riskMsgs = new HashMap<>(8);
        Map<Long, String> dialogMsgs = new HashMap<>(8);
        //跨组织申报报错
        validateOrgSubject(Arrays.asList(declares), failMsgs);
        // An organisation-subject failure returns at once with empty risk and dialog maps, so
        // channel, risk and dialog checks run only when every declaration passes.
        if(failMsgs.size() > 0){
            return getValidateResult(failMsgs, riskMsgs, dialogMsgs);
        }
        Map<Long, SupplierEnum> declareChannels = TsateChannelBusiness.getDeclareChannel(declareIds);
        //主动申报: 预警，阻断，反馈
        DeclareValidateService.validateDeclareData(Arrays.asList(declares),declareChannels, failMsgs, riskMsgs);
        // Dialog messages are collected separately from fail and risk messages, so one declaration
        // can carry all three.
        validateDialog(Arrays.asList(declares), dialogMsgs);

		return getValidateResult(failMsgs, riskMsgs, dialogMsgs);
    }

	/**
	 * Builds one entry for each id found in any of the three maps, with isfail, isrisk and
	 * isdialog flags and each present message with line separators removed. For example, an id
	 * found only in riskMsgs yields isfail false, isrisk true, isdialog false and a single riskmsg
	 * key.
	 */
	private List<Map<String, Object>> getValidateResult(Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<Long, String> dialogMsgs) {
		List<Map<String, Object>> validateInfos = new ArrayList<>(8);
		Set<Long> notifyDeclareId = new HashSet<>(8);
		notifyDeclareId.addAll(failMsgs.keySet());
		notifyDeclareId.addAll(riskMsgs.keySet());
		notifyDeclareId.addAll(dialogMsgs.keySet());

		for(Long declareId : notifyDeclareId){
			Map<String, Object> info = new HashMap<>(8);
			boolean isfail = false;
			boolean isrisk = false;
			boolean isdialog = false;
			if(failMsgs.containsKey(declareId)){
				isfail = true;
				info.put("failmsg", removeSeperator(failMsgs.get(declareId)));
			}

			if(riskMsgs.containsKey(declareId)){
				isrisk = true;
				info.put("riskmsg", removeSeperator(riskMsgs.get(declareId)));
			}

			if(dialogMsgs.containsKey(declareId)){
				isdialog = true;
				info.put("dialogmsg", removeSeperator(dialogMsgs.get(declareId)));
			}
			info.put("isfail", isfail);
			info.put("isrisk", isrisk);
			info.put("isdialog", isdialog);
			info.put("sbbid", declareId);
			validateInfos.add(info);
		}

		return validateInfos;
    }

	private String removeSeperator(String str) {
		return  str.replaceAll(System.lineSeparator(), "");
	}

	/**
	 * Declarations returned by the popup query need the user to confirm, because the message warns
	 * that tax-bureau feedback is not configured. Each one gets a message built from its
	 * description.
	 */
	private void validateDialog(List<DynamicObject> declares, Map<Long, String> dialogMsgs) {
		List<Long> ids = declares.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
		List<Long> tobeSetList = TasteDeclarePopupBusiness.querySbbIdsWithPopup(ids);
		Set<Long> tobeSetIds = new HashSet<>(8);
		tobeSetIds.addAll(tobeSetList);

		for (DynamicObject declare : declares){
			Long declareId = declare.getLong("id");
			if(tobeSetIds.contains(declareId)){
				//需要弹窗确认的申报表
				StringBuilder dialogMsg = new StringBuilder();
				dialogMsg.append(getDeclareDescr(declare)).append(" 未配置税局反馈信息可能导致申报失败，确认继续申报吗？");
				dialogMsgs.put(declareId, dialogMsg.toString());
			}
		}
	}

	@Override
	public boolean support(List<Long> orgIds) {
       // Direct declaration is offered for any organisation list, without reading channel
       // configuration.
       return true;

	}


	@Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds){
        QFilter filter = new QFilter("id","in",declareIds);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});

        //通道不支持的申报错误处理
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannel(declareIds);
        List<DynamicObject> tobeSend = new ArrayList<>(8);
        // Same channel split as for cancellation: unsupported declarations go to erros and the
        // rest to tobeSend.
        Map<Long, String> erros = validateSupplierConfig(Arrays.asList(declares), declareSupplers, tobeSend);

        //创建申报记录
		List<DynamicObject> records = new ArrayList<>(8);
		List<DynamicObject> relationRecords = new ArrayList<>(8);
		Map<Long, Long> relationRecordIds = new HashMap<>(8);
		// Fills records with one ZLSB record per saved main declaration, relationRecords with the
		// companion records, and relationRecordIds with each main id mapped to its companion's
		// declaration id. All three must be filled before getTaskParams reads them.
		saveDeclareStatusAndRecord(tobeSend, records, relationRecords, relationRecordIds, declareSupplers);

		//准备任务参数
		List<Map<String, Object>> params = getTaskParams(records, relationRecordIds);

        //提交任务
        JobUtils.submitJobs(params);

        List<Map<String, Object>> result = new ArrayList<>(8);
        for (Map.Entry erro : erros.entrySet()) {
            Long declareId = (Long) erro.getKey();
            String erroMsg = (String) erro.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg));
        }

        // A declaration that passed the channel check but has no record failed while saving, so it
        // is reported as failed. Record sbbid values are strings, hence the String.valueOf
        // comparison.
        Set<String> recordSbbids = records.stream().map(record -> record.getString("sbbid")).collect(Collectors.toSet());
        for (DynamicObject pass : tobeSend){
            Long declareId = pass.getLong("id");
            if (!recordSbbids.contains(String.valueOf(declareId))) {
                result.add(genTaskExecuteInfo(declareId, true, ResManager.loadKDString("失败", "DirectDeclareServiceImpl_8", "taxc-tsate-business")));
                continue;
            }
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "DirectDeclareServiceImpl_7", "taxc-tsate-business")));
        }

        return result;
    };


	//申报接口
	public static List<Map<String, Object>> sendTaskBusines(String sbbid) {

		// Wraps a single string id for callers. A non-numeric sbbid throws NumberFormatException
		// from Long.parseLong before anything is loaded.
		return new DirectDeclareServiceImpl().sendTask(Collections.singletonList(Long.parseLong(sbbid)));
	}

	/**
	 * For each declaration, sets status "submitted", declaretype "1", the current user as declarer
	 * and the current time as sbrq. It then merges an SZYH companion for general forms and creates
	 * the declaration's record. Everything collected is written by one update after the loop, so
	 * nothing is saved until the loop ends.
	 */
	private void saveDeclareStatusAndRecord(List<DynamicObject> declares, List<DynamicObject> records, List<DynamicObject> relationRecords, Map<Long, Long> relationDeclareIds, Map<Long, SupplierEnum> declareSuppliers) {
		// 更新申报状态并生成申报记录
		List<DynamicObject> declarsFull = new ArrayList<>(8);
		List<DynamicObject> tysbObjs = new ArrayList<>();

		for (DynamicObject declare : declares) {
			Long declareId = declare.getLong("id");
			try {

				//主动申报直接更改申报状态为已提交
				declare.set("declarestatus", "submitted");
				declare.set("declaretype", "1");
				declare.set("declarer", RequestContext.get().getUserId());
				declare.set("declaretype", "1");
				declare.set("sbrq", new Date());

				//申报通道为调用市综接口时，合并通用申报表进行申报
				SupplierEnum supplier = declareSuppliers.get(declareId);
				if (("qtsf_tysbb".equals(declare.getString("type")) || "qtsf_fsstysbb".equals(declare.getString("type")))
						&& SupplierEnum.SZYH == supplier) {

					DynamicObject tysbbDeclare = dealTysbb(declare);

					if(tysbbDeclare != null){

						//主动申报直接更改申报状态为已提交
						tysbbDeclare.set("declarestatus", "submitted");
						tysbbDeclare.set("declaretype", "1");
						tysbbDeclare.set("declarer", RequestContext.get().getUserId());
						tysbbDeclare.set("declaretype", "1");
						tysbbDeclare.set("sbrq", new Date());
						tysbObjs.add(tysbbDeclare);
						// The companion gets its own ZLSB record, and its declaration id is mapped
						// from the main id so getTaskParams can pass it as relationid.
						DynamicObject tysbRecord = assembleDeclareRecord(tysbbDeclare, "ZLSB");
						relationRecords.add(tysbRecord);
						relationDeclareIds.put(declareId, tysbbDeclare.getLong("id"));
					}
				}

				// 生成申报记录
				DynamicObject record = assembleDeclareRecord(declare, "ZLSB");

				records.add(record);
				declarsFull.add(declare);
				declarsFull.addAll(tysbObjs);
			}catch (Exception e){
				// On failure the pending companions are discarded so they are not saved with this
				// declaration. The declaration is left out of declarsFull, and because it has no
				// entry in records, sendTask reports it as failed.
				tysbObjs.clear();
				LOGGER.error("invokeBizSerivce error:"+e);
			}
		}
		// 更新申报表数据
		SaveServiceHelper.update(declarsFull.toArray(new DynamicObject[] {}));

	}

	/**
	 * Builds one job parameter map per main record, using the record's sbbid as businessId and the
	 * record id as recordid. Companion records get no job of their own; a main declaration that
	 * has a companion carries that companion's declaration id as relationid.
	 */
	private List<Map<String, Object>> getTaskParams(List<DynamicObject> records, Map<Long, Long> declareRelationId){
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(8);


		for(DynamicObject record : records){

			String sbbid = record.getString("sbbid");
			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
			paramMap.put("transrc",ExecuteTypeEnums.ZLSB.getKey());
			paramMap.put("businessId",sbbid);
			paramMap.put("isQuery",false);
			paramMap.put("operationType",ExecuteTypeEnums.ZLSB.getKey());
			Long recordId = record.getLong("id");
			paramMap.put("recordid", recordId);
			paramMap.put("key", ExecuteTypeEnums.ZLSB.getKey());
			if(declareRelationId.containsKey(Long.parseLong(sbbid))) {
				paramMap.put("relationid", declareRelationId.get(Long.parseLong(sbbid)));
			}
			params.add(paramMap);
		}

		return params;
	}

	@Override
	public Set<SupplierEnum> getSupportSuppliers() {
		// Eight suppliers accept direct declarations, a wider set than the three allowed for
		// cancellation.
		Set<SupplierEnum> sets = new HashSet<>(8);
		sets.add(SupplierEnum.YZF);
		sets.add(SupplierEnum.GXSJ);
		sets.add(SupplierEnum.SZYH);
		sets.add(SupplierEnum.CLOUDCC);
		sets.add(SupplierEnum.ZWY);
		sets.add(SupplierEnum.GZDZSJ);
		sets.add(SupplierEnum.HBDZSJ);
		sets.add(SupplierEnum.QXY);
		return sets;
	}

	/**
	 * If the status code maps to no PoppupStatusEnum, valueOfCode gives null and nothing is
	 * updated. Otherwise the popup status of the given declarations is set to the matched value.
	 */
	public void setDialogStatus(List<Long> declareIds, String status){
		PoppupStatusEnum statusEnum = PoppupStatusEnum.valueOfCode(status);
		if(statusEnum != null){
			TasteDeclarePopupBusiness.updatePopupDataStatusBySbbids(declareIds, statusEnum);
		}
	}
}
