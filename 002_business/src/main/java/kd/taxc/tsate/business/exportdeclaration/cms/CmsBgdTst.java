/*
 * Runs the CMS input conversion on a sample. It reads the bgd.html resource, parses its XML into
 * JSON and wraps it under the key DecData, the same shape the download step keeps as successful
 * data. It then passes this one-item list to dataConvert, with a task built from 100000 and three
 * nulls.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.ResourceUtils;
import kd.taxc.tsate.common.util.XmlUtil;

public class CmsBgdTst {

    public static void tst(){
        CmsInputDataHandlerService s=new CmsInputDataHandlerService();
        ExportDeclarationTaskVo vo=new ExportDeclarationTaskVo(100000L,null,null,null);
        s.dataConvert(reqSample(),vo) ;
    }

    private static List<Map> reqSample(){
        String str= ResourceUtils.getContent("vm/exportdeclaration/cms/bgd.html");
        JSONObject dcData = JSON.parseObject(JSON.toJSONString(XmlUtil.parseXmlString(str))) ;
        JSONObject bgd=new JSONObject();
        bgd.put("DecData",dcData);
        List<Map> list=new ArrayList<>();
        list.add(bgd);
        return list;
    }
}
