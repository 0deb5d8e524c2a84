/*
 * Turns raw CMS export-declaration query results into declaration records and saves them through a
 * remote service. dataConvert keeps only each item's DecData map, wraps the list under "bgdlist",
 * renders it through the business template chosen for the task, and parses the resulting XML back
 * into a list of maps. extralDeal then rewrites header and goods fields of those maps in place.
 * saveData sends the list to ExportDeclarationMService.saveByIsc, counts the entries reported as
 * successful and joins the failures into one message.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.business.exportdeclaration.AbstractExportDeclarationInputDataHandlerService;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.XmlUtil;

/**
 * CMS 出口报关单接口数据处理
 */
public class CmsInputDataHandlerService extends AbstractExportDeclarationInputDataHandlerService {

    private static final Log logger = LogFactory.getLog(CmsInputDataHandlerService.class);
    private static final String KEY_ORG = "org";

    /**
     * Rewrites header fields in place: both dates go from yyyyMMdd text to yyyy-MM-dd and then to
     * a Date, and names or codes are replaced by BgdHelper lookups. dealGoods later reads
     * declarationdate as a Date, so this must run on a header before its goods.
     */
    private static void dealBgds(Map<String, Object> bgdMap, Map<String, Object> customeParams) {
        dealFilds(bgdMap, "declarationdate", (bgdvalue) ->
                // 日期转化
                DateUtils.stringToDate(parseDateStr((String) bgdvalue, new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy-MM-dd")))
        );
        dealFilds(bgdMap, "exportdate", (bgdvalue) ->
                // 日期转化
                DateUtils.stringToDate(parseDateStr((String) bgdvalue, new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy-MM-dd")))
        );
        // Any org value that came from the data is replaced with the task's org id.
        dealFilds(bgdMap, KEY_ORG, (bgdvalue) -> customeParams.get(KEY_ORG));
        // 发货单位
        dealFilds(bgdMap, "consignor", (bgdvalue) -> BgdHelper.getOrgByFirmName((String) bgdvalue));
        dealFilds(bgdMap, "consignee", (bgdvalue) -> BgdHelper.getCustomerByName((String) bgdvalue));
        // 保费币种
        dealFilds(bgdMap, "premiumcurrency", (bgdvalue) -> BgdHelper.getCurrency((String) bgdvalue));
        // 杂费币种
        dealFilds(bgdMap, "sundrycurrency", (bgdvalue) -> BgdHelper.getCurrency((String) bgdvalue));
        // 运费币种
        dealFilds(bgdMap, "freightcurrency", (bgdvalue) -> BgdHelper.getCurrency((String) bgdvalue));
        // 监管方式
        dealFilds(bgdMap, "supervision", (bgdvalue) -> BgdHelper.getSupervision((String) bgdvalue));
    }

    /**
     * Joins failures as "billNo:msg" separated by commas, keeping each message once. For example,
     * failures A:"x" and B:"x" give just "A:x". The message is recorded before success is checked,
     * so a message first seen on a successful entry is not reported for a later failed entry.
     */
    private static StringBuilder getErro(List<Map<String, Object>> saveInfos) {
        StringBuilder err = new StringBuilder();
        Set<String> errSet = new HashSet<>(16);
        for (Map<String, Object> info : saveInfos) {
            Boolean success = (Boolean) info.get("success");
            String billNo = (String) info.get("billNo");
            String msg = (String) info.get("msg");
            if (errSet.add(msg) && success != null && !success) {
                if (err.length() > 0) {
                    err.append(",");
                }
                err.append(billNo).append(":").append(msg);
            }
        }
        return err;
    }

    /**
     * Items without DecData are logged with their Message and skipped, so the result can be empty
     * but not null.
     */
    private static List<Map<String, Object>> formatReqData(List<Map> reqData) {
        List<Map<String, Object>> target = new ArrayList<>(10);
        for (Map<String, Object> item : reqData) {
            Map<String, Object> decData = (Map<String, Object>) item.get("DecData");
            if (decData == null) {
                // 异常结果不处理
                logger.info("formatReqData未获取到报关单数据：" + item.get("Message"));
                continue;
            }
            target.add(decData);
        }
        return target;
    }

    /**
     * The template path depends on the task; the parsed XML is cast to a list of maps.
     */
    private static List<Map<String, Object>> transferData(Map<String, Object> map, ExportDeclarationTaskVo vo) {
        String data = VmTemplateUtils.generateFromTemplate(VmTemplateUtils.getBusniessTemlatePathByTaskVo(vo), map);
        List<Map<String, Object>> list = (List<Map<String, Object>>) XmlUtil.parseXmlString(data);
        return list;
    }

    /**
     * Walks each declaration and its entryentity goods list, with headers handled before their
     * goods. It always returns true; lookup or cast errors propagate to dataConvert.
     */
    private static boolean extralDeal(List<Map<String, Object>> list, Map<String, Object> customeParams) {
        for (Map<String, Object> bgd : list) {
            // 处理报关单头
            dealBgds(bgd, customeParams);
            List<Map<String, Object>> goodsList = (List<Map<String, Object>>) bgd.get("entryentity");
            if (goodsList != null) {
                for (Map<String, Object> goods : goodsList) {
                    dealGoods(goods, bgd, customeParams);
                }
            }
        }
        return true;
    }

    /**
     * Reformats a date string and returns the input unchanged when it is empty, when either format
     * is null, or when parsing fails. For example, "20240105" gives "2024-01-05". Because
     * setLenient(false) is applied to the caller's inputFormat, an impossible date such as
     * "20240230" fails to parse and is returned as is.
     */
    public static String parseDateStr(String inputDateStr, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {
        if (StringUtils.isEmpty(inputDateStr) || inputFormat == null || outputFormat == null) {
            return inputDateStr;
        }
        // 设置日期解析器为非宽松模式（严格验证日期合法性，如禁止2023-02-30）
        inputFormat.setLenient(false);
        try {
            // 将输入字符串解析为 Date 对象
            Date date = inputFormat.parse(inputDateStr);
            // 将 Date 对象格式化为目标格式字符串
            String outputDateString = outputFormat.format(date);
            return outputDateString;
        } catch (ParseException e) {
            //日期格式错误返回原值
            return inputDateStr;
        }
    }

    @Override
    public TaxResult<List<Map<String, Object>>> dataConvert(List rawData, ExportDeclarationTaskVo vo) {
        List<Map> bgdList = rawData;

        Map<String, Object> originData = new HashMap<>(4);
        List<Map<String, Object>> formattedReqData = formatReqData(bgdList);
        if (formattedReqData == null || formattedReqData.isEmpty()) {
            TaxResult<List<Map<String, Object>>> failedResult = new TaxResult();
            failedResult.setSuccess(false);
            failedResult.setMessage(ResManager.loadKDString("接口未查询到报关单数据", "CmsInputDataHandlerService_1", "taxc-tsate-business", new Object[0]));
            return failedResult;
        }
        originData.put("bgdlist", formattedReqData);

        List<Map<String, Object>> listMap = transferData(originData, vo);
        try {
            //额外处理
            Map<String, Object> customeParams = new HashMap<>(4);
            // The org id is the only custom parameter, and it is read by dealBgds.
            customeParams.put(KEY_ORG, vo.getOrgId());
            extralDeal(listMap, customeParams);
        } catch (Exception e) {
            TaxResult<List<Map<String, Object>>> failedResult = new TaxResult();
            failedResult.setSuccess(false);
            failedResult.setMessage(e.getMessage());
            return failedResult;
        }
        return new TaxResult(listMap);
    }

    /**
     * Rewrites one goods line in place. Units are looked up with the CMS supplier, and hscode is
     * resolved against the header's declaration date, which dealBgds has already turned into a
     * Date.
     */
    private static void dealGoods(Map<String, Object> goodsMap, Map<String, Object> bgdMap, Map<String, Object> customeParams) {
        // 第一单位
        dealFilds(goodsMap, "firstunit", (bgdvalue) -> BgdHelper.getUnit(SupplierEnum.CMS, (String) bgdvalue));
        // 第二单位
        dealFilds(goodsMap, "secondunit", (bgdvalue) -> BgdHelper.getUnit(SupplierEnum.CMS, (String) bgdvalue));
        // 贸易单位
        dealFilds(goodsMap, "tradeunit", (bgdvalue) -> BgdHelper.getUnit(SupplierEnum.CMS, (String) bgdvalue));
        // 成交币种
        dealFilds(goodsMap, "tradecurrency", (bgdvalue) -> BgdHelper.getCurrency((String) bgdvalue));


        // 商品编码 hscode
        Date sbrq = (Date) bgdMap.get("declarationdate");
        dealFilds(goodsMap, "hscode", (bgdvalue) -> BgdHelper.getGoods(sbrq, (String) bgdvalue));
        // 项号
        dealFilds(goodsMap, "itemno", (bgdvalue) -> {
            // A one-character item number is left-padded with zero, so "5" becomes "05"; "12" or
            // an empty value is unchanged.
            if (StringUtils.isNotEmpty((String) bgdvalue) && ((String) bgdvalue).length() == 1) {
                return "0" + bgdvalue;
            }
            return bgdvalue;
        });

        // 未核销数量
        dealFilds(goodsMap, "unwriteoffqty", (bgdvalue) -> goodsMap.get("tradeqty"));

        // Every goods line gets the constant datasource "3", whatever it held before.
        dealFilds(goodsMap, "datasource", (bgdvalue) -> "3");
    }

    /**
     * The function is applied even when the key is absent, in which case it receives null, and its
     * result is always put back. A missing key can therefore be added with a null or computed
     * value.
     */
    private static void dealFilds(Map<String, Object> map, String key, Function fun) {
        Object dzbgdValue = map.get(key);
        Object kdValue = fun.apply(dzbgdValue);
        map.put(key, kdValue);
    }

    /**
     * The whole list goes to the remote service as one argument, and the per-bill info maps it
     * returns are appended to saveInfo.
     */
    private static void saveByIsc(List<Map<String, Object>> bgdList, List<Map<String, Object>> saveInfo) {
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "taxc",
                "tdm",
                "ExportDeclarationMService",
                "saveByIsc",
                new Object[]{bgdList});
        saveInfo.addAll(saveResult);
    }

    @Override
    public TaxResult saveData(List convertData, ExportDeclarationTaskVo vo) {

        List<Map<String, Object>> listMap = convertData;
        Integer successSize = 0;
        if (listMap == null || listMap.isEmpty()) {
            TaxResult result = new TaxResult();
            result.setSuccess(false);
            result.setData(successSize);
            result.setMessage(ResManager.loadKDString("无出口报关单数据可进行保存", "CmsInputDataHandlerService_0", "taxc-tsate-business", new Object[0]));
            return result;
        }

        List<Map<String, Object>> saveInfos = new ArrayList<>(10);
        saveByIsc(listMap, saveInfos);
        StringBuilder erro = getErro(saveInfos);

        for (Map<String, Object> info : saveInfos) {
            Boolean success = (Boolean) info.get("success");
            if (success != null && success) {
                successSize++;
            }
        }

        TaxResult result = new TaxResult();
        result.setData(successSize);
        if (erro.length() > 0) {
            result.setSuccess(false);
            result.setMessage(erro.toString());
        } else {
            result.setSuccess(true);
        }
        return result;
    }

}
