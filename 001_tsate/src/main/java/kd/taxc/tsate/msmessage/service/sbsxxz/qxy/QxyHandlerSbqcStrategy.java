/*
 * Turns the "sbqc" declaration-item download into checklist records and attachments for a tax
 * organisation. declareDataInfo checks the API result and converts its "detail" list into typed
 * response objects. beforeBuildBodys fills the item and project names on each object, and
 * buildBody maps each object's fields onto the keys of a data map before handing it to the parent
 * class. savaData saves the checklist group and marks the request as succeeded inside one
 * transaction. dealUrlAndSave downloads each distinct file URL carried by the responses and
 * attaches it to the group.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.qxy;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.QxySbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxyHandlerSbqcStrategy extends AbstractQxyBaseDataHandler implements SbsxxzHandlerStrategy {
    /**
     * Maps an item-type code to a localized tax name; several codes share one name. A code missing
     * from the map gives null, and beforeBuildBodys stores that null as the item's zsxm.
     */
    public static final Map<String,String> ZSXM_TAX = new HashMap<>(32);
    /**
     * Business type passed to the inherited handle call, which selects this flow.
     */
    private static final String BUSINESSTYPE = "sbqc";

    private static Log logger = LogFactory.getLog(QxyHandlerSbqcStrategy.class);
    static {
        ZSXM_TAX.put("BDA0610611", ResManager.loadKDString("增值税","QxyHandlerSbqcStrategy_0","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610606", ResManager.loadKDString("增值税","QxyHandlerSbqcStrategy_0","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0611111", ResManager.loadKDString("消费税","QxyHandlerSbqcStrategy_1","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0611159", ResManager.loadKDString("企业所得税","QxyHandlerSbqcStrategy_2","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610994", ResManager.loadKDString("企业所得税","QxyHandlerSbqcStrategy_2","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0611038", ResManager.loadKDString("企业所得税","QxyHandlerSbqcStrategy_2","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610794", ResManager.loadKDString("印花税","QxyHandlerSbqcStrategy_3","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610334", ResManager.loadKDString("文化事业建设费","QxyHandlerSbqcStrategy_4","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610135", ResManager.loadKDString("个人所得税","QxyHandlerSbqcStrategy_5","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0611062", ResManager.loadKDString("个人所得税","QxyHandlerSbqcStrategy_5","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0611065", ResManager.loadKDString("个人所得税","QxyHandlerSbqcStrategy_5","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0611068", ResManager.loadKDString("个人所得税","QxyHandlerSbqcStrategy_5","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610857", ResManager.loadKDString("残疾人就业保障金","QxyHandlerSbqcStrategy_6","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610980", ResManager.loadKDString("环保税","QxyHandlerSbqcStrategy_7","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610790", ResManager.loadKDString("城镇土地使用税","QxyHandlerSbqcStrategy_8","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610791", ResManager.loadKDString("房产税","QxyHandlerSbqcStrategy_9","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610790SYCJ", ResManager.loadKDString("城镇土地使用税","QxyHandlerSbqcStrategy_8","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610791SYCJ", ResManager.loadKDString("房产税","QxyHandlerSbqcStrategy_9","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610036", ResManager.loadKDString("资源税","QxyHandlerSbqcStrategy_10","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610987", ResManager.loadKDString("水资源税","QxyHandlerSbqcStrategy_11","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610128", ResManager.loadKDString("车辆购置税","QxyHandlerSbqcStrategy_12","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610005", ResManager.loadKDString("车船使用税","QxyHandlerSbqcStrategy_13","taxc-tsate-mservice"));
        ZSXM_TAX.put("BDA0610108", ResManager.loadKDString("契税","QxyHandlerSbqcStrategy_14","taxc-tsate-mservice"));
        ZSXM_TAX.put("CWBBSB", ResManager.loadKDString("财务报表","QxyHandlerSbqcStrategy_15","taxc-tsate-mservice"));
        ZSXM_TAX.put("CWBBNDSB", ResManager.loadKDString("财务报表","QxyHandlerSbqcStrategy_15","taxc-tsate-mservice"));
    }

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        handle(BUSINESSTYPE, sbsxxzVo);
    }

    @Override
    public void beforeBuildBodys(DynamicObject groupInstance, List<QxySbsxxzRespVo> resp, Long taxOrgId) {
        // Copies zspmMc into zspm and looks up zsxm by yzpzzlDm; an unknown code leaves zsxm null.
        for (QxySbsxxzRespVo vo : resp) {
            vo.setZspm(vo.getZspmMc());
            vo.setZsxm(ZSXM_TAX.get(vo.getYzpzzlDm()));
        }
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist,QxySbsxxzRespVo vo) {
        dataMap.put("sbsx", vo.getTaxProjectName());
        // Every date field uses parseDateString, so an empty or malformed value becomes null
        // instead of failing the row.
        dataMap.put("skssqq", parseDateString(vo.getFromDate()));
        dataMap.put("skssqz", parseDateString(vo.getToDate()));
        dataMap.put("sbqx", parseDateString(vo.getEndDate()));
        dataMap.put("sbrq", parseDateString(vo.getVoucherDate()));
        // State 10 is stored as "3"; any other state is stored as its decimal text, e.g. 2 becomes
        // "2".
        dataMap.put("sbzt", vo.getState() == 10 ? "3" : String.valueOf(vo.getState()));
        // Pay state -1 is stored as "2"; any other value as its text, e.g. 0 becomes "0".
        dataMap.put("jkzt", vo.getPaystate() == -1 ? "2" : String.valueOf(vo.getPaystate()));
        // An empty amount becomes null; non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        dataMap.put("ybtse", StringUtils.isEmpty(vo.getBqybtseSj()) ? null : new BigDecimal(vo.getBqybtseSj()));
        return super.buildBody(dataMap, checklist,vo);
    }

    @Override
    protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult result, String codeNumber, String succesCode, String dataNumber, Class<T> voClass) {
        // A failed call aborts the download with the API message appended.
        if(!result.getSuccess()){
            throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败:",
                    "QxyHandlerSbqcStrategy_16","taxc-tsate-mservice")+result.getMessage());
        }
        Object data = result.getData();
        Map<String,Object> dataMap = JsonUtil.fromJson(data.toString(), Map.class);

        // While the remote job reports RUNNING, null is returned instead of a list, so callers
        // must treat null as "not ready yet".
        if("RUNNING".equals(result.getErrorCode())) {
            return null;
        }
        // The success code is compared as text: a numeric 0 under codeNumber matches succesCode
        // "0", and a missing key compares as "null".
        if(!StringUtils.equals(succesCode,String.valueOf(dataMap.get(codeNumber)))){
            throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败:",
                    "QxyHandlerSbqcStrategy_16","taxc-tsate-mservice")+data.toString());
        }
        Object dataInfo =  dataMap.get(dataNumber);
        // Empty payload data is treated as an error, not as an empty result.
        if (dataInfo == null || EmptyCheckUtils.isEmpty(dataInfo.toString())) {
            throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败,缺失关键Data信息: ",
                    "QxyHandlerSbqcStrategy_17","taxc-tsate-mservice")+result.getMessage());
        }
        // A map payload without a "detail" entry is rejected with its own message.
        if(dataInfo instanceof LinkedHashMap){
            if(((LinkedHashMap) dataInfo).get("detail") ==null)
                throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败,缺失关键detail信息: ",
                    "QxyHandlerSbqcStrategy_18","taxc-tsate-mservice")+result.getMessage());
        }
        dataInfo = ((LinkedHashMap) dataInfo).get("detail");
        // Serialising the detail back to JSON and parsing it with fastjson turns the generic maps
        // into instances of voClass.
        return JSON.parseArray(JSON.toJSONString(dataInfo), voClass);
    }

    @Override
    public void  savaData(DynamicObject groupInstance,SBMessageBaseVo sbsxxzVo){
        String recordId = null;
        // TX.required joins an existing transaction or starts one, so the group save and both
        // status updates commit or roll back together.
        try (TXHandle handle = TX.required()) {
            try {
                // The group's rqfz date is the month under which the group is saved.
                Date yearMonthDate = groupInstance.getDate("rqfz");
                TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, yearMonthDate, groupInstance.getLong("tasktype"));
                recordId = String.valueOf(sbsxxzVo.getId());
                if(!StringUtils.isEmpty(recordId)){
                    // The log entry is set to status "2" and the request record to SUCCESS only
                    // after the group save has not thrown.
                    DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId), "2", new StringBuilder());
                    TsateRequestInfoBusiness.updateStatus(recordId,ExecuteStatusEnum.SUCCESS);
                }
            } catch (Exception ex){
                // Rolls back before rethrowing, so a failed status update also undoes the group
                // save.
                handle.markRollback();
                logger.error("保存申报事项信息下载任务失败：error={} recordId={}",ExceptionUtil.toString(ex),recordId);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Returns null for empty or unparseable input, logging the parse failure. A new
     * SimpleDateFormat per call avoids sharing that non-thread-safe class between threads.
     */
    public Date parseDateString(String dateString){
        Date result = null;
        try {
            if(StringUtils.isEmpty(dateString))return result;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            result = simpleDateFormat.parse(dateString);
        } catch(ParseException e){
            logger.error("parseDateString failed dateString={}",dateString);
        }
        return result;
    }

    @Override
    public void dealUrlAndSave(DynamicObject groupInstance, List<QxySbsxxzRespVo> qxySbsxxzRespVos) {
        InputStream in = null;
        try {
            // Nothing is downloaded or flagged when the group or the response list is missing or
            // empty.
            if(groupInstance == null || qxySbsxxzRespVos == null || qxySbsxxzRespVos.isEmpty()){
                return;
            }
            Long groupId = groupInstance.getLong("id");

            // Loads the tax organisation only to read its org name, which begins every file name.
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("id", "=", groupInstance.getLong("org"))});
            String name =  ((DynamicObject)org.get("org")).getString("name");
            // Each response can carry three file URLs; the set drops duplicates across responses,
            // then null and empty entries are removed.
            Set<String> urlSet = new HashSet<>(10);
            for(QxySbsxxzRespVo vo :qxySbsxxzRespVos) {
                urlSet.add(vo.getDqysb());
                urlSet.add(vo.getQcSbOssUrl());
                urlSet.add(vo.getQcJkOssUrl());
            }
            urlSet.remove(null);
            urlSet.remove("");
            // Numbers only the successful uploads, starting at 1; a failed upload does not advance
            // it.
            int count = 1;
            for (String screenUrl : urlSet) {
                // Takes the extension from the last dot, including the dot, and cuts any query
                // string: ".pdf?x=1" becomes ".pdf".
                String fileType = screenUrl.substring(screenUrl.lastIndexOf("."));
                if(fileType.contains("?")){//兼容目前网关给的地址可能带参数的情况。
                    int indexOne = fileType.indexOf('?');
                    fileType = fileType.substring(0,indexOne);
                }
                String suffixName = ResManager.loadKDString("申报清册","QxyHandlerSbqcStrategy_19","taxc-tsate-mservice") + fileType;
                // The URL is rewritten for the gateway before it is opened.
                screenUrl = FileUploadUtils.dealWithGatewayUrl(screenUrl, SupplierEnum.QXY);
                URL url = new URL(screenUrl);
                Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
                String proxyUrl = configMap.get("kd_file_proxy");
                if (kd.bos.util.StringUtils.isNotEmpty(proxyUrl)) {
                    // The proxy setting is "host:port"; "host:8080" gives host "host" and port
                    // 8080.
                    String[] values = proxyUrl.trim().split(":");
                    if (values.length < 2) {
                        logger.error(ResManager.loadKDString("代理配置格式错误", "KdMessageSendServiceImpl_17", "taxc-tsate-mservice"));
                        // A malformed proxy setting stops the loop, so none of the remaining URLs
                        // is downloaded.
                        break;
                    } else {
                        // A non-numeric port makes Integer.parseInt throw, which the outer catch
                        // logs.
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                        in = url.openConnection(proxy).getInputStream();
                    }
                } else {
                    in = url.openStream();
                }
                // The name uses the first response's fromDate for every file, e.g.
                // "name-fromDate-1-suffix".
                String fileNameEnd = getFileName(name,qxySbsxxzRespVos.get(0).getFromDate(),
                        String.valueOf(count), suffixName);
                // Attaches the stream to the checklist group record with groupId under the "tsate"
                // application.
                boolean uploadFileSuccess = FileUploadUtils.uploadAttachment(fileNameEnd, in, "tsate_checklist_group", groupId,"tsate");
                if (!uploadFileSuccess) {
                    logger.error("上传附件失败。goupId={}",groupId);
                    continue;
                }
                count++;
            }
            // xqzs is set to "1" whenever at least one URL was present, whether or not any upload
            // succeeded.
            if(!urlSet.isEmpty()){

                DynamicObject record = BusinessDataServiceHelper.loadSingle(groupId, "tsate_checklist_group");
                if(record != null){
                    record.set("xqzs", "1");
                    SaveServiceHelper.update(record);
                }
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so callers are never told that file handling
            // failed.
            logger.error("保存文件和数据时出现异常:" + ExceptionUtil.toString(e));
            logger.error("保存文件和数据时出现异常:" + e.getMessage());
        } finally {
            // Closes the stream held in `in` when the method ends, whether or not an error was
            // thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常");
                }
            }
        }
    }
    /**
     * Joins the organisation name, start date, sequence number and suffix with hyphens.
     */
    private String getFileName(String org,String fromDate,  String number, String suffixName) {
        StringBuilder fileName = new StringBuilder(org).append("-").append(fromDate).append("-").append(number)
                .append("-").append(suffixName);
        return  fileName.toString();
    }
}
