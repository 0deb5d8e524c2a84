/*
 * Saves declaration-voucher records of entity tsate_sbpz_admin and attaches files to them. Each
 * public method calls saveNewSbpzRecord, which deletes existing records that have the same key
 * fields, together with their bos_attachment rows. It then creates and saves a fresh record. The
 * new record's id links the uploaded attachments, and its billno appears in their names in
 * saveRecord and saveRecordBatch. Those two methods take streams from the caller and then set the
 * declare log status to "2". dealUrlAndSave downloads one file from a URL, optionally through an
 * HTTP proxy, and closes that stream itself.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareFileSuffixNameEnum;

/**
 * @description: 申报结果记录保存工具类
 */
public class SbpzRecordSaveUtils {
    private static Log logger = LogFactory.getLog(SbpzRecordSaveUtils.class);

    /**
     * Creates one voucher record and uploads one attachment named from fileName, the declaration
     * period as yyyy-MM, the new billno and suffixName, for example "Org-yyyy-MM-billno-suffix".
     * It then marks the declare log entry vo.getId() as status "2". The stream is not closed here,
     * so the caller keeps ownership of it.
     */
    public static void saveRecord(SBMessageBaseVo vo, InputStream in, String fileName, String suffixName, StringBuilder failedLog){
        DynamicObject dyn = saveNewSbpzRecord(vo);
        // 附件提交
        Long pzId = dyn.getLong("id");
        String number = dyn.getString("billno");
        String fileName_end = getFileName(fileName, DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ),"yyyy-MM"),number, suffixName);
        FileUploadUtils.uploadAttachment(fileName_end,in,"tsate_sbpz_admin",pzId,"tsate");
        // 修改实时数据表状态
        DirectDeclareLogUtils.updateStatus(vo.getId(),"2",failedLog);
    }


    /**
     * Creates one voucher record for all the files. Each map is read for the keys orgName,
     * filename and inputstream. String.valueOf turns a missing name key into the text "null". An
     * empty list still creates the record and updates the status, but uploads nothing.
     */
    public static void saveRecordBatch(SBMessageBaseVo vo, List<Map<String,Object>> files, StringBuilder failedLog){
        DynamicObject dyn = saveNewSbpzRecord(vo);
        Long pzId = dyn.getLong("id");
        String number = dyn.getString("billno");
        for(Map<String,Object> file : files){
            String fileName_end = getFileName(String.valueOf(file.get("orgName")), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ), "yyyy-MM"), number, String.valueOf(file.get("filename")));
            // A value under inputstream that is not an InputStream fails here with a
            // ClassCastException.
            FileUploadUtils.uploadAttachment(fileName_end, (InputStream) file.get("inputstream"), "tsate_sbpz_admin", pzId, "tsate");
        }
        // 修改实时数据表状态
        DirectDeclareLogUtils.updateStatus(vo.getId(),"2",failedLog);
    }

    /**
     * 保存新的申报凭证单据
     * @param vo
     */
    private static DynamicObject saveNewSbpzRecord(SBMessageBaseVo vo){
        String declareTypeNumber = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
        String taxType = vo.getString(SbpzMessageVo.Key.TAXTYPE);
        // This is null when the tax type text is empty or no bd_taxcategory has that number, and
        // the filter below then changes with it.
        Long taxTypeId = getTaxtypeId(taxType);
        Date skssqq = vo.getDate(SbpzMessageVo.Key.SKSSQQ);
        Date skssqz = vo.getDate(SbpzMessageVo.Key.SKSSQZ);
        // The key that identifies an existing voucher is org, tax period start and end, data
        // source "1" and voucher name, plus declare type and tax type.
        QFilter filter = new QFilter("org", "=", Long.valueOf(vo.getOrg()))
                .and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz)
                .and("datasource", "=", "1")
                .and("name","=",vo.getPzTypeName());
        if (StringUtils.isNotEmpty(declareTypeNumber)) {
            filter.and("declaretype", "=", declareTypeNumber);
        }else {
            // An empty declare type matches stored rows whose declaretype is null or a single
            // space.
            filter.and(new QFilter("declaretype", "is null", declareTypeNumber).or("declaretype","="," "));
        }
        if(taxTypeId != null){
            filter.and("taxtype", "=", taxTypeId);
        }else {
            // A missing tax type id matches stored rows whose taxtype is null or 0.
            filter.and(new QFilter("taxtype", "is null", taxTypeId).or("taxtype","=",0L));
        }

        DynamicObject[] load = BusinessDataServiceHelper.load("tsate_sbpz_admin", "id", new QFilter[]{filter});
        // Matching records are deleted before the new one is saved, so at most one record per key
        // remains after a successful save by this method.
        if (load!=null && load.length>0) {
            List<Long> ids = Arrays.stream(load).map(o -> o.getLong("id")).collect(Collectors.toList());
            final IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tsate_sbpz_admin");
            BusinessDataServiceHelper.delete(dataEntityType, ids.toArray());
            // Attachments point to their voucher through finterid, which holds the id as text. The
            // ids are therefore collected again as strings to find the attachments of the deleted
            // records.
            List<String> idss = Arrays.stream(load).map(o -> o.getString("id")).collect(Collectors.toList());
            DynamicObject[] loads = BusinessDataServiceHelper.load("bos_attachment", "id", new QFilter[]{new QFilter("finterid", "in", idss)});
            List<Object> attIds = Arrays.stream(loads).map(o -> o.getPkValue()).collect(Collectors.toList());
            final IDataEntityType dataEntity = EntityMetadataCache.getDataEntityType("bos_attachment");
            BusinessDataServiceHelper.delete(dataEntity, attIds.toArray());
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        // The id and sbqj are set before getNumber runs, so the object passed to the code-rule
        // service already carries them.
        long pzId = DBUtils.getLongId("tsate_sbpz_admin");
        dynamicObject.set("id",pzId);
        dynamicObject.set("sbqj",vo.getDate(SbpzMessageVo.Key.SBQJ));
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.getNumber("tsate_sbpz_admin",dynamicObject,null);
        dynamicObject.set("billno",number);
        dynamicObject.set("name",vo.getPzTypeName());
        dynamicObject.set("org",Long.valueOf(vo.getOrg()));
        dynamicObject.set("datasource", "1");
        Date date =new Date();
        dynamicObject.set("createtime",date);
        dynamicObject.set("modifytime",date);
        dynamicObject.set("billstatus","C");
        // The creator of the declare record with the same id becomes both creater and modifier. If
        // that record is missing, both fields stay unset.
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
        if(recordObj != null){
            dynamicObject.set("creater", recordObj.get("creator"));
            dynamicObject.set("modifier", recordObj.get("creator"));
        }
        dynamicObject.set("declaretype",declareTypeNumber);
        dynamicObject.set("taxtype",taxTypeId);
        dynamicObject.set("isarchive",0);
        dynamicObject.set("skssqq",skssqq);
        dynamicObject.set("skssqz",skssqz);
        // The returned object keeps the id and generated billno, which the callers use to link and
        // name the attachments.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    public static void dealUrlAndSave(String screenUrl,SupplierEnum supplier,SBMessageBaseVo vo){
        // The taxpayer number is resolved to a tax organisation through unifiedsocialcode, and
        // that organisation's name becomes the file-name prefix.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[] { new QFilter("unifiedsocialcode", "=", vo.getNsrsbh()) });
        if (org == null || org.getDynamicObject("org") == null) {
            throw new KDBizException("未找到纳税人识别号对应的税务组织:" + vo.getNsrsbh());
        }
        String name = org.getDynamicObject("org").getString("name");
        // The extension is taken from the last "." and any query string is cut off. For example
        // ".../report.pdf?sig=1" gives ".pdf?sig=1", which becomes ".pdf".
        String fileType = screenUrl.substring(screenUrl.lastIndexOf("."));
        if(fileType.contains("?")){
            int i = fileType.indexOf("?");
            fileType = fileType.substring(0,i);
        }
        // The suffix joins the text for the operation type with the extension, for example the
        // type text followed by ".pdf".
        String suffixName = DeclareFileSuffixNameEnum.valueOfType(vo.getOperationType()) +  fileType;
        InputStream in = null;
        try {
            screenUrl = FileUploadUtils.dealWithGatewayUrl(screenUrl, supplier);
            URL url = new URL(screenUrl);
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String proxyUrl = configMap.get("kd_file_proxy");
            // Without a kd_file_proxy setting the URL is opened directly.
            if (!StringUtils.isNotEmpty(proxyUrl)) {
                in = url.openStream();
            }else {
                // The proxy value must have the form "host:port". A non-numeric port raises
                // NumberFormatException, which the catch below wraps into a KDBizException.
                String[] values = proxyUrl.trim().split(":");
                if(values.length<2){
                    throw new KDBizException(ResManager.loadKDString("代理配置格式错误",
                            "KdMessageSendServiceImpl_17", "taxc-tsate-mservice", new Object[0]));
                }
                 Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                 in = url.openConnection(proxy).getInputStream();
            }
            // The record is saved only after the stream has opened. A failed connection therefore
            // leaves the existing records and attachments untouched.
            DynamicObject dyn = saveNewSbpzRecord(vo);
            // 附件提交
            Long pzId = dyn.getLong("id");
            // The name combines the organisation name, the declare type name, and the tax period
            // start and end as yyyy-MM-dd, followed by the suffix.
            String fileName_end = getFileNameForQxy(name, vo.getString(SbpzMessageVo.Key.TYPENUMBER), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQQ),"yyyy-MM-dd"), DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQZ),"yyyy-MM-dd"), suffixName);
            boolean uploadFileSuccess = FileUploadUtils.uploadAttachment(fileName_end, in, "tsate_sbpz_admin", pzId,"tsate");
            // A false result from the upload is turned into an exception, which the catch below
            // logs and rethrows.
            if(!uploadFileSuccess){
                throw new KDBizException("上传附件失败。");
            }
        } catch (Exception e) {
            // Every exception from the try block, including the KDBizException raised above, is
            // logged and rethrown as a new KDBizException carrying the original message.
            logger.error("message" + e.getMessage());
            logger.error("保存文件和数据时出现异常:"+ExceptionUtil.toString(e));
            throw new KDBizException("保存文件和数据时出现异常:"+e.getMessage());
        }finally {
            // The stream is closed on every path. A failure while closing is only logged, so it
            // does not hide an exception from the try block.
            if(in != null){
                try {
                    in.close();
                }catch (IOException e){
                    logger.error("关闭流异常");
                }
            }
        }
    }

    private static String getFileName(String org, String sbqj, String number, String suffixName) {
        // For example "Org", "yyyy-MM", "B001" and "x.pdf" give "Org-yyyy-MM-B001-x.pdf".
        StringBuilder fileName = new StringBuilder(org).append("-").append(sbqj).append("-").append(number).append("-").append(suffixName);
        return fileName.toString();
    }

    private static String getFileNameForQxy(String org, String declareTypeNumber, String skssqq, String skssqz, String suffixName) {
        // The declare type code is replaced by its name from DeclareTypeEnum.getNameByCode before
        // it is joined with the other parts by "-".
        StringBuilder fileName = new StringBuilder(org).append("-").append(DeclareTypeEnum.getNameByCode(declareTypeNumber)).append("-").append(skssqq).append("-").append(skssqz).append("-").append(suffixName);
        return fileName.toString();
    }

    /**
     * Looks up bd_taxcategory by number and returns its id. It returns null for an empty number or
     * when no row matches.
     */
    private static Long getTaxtypeId(String taxTypeNumber){
        if (StringUtils.isEmpty(taxTypeNumber)) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", taxTypeNumber);
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_taxcategory", "id,number", new QFilter[]{filter});
        return dyn == null ? null : dyn.getLong("id");
    }
}
