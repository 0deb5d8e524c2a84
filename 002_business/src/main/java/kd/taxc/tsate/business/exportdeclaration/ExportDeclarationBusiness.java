/*
 * Starts export declaration downloads, either from explicit filters or from job parameters.
 * Asynchronous tasks are serialized into a job whose parameters come back through the Map overload
 * with asyn forced false. Synchronous tasks get a new declare record and taxpayer id unless they
 * continue a scheduled sync; then doBusiness runs on the service chosen by supplier.
 */
package kd.taxc.tsate.business.exportdeclaration;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.exportdeclaration.enums.ExportDeclarationServiceSuppilerEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * @Description 下载报关单
 * 
 */
public class ExportDeclarationBusiness {

	/**
	 * Job entry point. When the "isScheduleSync" key is present, "syncPageSize" must be an Integer
	 * and "recordId" a Long, and the existing record is reused instead of creating a new one.
	 */
	public static void downloadExportDeclaration(Map<String, Object> originParams) {

		ExportDeclarationTaskVo vo = JSON.parseObject((String)originParams.get("vo"), ExportDeclarationTaskVo.class);
		// 异步执行，此处直接走同步逻辑
		vo.setAsyn(false);
		if(originParams.containsKey("isScheduleSync")){
			vo.setScheduleSync(true);
			vo.setSchPageSize((Integer) originParams.get("syncPageSize"));
			vo.setRecordId((Long) originParams.get("recordId"));
		}
		downloadExportDeclaration(vo);
	}

	/**
	 * isSync is unboxed, so it must not be null; when it is false, the vo's own asyn setting
	 * decides.
	 */
	public static void downloadExportDeclaration(Long orgId, Date startUpdateDate, Date endUpdateDate, String exportDeclarationno, String clearanceStatus, Boolean isSync) {
		ExportDeclarationTaskVo declarationTaskVo = new ExportDeclarationTaskVo(orgId, "", ExecuteTypeEnums.CKBGDXZ, null, startUpdateDate, endUpdateDate, exportDeclarationno, clearanceStatus);
		// 获取报关单下载供应商
		SupplierEnum suppiler = getSuppiler(declarationTaskVo);
		declarationTaskVo.setSupplier(suppiler);
		if (isSync){
			declarationTaskVo.setAsyn(false);
			downloadExportDeclaration(declarationTaskVo);
		}else{
			downloadExportDeclaration(declarationTaskVo);
		}

	}

	/**
	 * Always CMS, whatever the vo holds.
	 */
	private static SupplierEnum getSuppiler(ExportDeclarationTaskVo declarationTaskVo) {
		return SupplierEnum.CMS;
	}

	private static void downloadExportDeclaration(ExportDeclarationTaskVo vo) {
		// 检查是否异步执行
		if (vo.getAsyn()) {
			asynDownloadExportDeclaration(vo);
		} else {
			if(!vo.getScheduleSync()){
				// 保存任务记录
				DynamicObject recordByTaskBaseVo = TsateDeclareRecordBusiness.saveNewRecordByTaskBaseVo(vo);
				DynamicObject temp = BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(vo.getOrgId());
				if (temp != null) {
					vo.setNsrsbh(temp.getString("entry_unifiedsocialcode"));
				}
				// The record id lets doBusiness write the task outcome back to this record.
				vo.setRecordId(recordByTaskBaseVo.getLong("id"));
			}
			ExportDeclarationService exportDeclarationService = ExportDeclarationServiceSuppilerEnum
					.getExportDeclarationServiceBySupplier(vo.getSupplier());
			exportDeclarationService.doBusiness(vo);
		}
	}

	/**
	 * The vo travels as a JSON string under "vo", which the Map overload parses back.
	 */
	private static void asynDownloadExportDeclaration(ExportDeclarationTaskVo vo) {
		Map<String, Object> originParams = new HashMap<>(16);
		originParams.put("key", vo.getExecuteType().getExecuteType());
		originParams.put("vo", JSON.toJSONString(vo));
		JobUtils.submitJob(originParams);
	}

}
