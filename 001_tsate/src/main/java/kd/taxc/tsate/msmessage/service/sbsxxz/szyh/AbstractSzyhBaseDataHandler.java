/*
 * Downloads one month of filing data for a taxpayer from the SZYH API, turns the response into
 * checklist rows under a new group header and saves them. A subclass strategy calls doDataQuery,
 * and doFileQuery where attachments apply, then newGroupInstance, then buildBodys or
 * buildBodysAndFile with the rows parsed by declareDataInfo, and finally savaData.
 * buildBodysAndFile runs buildBodys first, which sets the header's id, and only then
 * uploadAttachment, which links files to the header's primary key value. Subclasses override
 * buildBody and newGroupInstance to add the fields of their business type.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.szyh;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.szyh.SbsxxzSbztCodeEnums;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.szyh.api.SzyhApi;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * @Description SZYH数据处理公共方法
 */
public abstract class AbstractSzyhBaseDataHandler {

    private static Log logger = LogFactory.getLog(AbstractSzyhBaseDataHandler.class);

    /**
     * Form that the unzipped attachments are uploaded against.
     */
    private static final String FORM_ID = "tsate_checklist_group";
    /**
     * Table whose id sequence supplies the header id in buildBodys.
     */
    private static final String TABLE_NAME = "t_tsate_checklist_head";

    /**
     * Any timestamp within a month is formatted to that month's yyyy-MM string, so each query
     * covers a whole month for the taxpayer id.
     */
    ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        Date operateTime = new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        String formatDate = DateUtils.format(operateTime, "yyyy-MM");
        return SzyhApi.declareDataQuery(taskType, nsrsbh, formatDate);
    }

    /**
     * Uses the same taxpayer id and yyyy-MM month as doDataQuery, so the files match the data
     * rows; the fourth argument is passed as null.
     */
    ApiResult doFileQuery(String taskType, SBMessageBaseVo vo) {
        String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        Date operateTime = new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        String formatDate = DateUtils.format(operateTime, "yyyy-MM");
        return SzyhApi.declareFileQuery(taskType, nsrsbh, formatDate, null);
    }

    /**
     * 处理数据明细
     * @param result 结果
     * @return List<SzyhSbsxxzRespVo>
     */
    List<SzyhSbsxxzRespVo> declareDataInfo(ApiResult result) {
        // Transport-level failure is checked first; only then is the payload read as JSON.
        if(!result.getSuccess()) {
            throw new KDBizException("调用申报事项下载接口失败:" + result.getMessage());
        }
        Object data = result.getData();
        Map<String, Object> dataMap = (Map<String, Object>) JsonUtil.fromJson(data.toString(), Map.class);
        // 当响应参数Code等于200时说明业务处理成功，若为其他则说明业务处理失败。
        if(!"200".equals(String.valueOf(dataMap.get("Code")))) {
            // String.valueOf lets both a numeric 200 and the text "200" pass; any other code puts
            // the whole raw payload into the error.
            throw new KDBizException("调用申报事项下载接口失败:" + data.toString());
        }
        Object dataInfo = dataMap.get("Data");
        // A missing or blank Data value is rejected, but an empty JSON array is not blank and
        // yields an empty list.
        if(dataInfo == null || StringUtils.isBlank(dataInfo.toString())) {
            throw new KDBizException("调用申报事项下载接口失败,缺失关键Data信息:");
        }
        // Serialising the generic Map or List back to JSON text lets fastjson bind it to the typed
        // response class.
        return JSON.parseArray(JSON.toJSONString(dataInfo), SzyhSbsxxzRespVo.class);
    }

    /**
     * 创建组instance
     * @param vo 申报消息体
     * @return DynamicObject
     */
    DynamicObject newGroupInstance(SBMessageBaseVo vo) {
        Long orgId = vo.getLong(SbsxxzMessageVo.Key.ORG);
        String source = vo.getString(SbsxxzMessageVo.Key.DATASOURCE);
        Long createor = vo.getLong(SbsxxzMessageVo.Key.OPERATOR);
        Date operateTime = new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        Long taskId = vo.getLong(SbsxxzMessageVo.Key.TASK_ID);
        // Formatting to yyyy-MM and parsing it back drops day and time, so the download time is
        // the first day of the operate month at midnight, while operateTime itself stays exact.
        String formatDate = DateUtils.format(operateTime, "yyyy-MM");
        Date downLoadTime = DateUtils.stringToDate(formatDate, "yyyy-MM");

        return TsateDeclareChecklistBusiness.newGroupInstance(orgId, source, createor, operateTime, downLoadTime, taskId, "1");
    }

    /**
     * 构建基础Body
     * @param checklist 清单
     * @param vo 响应实体
     * @param zspmId 征收品目
     * @param zsxmId 税种
     * @param taxOrgId 纳税组织id
     * @return DynamicObject
     */
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId,
        Long taxOrgId) {

        // Fields shared by every business type; subclasses add or overwrite fields on the returned
        // row.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("zsxm", zsxmId);
        dataMap.put("zspm", zspmId);
        dataMap.put("sbsx", vo.getSbbmc());
        dataMap.put("skssqq", DateUtils.stringToDate(vo.getSsqs()));
        dataMap.put("skssqz", DateUtils.stringToDate(vo.getSsqz()));
        dataMap.put("sbqx", DateUtils.stringToDate(vo.getSbjzrq()));
        // sbjg keeps the provider's status text as given, while sbzt holds the provider status
        // code mapped to the system code by the enum.
        dataMap.put("sbjg", vo.getSbzt());
        dataMap.put("sbzt", SbsxxzSbztCodeEnums.getXtCodeByYhCode(vo.getSbztbm()));
        dataMap.put("taxorg", taxOrgId);
        dataMap.put("compareresult", "0");

        // The returned row is added to the collection by buildBodys, not here.
        return TsateDeclareChecklistBusiness.newInstanceBody(checklist, dataMap);
    }

    /**
     * 合并构建申报结果详细信息
     * @param declareDataInfo 结果
     * @param taxOrgId 组织id
     * @param fileResult 流数据
     */
    void buildBodysAndFile(DynamicObject groupInstance, List<SzyhSbsxxzRespVo> declareDataInfo,
        Long taxOrgId, ApiResult fileResult) {
        // Any failure in either step, including the API-failure exceptions thrown inside them, is
        // logged and rethrown as one KDBizException carrying the original message.
        try {
            buildBodys(groupInstance, declareDataInfo, taxOrgId);
            uploadAttachment(groupInstance, fileResult);
        } catch (Exception e) {
            String stackMsg = ExceptionUtil.toString(e);
            logger.error("合并处理异常", stackMsg);
            throw new KDBizException("合并处理异常:" + e.getMessage());
        }
    }

    /**
     * 构建申报结果详细信息
     * @param groupInstance 申报信息表头
     * @param resp 结果
     * @param taxOrgId 组织id
     */
    void buildBodys(DynamicObject groupInstance, List<SzyhSbsxxzRespVo> resp, Long taxOrgId) {
        // Row collection of the header that every built row is added to.
        DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
        // First pass gathers the non-empty names so each kind of lookup runs once for the whole
        // list instead of once per row; duplicate names are kept.
        List<String> zsxmNames = new ArrayList<>();
        List<String> zspmNames = new ArrayList<>();
        for (SzyhSbsxxzRespVo vo : resp) {
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();
            if(StringUtils.isNotEmpty(zsxm)){
                zsxmNames.add(zsxm);
            }
            if(StringUtils.isNotEmpty(zspm)){
                zspmNames.add(zspm);
            }

        }
        // 查询征收品目
        DynamicObjectCollection zspmByNames = TsateZspmAndZsxmBusiness.getZspmByNames(zspmNames);
        // 查询税种
        DynamicObjectCollection zsxmByNames = TsateZspmAndZsxmBusiness.getZsxmByNames(zsxmNames);

        for (SzyhSbsxxzRespVo vo : resp) {
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();

            Long zsxmId = null;
            // Exact name match, first hit wins; a blank or unknown name leaves zsxmId null.
            Optional<DynamicObject> zsxmObj = zsxmByNames.stream().filter(zsxmByName -> zsxmByName.getString("name").equals(zsxm)).findFirst();
            if(zsxmObj.isPresent()){
                zsxmId = zsxmObj.get().getLong("id");
            }
            // Every item with this name is kept, and the choice among them is left to
            // getZspmCheckTaxtype together with zsxmId.
            List<DynamicObject> zspmObj = zspmByNames.stream().filter(zspmByName -> zspmByName.getString("name").equals(zspm)).collect(Collectors.toList());

            Long zspmId = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(zspmObj, zsxmId);

            // buildBody is overridable, so a subclass override adds its type-specific fields here.
            checklist.add(buildBody(checklist, vo, zspmId, zsxmId, taxOrgId));
        }
        // The id is drawn after the rows are built; with an empty response the header still gets
        // an id and no rows.
        long id = DBUtils.getLongId(TABLE_NAME);
        groupInstance.set("id", id);
    }

    /**
     * 上传文件
     * @param groupInstance 组Instance
     * @param fileResult 文件响应
     */
    public void uploadAttachment(DynamicObject groupInstance, ApiResult fileResult) {
        // A failed file call stops before the data is cast to a byte array.
        if(!fileResult.getSuccess()) {
            throw new KDBizException("调用文件截图接口失败:" + fileResult.getMessage());
        }

        byte[] data = (byte[]) fileResult.getData();
        InputStream in = new ByteArrayInputStream(data);

        // The byte array is read as a zip archive, one entry at a time.
        ZipArchiveInputStream zipIn = new ZipArchiveInputStream(in);
        InputStream bis = null;
        ByteArrayOutputStream bos = null;

        // 1 KB copy buffer reused for every entry.
        byte[] bytes = new byte[1024];
        ArchiveEntry nextEntry = null;
        try {
            // Each entry gets a fresh buffer so files never mix; directory entries produce no
            // upload.
            while ((nextEntry = zipIn.getNextZipEntry()) != null) {
                bos = new ByteArrayOutputStream();
                //如果不是目录
                if (!nextEntry.isDirectory()) {
                    int len = 0;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((len = zipIn.read(bytes)) != -1) {
                        bos.write(bytes, 0, len);
                    }
                    bos.flush();
                    // Only the last path segment is kept, so an entry "a/b/report.pdf" uploads as
                    // "report.pdf".
                    String[] split = nextEntry.getName().split("/");
                    bis = new ByteArrayInputStream(bos.toByteArray());
                    // Attached to the header's primary key, which buildBodys set beforehand.
                    FileUploadUtils.uploadAttachment(split[split.length - 1], bis,
                        FORM_ID, groupInstance.getPkValue(), "tsate");
                }
            }
        } catch (Exception e) {
            // Any read or upload error is logged with its stack and rethrown as a KDBizException.
            String stackMsg = ExceptionUtil.toString(e);
            logger.error(stackMsg);
            throw new KDBizException("申报事项处理文件失败:" + e.getMessage());
        } finally {
            // closeQuietly skips null streams and swallows close errors, so cleanup cannot hide
            // the exception being thrown.
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(zipIn);
            IOUtils.closeQuietly(in);
        }
    }

    void savaData(DynamicObject groupInstance) {
        // The period date rqfz and the tasktype number are read from the header itself, so both
        // must be filled before this call.
        TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, groupInstance.getDate("rqfz") ,groupInstance.getLong("tasktype"));
    }
}
