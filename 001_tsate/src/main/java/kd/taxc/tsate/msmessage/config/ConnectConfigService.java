/*
 * Static helpers that read and write tax-filing records for a taxpayer identification code. Every
 * method except updateStatusInfo and updateIdentityData first resolves the code (unifiedsocialcode
 * in bastax_taxorg) to an org, then filters records by that org. Enabled rows of
 * tsate_declare_config supply login credentials as IdentityData. Rows of tsate_sign_info track
 * signing status per type and tax period. Rows of tsate_declare_status_info hold request ids,
 * execution status and response detail, and feedback handling updates or deletes sign rows by
 * sbbid and publishes a change event.
 */
package kd.taxc.tsate.msmessage.config;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.event.FKXXChangedEventBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

import org.apache.commons.lang.StringUtils;

public class ConnectConfigService {

	private static Log logger = LogFactory.getLog(ConnectConfigService.class);

	/**
	 * Entity holding per-org declaration login configuration.
	 */
	private static final String CONFIG_MAIN_ENTITY = "tsate_declare_config";

	/**
	 * 根据纳税人识别号查询认证配置信息
	 * @param vo
	 * @return
	 */
	public static IdentityData queryIdentityData(SBMessageBaseVo vo) {
		// Resolves the taxpayer code to its org id; the taxpayer name read here is copied into
		// nsrmc below.
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org,taxpayer",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		String allFields = MetadataUtil.getAllFieldString(CONFIG_MAIN_ENTITY);
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org")).and(new QFilter("enable", QCP.equals, "1"));
		// Only enabled rows are loaded, newest modification first, so if an org has several
		// enabled configs the most recently modified one is used.
		DynamicObject[] configData = BusinessDataServiceHelper.load(CONFIG_MAIN_ENTITY, allFields,
				new QFilter[] { qFilter },"modifytime desc");
		// Returns null when the org has no enabled config.
		if (null != configData && configData.length > 0) {
			IdentityData data = new IdentityData();
			data.setUsername(configData[0].getString("taxusername"));
			data.setPassword(configData[0].getString("taxpassword"));
			data.setNsrmc(taxOrg.getString("taxpayer"));
			data.setNsrsbh(vo.getNsrsbh());
			data.setTaxmanName(configData[0].getString("taxmanname"));
			data.setTaxmanPwd(configData[0].getString("taxmanpassword"));
			data.setCapassword(configData[0].getString("capassword"));
			// The phone number is kept whole unless it contains '-', in which case only the second
			// segment is kept: "010-12345678" gives "12345678", "12345678" stays as is, and
			// "a-b-c" gives "b".
			String telephoneNum=configData[0].getString("telephone");
			if (EmptyCheckUtils.isNotEmpty(telephoneNum)){
				String[] telephoneNums = telephoneNum.split("-");
				if (telephoneNums.length>1){
					telephoneNum = telephoneNum.split("-")[1];
				}
			}
			data.setTelephoneNum(telephoneNum);
			data.setJghm(configData[0].getString("jghm"));
			data.setLoginType(configData[0].getString("logintype"));
			data.setJgport(configData[0].getString("jgport"));
			data.setValidatestatus(configData[0].getString("validatestatus"));
			// The config row id lets updateIdentityData later write the validation result back to
			// this same row.
			data.setId(configData[0].getLong("id"));
			data.setDlsf(configData[0].getString("dlsf"));
			data.setTaxmanSfz(configData[0].getString("taxmansfz"));
			return data;
		}
		return null;
	}

	/**
	 * 根据纳税人识别号查询认证配置信息
	 * @param nsrsbh
	 * @return
	 */
	public static IdentityData queryIdentityDataByNsrsbh(String nsrsbh) {
		// Same mapping as queryIdentityData, but it takes the code directly; a field change must
		// be made in both methods.
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org,taxpayer",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
		String allFields = MetadataUtil.getAllFieldString(CONFIG_MAIN_ENTITY);
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org")).and(new QFilter("enable", QCP.equals, "1"));
		DynamicObject[] configData = BusinessDataServiceHelper.load(CONFIG_MAIN_ENTITY, allFields,
				new QFilter[] { qFilter },"modifytime desc");
		if (null != configData && configData.length > 0) {
			IdentityData data = new IdentityData();
			data.setUsername(configData[0].getString("taxusername"));
			data.setPassword(configData[0].getString("taxpassword"));
			data.setNsrmc(taxOrg.getString("taxpayer"));
			data.setNsrsbh(nsrsbh);
			data.setTaxmanName(configData[0].getString("taxmanname"));
			data.setTaxmanPwd(configData[0].getString("taxmanpassword"));
			data.setCapassword(configData[0].getString("capassword"));
			String telephoneNum=configData[0].getString("telephone");
			if (EmptyCheckUtils.isNotEmpty(telephoneNum)){
				String[] telephoneNums = telephoneNum.split("-");
				if (telephoneNums.length>1){
					telephoneNum = telephoneNum.split("-")[1];
				}
			}
			data.setTelephoneNum(telephoneNum);
			data.setJghm(configData[0].getString("jghm"));
			data.setLoginType(configData[0].getString("logintype"));
			data.setJgport(configData[0].getString("jgport"));
			data.setValidatestatus(configData[0].getString("validatestatus"));
			data.setId(configData[0].getLong("id"));
			data.setDlsf(configData[0].getString("dlsf"));
			data.setTaxmanSfz(configData[0].getString("taxmansfz"));
			return data;
		}
		return null;
	}

	/**
	 * 检查是否存在签名记录
	 * @param vo
	 * @return
	 */
	public static boolean isExistQcRecord(SBMessageBaseVo vo){
		// Delegates without the recordid filter.
		return isExistQcRecord(vo,false);
	}

	/**
	 * 检查是否存在签名记录
	 * @param vo
	 * @param checkRecord 是否按记录ID过滤
	 * @return
	 */
	public static boolean isExistQcRecord(SBMessageBaseVo vo,boolean checkRecord){
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org"));
		QFilter typeFilter = new QFilter("type", QCP.equals, vo.getType());
		// Matches rows whose period lies inside the requested range (start >= skssqq and end <=
		// skssqz). For example, a request for Jan 1 to Mar 31 matches a row for Feb 1 to Feb 28
		// but not one for Dec 1 to Jan 31.
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, vo.getSkssqq())
				.and(new QFilter("skssqz", QCP.less_equals, vo.getSkssqz()));
		if (checkRecord){
			// recordid is compared as a string because isObtainQcData stores it as ""+vo.getId().
			qFilter.and("recordid",QCP.equals,vo.getId()+"");
		}
		DynamicObject[] signInfoData =BusinessDataServiceHelper.load("tsate_sign_info", "qcstatus",
				new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter) });
		// True for any matching row, whatever its qcstatus.
		if (null != signInfoData && signInfoData.length > 0) {
			return true;
		}
		return false;
	}

    /**
	 * 获取之前是否生成过公司信息,这个接口可能会触发生成公司信息
	 * @param vo
	 * @return
	 */
	public static boolean isObtainQcData(SBMessageBaseVo vo){
        return isObtainQcData(vo, false);
    }

	/**
	 * 获取之前是否生成过公司信息,这个接口可能会触发生成公司信息
	 * @param vo
	 * @return
	 */
	public static boolean isObtainQcData(SBMessageBaseVo vo,boolean checkRecord){
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org"));
		// Unlike isExistQcRecord, this also narrows the match by the business id sbbid.
		qFilter.and("sbbid",QCP.equals,vo.getBusinessId());
		QFilter typeFilter = new QFilter("type", QCP.equals, vo.getType());
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, vo.getSkssqq())
				.and(new QFilter("skssqz", QCP.less_equals, vo.getSkssqz()));
		if (checkRecord){
			qFilter.and("recordid",QCP.equals,vo.getId()+"");
		}
		DynamicObject[] signInfoData =BusinessDataServiceHelper.load("tsate_sign_info", "qcstatus",
				new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter) });
		if (null != signInfoData && signInfoData.length > 0) {
			// True only when the first matching row has qcstatus "1"; no sort order is given, so
			// with several matches the row checked is not fixed here.
			return StringUtils.equals(signInfoData[0].getString("qcstatus"),"1");
		}
		// When nothing matches, a placeholder row with qcstatus "0" is saved and false is
		// returned. Later calls with the same vo find this row and keep returning false until
		// updateSignInfo stores "1".
		DynamicObject signInfo = BusinessDataServiceHelper.newDynamicObject("tsate_sign_info");
		signInfo.set("org", taxOrg.getLong("org"));
		signInfo.set("skssqq", vo.getSkssqq());
		signInfo.set("createtime", new Date());
		signInfo.set("creator", RequestContext.get().getUserId());
		signInfo.set("qcstatus", "0");
		signInfo.set("skssqz", vo.getSkssqz());
		signInfo.set("type", vo.getType());
		signInfo.set("sbbid", vo.getBusinessId());
		signInfo.set("billstatus", "C");
		// Stored as a string so that the string-valued recordid filters above can match it.
		signInfo.set("recordid",""+vo.getId());
		SaveServiceHelper.save(new DynamicObject[] { signInfo });
		return false;
	}

	/**
	 * 获取之前发送过的请求ID
	 * @param nsrsbh
	 * @param nsrType
	 * @param skssqq
	 * @param skssqz
	 * @param status
	 * @return
	 */
	public static DynamicObject getRequestId(String nsrsbh, String nsrType, Date skssqq, Date skssqz,String status){
		// Defaults the request type to DECLARE.
		return getRequestId(nsrsbh, nsrType, skssqq, skssqz, status, RequestTypeEnum.DECLARE);
	}

	/**
	 * 获取之前发送过的请求ID
	 * @param nsrsbh
	 * @param nsrType
	 * @param skssqq
	 * @param skssqz
	 * @param status
	 * @param requestType
	 * @return
	 */
	public static DynamicObject getRequestId(String nsrsbh, String nsrType, Date skssqq, Date skssqz,String status,RequestTypeEnum requestType){
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org"));
		QFilter typeFilter = new QFilter("type", QCP.equals, nsrType);
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, skssqq)
				.and(new QFilter("skssqz", QCP.less_equals, skssqz));
		// The executestatus filter is added only for a non-empty status; otherwise rows in any
		// status match.
		if (EmptyCheckUtils.isNotEmpty(status)){
			skssqqzFilter =skssqqzFilter.and(new QFilter("executestatus", QCP.equals, status));
		}
		// A null type falls back to DECLARE here, whereas buildRequestId and
		// getRequestIdByRequestType fall back to VERIFICATION.
		if (requestType == null){
			requestType = RequestTypeEnum.DECLARE;
		}
		QFilter requestTypeFilter = new QFilter("requesttype", QCP.equals, requestType.getCode());
		DynamicObject[] requestData =BusinessDataServiceHelper.load("tsate_declare_status_info", MetadataUtil.getAllFieldString("tsate_declare_status_info"),
				new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter).and(requestTypeFilter) },"createtime desc");
		// Returns the newest row by createtime, or null when none matches.
		if (null != requestData && requestData.length > 0) {
			return requestData[0];
		}
		return null;
	}

	/**
	 * Records requestId for the org of vo's taxpayer code. It returns the saved object when the
	 * first save result is a DynamicObject, and null when the code matches no org or the save
	 * yields nothing usable.
	 */
	public static DynamicObject buildRequestId(String requestId, SBMessageBaseVo vo, RequestTypeEnum requestType){
		if (requestType == null){
			requestType = RequestTypeEnum.VERIFICATION;
		}
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		if (taxOrg != null){
			// Reuses the newest row of this type whose executestatus is "1", so repeated calls
			// overwrite that row's requestId instead of adding rows; a new row is created only
			// when none exists.
			DynamicObject requestInfo = getRequestIdByRequestType(vo.getNsrsbh(), "1", requestType);
			if (requestInfo == null){
				requestInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
				requestInfo.set("org", taxOrg.getLong("org"));
				requestInfo.set("billstatus", "C");
				requestInfo.set("requesttype", requestType.getCode());
			}
			requestInfo.set("executestatus", "1");
			// Refreshing createtime makes this row sort first in the "createtime desc" lookups.
			requestInfo.set("createtime", new Date());
			requestInfo.set("creator", RequestContext.get().getUserId());
			requestInfo.set("requestid", requestId);
			Object[] result = SaveServiceHelper.save(new DynamicObject[] { requestInfo });
			if (result.length > 0){
				Object obj = result[0];
				if (obj instanceof DynamicObject){
					DynamicObject dynObj = (DynamicObject) obj;
					return dynObj;
				}
			}
		}
		return null;
	}

	/**
	 * Filters only by org, executestatus and request type; unlike getRequestId, it does not
	 * restrict by nsr type or tax period.
	 */
	public static DynamicObject getRequestIdByRequestType(String nsrsbh, String status, RequestTypeEnum requestType){
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, nsrsbh) });
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org"))
				.and("executestatus",QCP.equals,status);
		if (requestType == null){
			requestType = RequestTypeEnum.VERIFICATION;
		}
		QFilter requestTypeFilter = new QFilter("requesttype", QCP.equals, requestType.getCode());
		DynamicObject[] requestData =BusinessDataServiceHelper.load("tsate_declare_status_info",
				MetadataUtil.getAllFieldString("tsate_declare_status_info"),
				new QFilter[] { qFilter.and(requestTypeFilter) },"createtime desc");
		if (null != requestData && requestData.length > 0) {
			return requestData[0];
		}
		return null;
	}

	/**
	 * 反馈信息处理，根据是否为成功反馈
	 * 记录与删除反馈记录
	 * @param info
	 * @param sbbId
	 * @param isSuccess
	 */
	public static void dealFkxx(Object info,String sbbId,boolean isSuccess) {
		// On failure, every sign row with this sbbid is deleted, so a later isObtainQcData call
		// with no other matching row creates a fresh qcstatus "0" record.
		if (!isSuccess){
			DeleteServiceHelper.delete("tsate_sign_info",new QFilter[]{new QFilter("sbbid", QCP.equals,sbbId)});
		}else{
			DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"),
					new QFilter[]{new QFilter("sbbid", QCP.equals,sbbId)});
			if (recordObjs != null && recordObjs.length>0){
				//保存修改记录
				String oldFkxx = (String)recordObjs[0].get("sjfkxx_tag");
				// Only the first row with this sbbid is updated.
				recordObjs[0].set("sjfkxx_tag",info);
			    SaveServiceHelper.save(new DynamicObject[]{recordObjs[0]});
			    // info is cast to String here, so a successful call must pass a String or null.
			    FKXXChangedEventBusiness.convertDataAndSendEvent(SupplierEnum.ZWY, oldFkxx, (String)info);
			}
		}
	}
	
	/**
	 * 更新申报请求响应
	 * @param id
	 * @param statusInfo
	 */
	 public static void updateStatusInfo(Long id, String statusInfo, String executestatus) {
		// Loads the status row by primary key.
		DynamicObject requestObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_status_info");
		// The save is skipped when the status is unchanged, so a repeated identical executestatus
		// leaves detailinfo_tag as it was even if statusInfo differs.
		if (null != requestObj && !StringUtils.equals(executestatus, requestObj.getString("executestatus"))) {
			requestObj.set("detailinfo_tag", statusInfo);
			requestObj.set("executestatus", executestatus);
			SaveServiceHelper.save(new DynamicObject[]{requestObj});
		}
	}

	/**
	 * id is the config row id that the query methods put into IdentityData; the validation time is
	 * stamped alongside the status.
	 */
	public static void updateIdentityData(Long id, String status){
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_config");
		if (null != obj) {
			obj.set("validatetime",new Date());
			obj.set("validatestatus", status);
			SaveServiceHelper.save(new DynamicObject[]{obj});
		}
	}
	
	/**
	 * 更新签名记录表
	 * @param vo 申报请求对象
	 * @param status 申报状态
	 */
	public static void updateSignInfo(SBMessageBaseVo vo,String status){
		// Delegates without the recordid filter.
		updateSignInfo(vo, status, false);
	}

	/**
	 * 更新签名记录表
	 * @param vo 申报请求对象
	 * @param status 申报状态
	 * @param checkRecord 是否按记录ID过滤
	 */
	public static void updateSignInfo(SBMessageBaseVo vo,String status,boolean checkRecord){
		DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org",
				new QFilter[] { new QFilter("unifiedsocialcode", QCP.equals, vo.getNsrsbh()) });
		QFilter qFilter = new QFilter("org", QCP.equals, taxOrg.getLong("org"));
		QFilter typeFilter = new QFilter("type", QCP.equals, vo.getType());
		QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, vo.getSkssqq())
				.and(new QFilter("skssqz", QCP.less_equals, vo.getSkssqz()));
		if (checkRecord){
			qFilter.and("recordid",QCP.equals,vo.getId());
		}
		// Rows are sorted by newest modification, and only that first row is updated.
		DynamicObject[] signInfoData =BusinessDataServiceHelper.load("tsate_sign_info",
				MetadataUtil.getAllFieldString("tsate_sign_info"),
				new QFilter[] { qFilter.and(typeFilter).and(skssqqzFilter) },"modifytime desc");
		if (null != signInfoData && signInfoData.length > 0) {
			signInfoData[0].set("qcstatus", status);
			// Stamping modifytime keeps this row first for the next "modifytime desc" lookup.
			signInfoData[0].set("modifytime", new Date());
			SaveServiceHelper.save(new DynamicObject[]{signInfoData[0]});
		}
	}
	
}
