/*
 * Builds the JSON request bodies sent to the remote tax service. These are a company-info lookup
 * carrying login data passed through an encryption helper, a current-period declaration request,
 * and a past-period query. isPassDate serves as the test for whether a declare date counts as
 * past. Both period requests identify the company by the aggOrgId key.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyApiConstant;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyCbZlbsxlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyLoginTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxySflxEnum;

import org.apache.commons.lang.StringUtils;

public class QxyReqHelper {

    /**
     * 构造企业信息接口请求参数
     * 
     * @param loginInfo
     * @return
     */
    public static JSONObject buildCompanyInfoReq(IdentityData loginInfo) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("aggOrgName", loginInfo.getNsrmc());
        reqJson.put("encryptionType", "1");
        reqJson.put("isFprz", false);

        // Without a qyid, the company is identified by nsrsbh and the login fields are nested
        // under orgTaxLogin. With a qyid, aggOrgId is sent and the login fields are merged flat
        // into the top level.
        String qyid = loginInfo.getQyid();
        JSONObject orgTaxLogin = buildEncryptOrgTaxLoginInfo(loginInfo);
        if (StringUtils.isBlank(qyid)) {
            reqJson.put("nsrsbh", loginInfo.getNsrsbh());
            reqJson.put("orgTaxLogin", orgTaxLogin);
        } else {
            reqJson.put("aggOrgId", qyid);
            reqJson.putAll(orgTaxLogin);
        }
        return reqJson;
    }

    public static JSONObject buildNowDateReqData(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo) {
        JSONObject reqJson = buildCommonRequest(qyId, declareDate);

        // requestData is serialized and parsed back into a separate JSONObject, so extra keys can
        // be added without touching the bean.
        String requestJson = JSONObject.toJSONString(requestData);
        JSONObject zsxmJson = JSON.parseObject(requestJson);

        QxyCbZlbsxlDmEnum qxyCbZlbsxlDmEnum = QxyCbZlbsxlDmEnum.valueOfDeclareType(sbpzMessageVo.getString(SbpzMessageVo.Key.TYPENUMBER));
        // When the declare type number maps to an enum entry, its code fills both zlbsxlDm and
        // templateCode; otherwise any values from requestData stay.
        if (qxyCbZlbsxlDmEnum != null) {
            zsxmJson.put("zlbsxlDm", qxyCbZlbsxlDmEnum.getCode());
            zsxmJson.put("templateCode", qxyCbZlbsxlDmEnum.getCode());
        }
        // zsxmList always holds exactly this one entry.
        JSONArray zsxmList = new JSONArray();
        zsxmList.add(zsxmJson);
        reqJson.put("zsxmList", zsxmList);
        return reqJson;
    }

    public static JSONObject buildPassDateReqData(String qyId, ZsxmRequestData requestData, Date declareDate) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("aggOrgId", qyId);
        String yzpzzlDm = requestData.getYzpzzlDm();
        String ssqQ = requestData.getSsqQ();
        String ssqZ = requestData.getSsqZ();
        reqJson.put("skssqq", ssqQ);//税款所属期
        reqJson.put("skssqz", ssqZ);
        // The declaring window spans the whole calendar month containing declareDate, from its
        // first day to its last.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declareDate);
        reqJson.put("sbrqq", DateUtils.format(firstDateOfMonth));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declareDate);
        reqJson.put("sbrqz", DateUtils.format(lastDateOfMonth));
        reqJson.put("yzpzzlDms", yzpzzlDm);//凭证种类代码
        // projectType defaults to 0 and becomes 1 only when the voucher type code is in CB_TYPES.
        reqJson.put("projectType", 0);
        if (QxyApiConstant.CB_TYPES.contains(yzpzzlDm)) {
            reqJson.put("projectType", 1);
        }
        return reqJson;
    }

    /**
     * 判断是否为过去期：申报日期早于当前日期，且与当前日期相差月数大于1
     * 
     * @return
     */
    public static boolean isPassDate(Date declareDate) {
        Date nowDate = new Date();
        // A declare date that is not before the current instant is never past, whatever the month
        // difference.
        return declareDate.before(nowDate) && DateUtils.getMonthDiff(declareDate, nowDate) > 1;
    }

    public static JSONObject buildCommonRequest(String qyId, Date declareDate) {
        JSONObject json = new JSONObject();
        int year = DateUtils.getYearOfDate(declareDate);
        int month = DateUtils.getMonthOfDate(declareDate);

        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);// 所属月份

        return json;
    }

    /**
     * 企享云创建登录信息对象
     * 
     * @param loginInfo
     * @return
     */
    private static JSONObject buildEncryptOrgTaxLoginInfo(IdentityData loginInfo) {
        JSONObject orgTaxLogin = new JSONObject();
        // Because this is a HashMap, fields reach orgTaxLogin in no fixed order. Null values from
        // loginInfo are copied as they are or handed to the encryption helper.
        Map<String, String> loginMap = new HashMap<>();
        loginMap.put("dq", TsateCompanyInfoBusiness.getQxyAreaCode(loginInfo.getDldq()));//省市代码
        loginMap.put("gdsdlzh", loginInfo.getUsername());//登录账号
        loginMap.put("gdsdlmm", loginInfo.getPassword());//登录密码
        loginMap.put("gryhm", loginInfo.getTaxmanName());//操作员，即办税人员
        loginMap.put("gryhmm", loginInfo.getTaxmanPwd());//操作员密码
        loginMap.put("zrrsfzh", loginInfo.getTaxmanSfz());//办税人员身份证号
        loginMap.put("bssjhm", loginInfo.getTelephoneNum());//办税手机号码
        // The telephone number fills both bssjhm and sjhm.
        loginMap.put("sjhm", loginInfo.getTelephoneNum());//手机号
        loginMap.put("sflx", QxySflxEnum.getQxySflxCode(loginInfo.getDlsf()));
        loginMap.put("gdsdlfs", QxyLoginTypeEnum.getQxyDlfsCode(loginInfo.getLoginType()));//登录方式
        for (Map.Entry<String, String> entry : loginMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Only keys named in NEED_ENCRYPT_FIELDS pass through RsaCryptTools.qxyDataEncrypt;
            // the rest are sent as plain text.
            if (QxyApiConstant.NEED_ENCRYPT_FIELDS.contains(key)) {
                value = RsaCryptTools.qxyDataEncrypt(value);
            }
            orgTaxLogin.put(key, value);
        }
        return orgTaxLogin;
    }

}
