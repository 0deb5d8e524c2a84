/*
 * Builds request bodies for two CMS operations, "GetDeclSwList" and "GetDeclSwData". Each body is
 * posted with the inherited doPost under a business VO for that operation name, and the reply is
 * parsed with parseRep. The parsed result, the operation name and the same body are then handed to
 * reTryErrorWithToken. The list query is paged, and the data query takes declaration numbers.
 */
package kd.taxc.tsate.business.api.cms.exportdeclaration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.api.cms.CmsApi;
import kd.taxc.tsate.common.api.cms.CmsRepVo;

/**
 * 出口退(免)申报向海关发送申报信息
 */
public class CmsExportDeclarationAPl extends CmsApi {


    /** 每页条数 */
    public static final Integer pageSize = 30;


    /**
     * 获取出口退(免)申报待发送清单
     */
    public static TaxResult<CmsRepVo> getDeclSwList( String  updateTimeBegin , String updateTimeEnd , Integer pageNo , String nsrsbh ,
                                                     String cusDecStatus , String decNo){

        // Every list request carries the fixed values etpsCategory "C", ieFlag "E" and
        // dclTrnRelFlag "0". The caller's filters are put as given, and HashMap keeps null values.
        Map<String , Object> reqBody = new HashMap<>();
        reqBody.put("updateTimeBegin" , updateTimeBegin);
        reqBody.put("updateTimeEnd" , updateTimeEnd);
        reqBody.put("etpsCategory" , "C");
        reqBody.put("cnsnCode" , nsrsbh);
        reqBody.put("ieFlag" , "E");
        reqBody.put("dclTrnRelFlag" , "0");
        reqBody.put("cusDecStatus" , cusDecStatus);
        reqBody.put("decNo" , decNo);
        reqBody.put("pageNo" , pageNo);
        // The caller cannot set the page size: every request asks for pageSize (30) rows along
        // with the caller's pageNo.
        reqBody.put("pageSize" , pageSize);

        String resp = doPost(buildBusinessVo("GetDeclSwList") , reqBody);
        TaxResult<CmsRepVo> getDeclSwListTaxResult = parseRep(resp);
        // reTryErrorWithToken gets the same reqBody and operation name that the first post used.
        return reTryErrorWithToken(getDeclSwListTaxResult , "GetDeclSwList" , reqBody);

    }


    /**
     * 获取出口退（免）申报发送数据
     */
    public static TaxResult<CmsRepVo> getDeclSwData(List<String> decNoList) {
        // Every number is followed by ";", so ["A","B"] becomes "A;B;". An empty list sends an
        // empty string, and a null list throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        for (String decNo : decNoList) {
            builder.append(decNo).append(";");
        }
        Map<String , Object> reqBody = new HashMap<>();
        reqBody.put("etpsCategory" , "C");
        reqBody.put("decNoList" , builder.toString());
        String resp = doPost(buildBusinessVo("GetDeclSwData") , reqBody);
        return reTryErrorWithToken(parseRep(resp)  , "GetDeclSwData" , reqBody );
    }

}
