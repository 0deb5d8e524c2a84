/*
 * Static helpers for the tsate_declare_register entity, which holds one enterprise registration
 * per taxpayer number (nsrsbh) and declare channel. getQyId and hasCompanyInfo both go through
 * getCompanyInfo, so a null supplier or a missing record gives an empty code or false.
 * newCompanyInfo returns an unsaved object that savaCompanyInfo persists. Area helpers read
 * tsate_areainfo_setting rows matched by baseareanumber, and only enabled rows count.
 */
package kd.taxc.tsate.business.company;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

/*
 * <b>功能:</b>
 * 申报渠道企业注册信息维护业务类：tsate_declare_register
 *
 */
public class TsateCompanyInfoBusiness {

    private static final String ENTIY_NUMBER = "tsate_declare_register";
    /**
     * Properties requested by getCompanyInfo; authorizationcode must stay in this list for getQyId
     * to read it from the loaded object.
     */
    private static final String Filed_NUMBERS = "id,authorizationcode,declarechannel,channel,nsrsbh";

    /**
     * 获取企业授权码 qyid
     *
     */
    public static String getQyId(String nsrsbh, SupplierEnum supplier){
        DynamicObject companyInfo = getCompanyInfo(nsrsbh, supplier);
        if(companyInfo == null){
            // Both a null supplier and a missing registration end here, so callers get an empty
            // string rather than null.
            return "";
        }
        return companyInfo.getString("authorizationcode");
    }

    /**
     * 企业信息是否存在
     *
     * @param nsrsbh
     * @param supplier
     * @return
     */
    public static boolean hasCompanyInfo(String nsrsbh, SupplierEnum supplier){
        return getCompanyInfo(nsrsbh, supplier) != null;
    }

    /**
     * 保存企业信息
     *
     * @param companyInfo
     */
    public static void savaCompanyInfo(DynamicObject companyInfo){
        SaveServiceHelper.save(new DynamicObject[]{companyInfo});
    }

    /**
     * 新建企业信息
     *
     * @return
     */
    public static DynamicObject newCompanyInfo(){
        return BusinessDataServiceHelper.newDynamicObject(ENTIY_NUMBER);
    }
    /**
     * 根据纳税人识别号与申报渠道获取企业信息
     * @param nsrsbh 纳税人识别号
     */
    public static DynamicObject getCompanyInfo(String nsrsbh, SupplierEnum supplier){
        // A null supplier short-circuits before any query, so hasCompanyInfo answers false and
        // getQyId answers "" for it.
        if(supplier == null){
            return null;
        }
        // Both conditions must hold, so a taxpayer registered only under another channel yields
        // null here.
        QFilter companyInfoFilter = new QFilter("nsrsbh", "=", nsrsbh).and(new QFilter("declarechannel", "=", supplier.getId()));
        DynamicObject companyInfo = BusinessDataServiceHelper.loadSingle(ENTIY_NUMBER, Filed_NUMBERS, new QFilter[] { companyInfoFilter });
        return companyInfo;
    }


    /**
     * 根据baseareanumber获取qxynumber 查询区域信息
     *
     * @param xzqh 行政区划
     */
    public static String getQxyAreaCode(String xzqh){
        DynamicObject areaInfo = getAreaInfo(xzqh);
        if(areaInfo == null){
            return "";
        }
        return areaInfo.getString("qxynumber");
    }
    /**
     * 查询区域信息
     *
     * @param xzqh
     * @return
     */
    public static DynamicObject getAreaInfo(String xzqh){
        // The enable flag is compared as the string "1", so disabled area rows never match and
        // getQxyAreaCode falls back to "".
        QFilter companyInfoFilter = new QFilter("baseareanumber", "=", xzqh).and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingle("tsate_areainfo_setting", "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,qxynumber,baseareanumber", new QFilter[] { companyInfoFilter });
    }

}
