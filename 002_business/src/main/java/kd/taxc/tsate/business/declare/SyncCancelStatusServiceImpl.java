/*
 * Queues jobs that fetch the tax bureau's cancellation status for declarations. support pools the
 * channel suppliers configured for the given orgs and checks them against the supported set.
 * validateSyncCancelData reloads the declarations and checks the org subject first, then the
 * declaration and payment status. sendTask reloads the declarations and picks a supplier for each
 * one. It then splits them into errors and a send list, builds one record and one job parameter
 * map per sendable declaration, submits the jobs, and returns one result entry per declaration.
 */
package kd.taxc.tsate.business.declare;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.api.ISyncCancelStatusService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * 同步税局作废状态业务实现
 */
public class SyncCancelStatusServiceImpl extends TsateBaseDeclareService implements ISyncCancelStatusService {
	private static Log LOGGER = LogFactory.getLog(SyncCancelStatusServiceImpl.class);
	@Override
	public boolean support(List<Long> orgIds) {
		Map<Long, Map<String, Object>> channelConfigs = getOrgChannelConfigFromCache(orgIds);
		Set<SupplierEnum> suppliers = new HashSet<>(8);
		for(Long orgId : orgIds) {
			suppliers.addAll(getSupplierFromConfig(channelConfigs, orgId));
		}
		// True when at least one supplier configured for any of the orgs is ZWY or QXY; an empty
		// org list yields no suppliers and so false.
		return suppliers.stream().anyMatch(getSupportSuppliers()::contains);
	}

	@Override
	public List <Map<String, Object>> sendTask(List<Long> declareIds) {
		QFilter filter = new QFilter("id","in",declareIds);
		DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"),new QFilter[] {filter});
		
		Map<Long, SupplierEnum> declareSupplers = getUseSupplier(declareIds);
		
		List<DynamicObject> tobeSend = new ArrayList<>(8);
		// Declarations that pass are added to tobeSend, which drives every later step; failures
		// come back as messages keyed by declaration id.
		Map<Long,String> erros = validateSupplierConfig(Arrays.asList(declares), declareSupplers, tobeSend);
		
		List<DynamicObject> records = new ArrayList<DynamicObject>(8);
		// One record per sendable declaration is built with the "TBZT" tag and appended to records
		// in the same order as tobeSend.
		saveRecord(tobeSend,records);
		List<Map<String, Object>> params = getTaskParams(tobeSend,records,declareSupplers);
		JobUtils.submitJobs(params);
		// 执行结果
		List<Map<String, Object>> result=new ArrayList<>(8);
		// Error entries are reported with the flag true and submitted ones with false, so the
		// caller gets one entry per declaration in either map or list.
		for(Map.Entry<Long,String> erro:erros.entrySet()) {
			Long declareId=erro.getKey();
			String erroMsg=erro.getValue();
			result.add(genTaskExecuteInfo(declareId, true, erroMsg));
		}
		for(DynamicObject pass:tobeSend) {
			Long declareId=pass.getLong("id");
			// Success here means the job was submitted, not that the bureau has answered.
			result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "SyncCancelStatusServiceImpl_0","taxc-tsate-business")));
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> getTaskParams(List<DynamicObject> declares,List<DynamicObject> records,Map<Long, SupplierEnum> usefulSupplers) {
		List<Map<String,Object>> params=new ArrayList<>(8);
		Map<Long,DynamicObject> declareMap=new HashMap<>(8);
		for(DynamicObject dyn:declares) {
			declareMap.put(dyn.getLong("id"), dyn);
		}
		// Each record's sbbid holds the declaration id as a string; it is parsed to find the
		// declaration loaded in sendTask.
		for(DynamicObject record:records) {
			String sbbid= record.getString("sbbid");
			DynamicObject declareRelation =declareMap.get(Long.parseLong(sbbid));
			String type=declareRelation.getString("type");
			Long recordId=record.getLong("id");
			Map<String,Object> customMap=new JSONObject();
			// A random UUID with its hyphens removed (32 hex characters) gives each request its
			// own id for tracking.
			customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));// id用来跟踪记录
			customMap.put("orgname", declareRelation.getString("nsrmc"));// 纳税人名称
			customMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());// 执行类型
			customMap.put("isQuery", false);// 是否为查询
			customMap.put("businessId", sbbid);// 申报表ID
			customMap.put("type", type); // 申报种类
			customMap.put("nsrsbh", declareRelation.getString("nsrsbh"));// 纳税人识别号
			Date skssqqDate = declareRelation.getDate("skssqq");
			customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));// 税款所属期起
			Date skssqzDate = declareRelation.getDate("skssqz");
			customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));// 税款所属期止
			customMap.put("ybtse", declareRelation.getBigDecimal("bqybtse"));// 应补（退）税额
			customMap.put("recordid", recordId);//recordid关联tbzt税局状态同步单据
			customMap.put("key", "tbzt");// 税局状态同步标识
			Long declareId=Long.parseLong(sbbid);
			SupplierEnum supplier = usefulSupplers.get(declareId);
			// The supplier key is set only when getUseSupplier resolved one for this declaration;
			// otherwise the map carries no supplier.
			if(supplier!=null) {
				LOGGER.info("同步税局状态申报表指定通道 {}：{}",sbbid,supplier.getName());
				customMap.put("supplier", supplier.getCode());
			}
			
			DynamicObject dqdmObj = CommonInfoUtil.getAreaInfo(Long.parseLong(sbbid));
			// The region code is added only when area info exists for the declaration.
			if(dqdmObj!=null) {
				customMap.put("sbdq",dqdmObj.getString("xzqh"));
			}
			params.add(customMap);
		}
		return params;
	}
	
	/**
	 * 保存申报记录状态到申报结果记录单
	 * @param declares
	 * @param records
	 */
	private void saveRecord(List<DynamicObject> declares, List<DynamicObject> records) {
		for(DynamicObject declare:declares) {
			DynamicObject record = assembleDeclareRecord(declare,"TBZT");
			records.add(record);
		}
	}
	
	@Override
	public Map<Long, String> validateSyncCancelData(List<Long> declareIds) {
		Map<Long,String> erros = new HashMap<>(8);
		// 重新查库申报表信息
		QFilter filter = new QFilter("id","in",declareIds);
		DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"),new QFilter[] {filter});
		
		validateOrgSubject(Arrays.asList(declares), erros);
		// Any org subject error returns at once, so status checks run only when every declaration
		// passed the org check.
		if(erros.size()>0) {
			return erros;
		}
		validateStatus(Arrays.asList(declares), erros);
		
		
		return erros;
	}
	
	private void validateStatus(List<DynamicObject> declares,Map<Long,String> erros) {
		for(DynamicObject declare:declares) {
			Long declareId = declare.getLong("id");
			StringBuilder erro=new StringBuilder();
			// A declaration must have declaretype "1" and declarestatus "declared"; only those
			// that pass are then rejected if paystatus is "paid", so each declaration gets at most
			// one message.
			if(!"1".equals(declare.getString("declaretype"))
					|| !"declared".equals(declare.getString("declarestatus"))) {
				erro.append(ResManager.loadKDString("仅申报状态为成功且申报方式为直连申报的，可获取税局作废状态：","SyncCancelStatusServiceImpl_3","taxc-tsate-formplugin")).append(getDeclareDescr(declare)).append(ResManager.loadKDString(" 不符合条件","SyncCancelStatusServiceImpl_4","taxc-tsate-business"));   
				erros.put(declareId, erro.toString());
			}else if("paid".equals(declare.getString("paystatus"))) {
				erro.append(ResManager.loadKDString("缴款状态为成功的不能获取税局作废状态：","SyncCancelStatusServiceImpl_5","taxc-tsate-formplugin")).append(getDeclareDescr(declare)).append(ResManager.loadKDString(" 不符合条件","SyncCancelStatusServiceImpl_4","taxc-tsate-business"));   
				erros.put(declareId, erro.toString());
			}
	    }
	}

	@Override
	public Set<SupplierEnum> getSupportSuppliers() {
		Set<SupplierEnum> sets = new HashSet<>(8);
		sets.add(SupplierEnum.ZWY);
		sets.add(SupplierEnum.QXY);
		return sets;
	}
	
	/**
	 * Resolves one supplier per declaration. The supplier configured for the org and declaration
	 * type wins if it is ZWY or QXY. Otherwise the first supported supplier in the org's
	 * configured set is used, in the set's iteration order. For example, with type supplier X and
	 * configured set {X, QXY}, X is unsupported and QXY is chosen.
	 */
	private Map<Long, SupplierEnum> getUseSupplier(List<Long> declareIds){
		Map<Long, SupplierEnum> useSupplier = new HashMap<>(8);
		TsateCommonConfig cfg = TsateCommonConfig.getInstance();
		Set<SupplierEnum> validSuppier = getSupportSuppliers();
		// 重新查库申报表信息
		QFilter filter = new QFilter("id","in",declareIds);
		DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"),new QFilter[] {filter});
		for(DynamicObject dyn:declares) {
			Long declareId = dyn.getLong("id");
			Long orgId = dyn.getLong("org.id");
			String declareType = dyn.getString("type");
			
			Set<SupplierEnum> cfgSupplier = cfg.getAllSupplier(orgId);
			SupplierEnum declareSupplier = cfg.getSupplier(orgId, DeclareTypeEnum.valueOfCode(declareType));
			// 申报表指定优先
			if(validSuppier.contains(declareSupplier)) {
				useSupplier.put(declareId, declareSupplier);
				continue;
			}else {
				for(SupplierEnum cfgItem:cfgSupplier) {
					if(validSuppier.contains(cfgItem)) {
						useSupplier.put(declareId, cfgItem);
						break;
					}
				}
				// This stores the type supplier only when the loop found no supported one; if that
				// supplier is null, computeIfAbsent stores nothing and the declaration has no
				// entry.
				useSupplier.computeIfAbsent(declareId, key -> declareSupplier);
			}
		}
		return useSupplier;
	}

}
