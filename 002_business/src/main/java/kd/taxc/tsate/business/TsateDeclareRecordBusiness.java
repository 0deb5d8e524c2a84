/*
 * Creates, finds and updates tsate_declare_record task rows. Every new row is built by newRecord,
 * which fills org, create time, creator, status, channel, task type, bill status C and a bill
 * number from the code rule. The public builders then either save the row or hand it back unsaved.
 * Status and log changes go through the private updateRecord. It reloads the row by id, writes
 * only the parts given, stamps modify time and saves. A message longer than 255 characters is kept
 * whole in the log detail and uploaded to the file service. The deal log then holds FILE: followed
 * by the address, which getDeallogMessage reads back.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.meta.TsateDeclareRecordConstant;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.task.TaskBaseVo;
import kd.taxc.tsate.common.util.FileUploadUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 申报任务监控记录（tsate_declare_record）的新建、查询与状态、日志更新
 */
public class TsateDeclareRecordBusiness {

    private static final Log LOGGER = LogFactory.getLog(TsateDeclareRecordBusiness.class);

    /**
     * Entity name used by every query and builder here.
     */
    private static final String ENTITY = TsateDeclareRecordConstant.ENTITYNAME;

    /**
     * 处理日志存放于文件服务时的前缀
     */
    private static final String FILE_PREFIX = "FILE:";

    /**
     * 处理日志直接保存的最大长度，超出则上传至文件服务
     */
    private static final int DEALLOG_MAX_LENGTH = 255;

    /**
     * Joins the texts that appendDetailLog adds. It is the platform line separator, so the stored
     * text depends on the host.
     */
    private static final String SEPARATOR = System.lineSeparator();

    /**
     * 新建并保存任务记录（申报事项、核定信息、信用等级等按组织下载的任务）
     */
    public static DynamicObject save(Long orgId, Date createTime, String creatorId, ExecuteStatusEnum status, Date sbqj,
                                     String channelNumber, Long channelId, String taskTypeNumber, Long taskTypeId) {
        // sbqj is set after newRecord because newRecord has no period parameter. The status is
        // stored as its code.
        DynamicObject record = newRecord(orgId, createTime, creatorId, status.getCode(), channelNumber, channelId,
                taskTypeNumber, taskTypeId);
        record.set(TsateDeclareRecordConstant.SBQJ, sbqj);
        return saveRecord(record);
    }

    /**
     * 按参数构建任务记录（未保存，已生成单据编号）
     *
     * @param params orgid, createtime, creatorid, executestatus, sbqj, skssqq, skssqz, channelnumber, channelid,
     *               executetype, tasktypeid, declaretype, taxtype
     */
    public static DynamicObject newObject(Map<String, Object> params) {
        // A missing executestatus defaults to PROCESSING; any other value is stored through
        // toString. orgid, channelid and tasktypeid go through toId, so each may be a Long,
        // numeric text or a DynamicObject. A null creatorid makes the current user the creator.
        Object status = params.get("executestatus");
        DynamicObject record = newRecord(toId(params.get("orgid")), (Date) params.get("createtime"),
                params.get("creatorid"), status == null ? ExecuteStatusEnum.PROCESSING.getCode() : status.toString(),
                (String) params.get("channelnumber"), toId(params.get("channelid")), (String) params.get("executetype"),
                toId(params.get("tasktypeid")));
        record.set(TsateDeclareRecordConstant.SBQJ, params.get("sbqj"));
        record.set(TsateDeclareRecordConstant.SKSSQQ, params.get("skssqq"));
        record.set(TsateDeclareRecordConstant.SKSSQZ, params.get("skssqz"));
        record.set(TsateDeclareRecordConstant.TYPE, params.get("declaretype"));
        // taxtype is written only when present; otherwise the field is left as newRecord built it.
        if (params.get("taxtype") != null) {
            record.set(TsateDeclareRecordConstant.TAXTYPE, params.get("taxtype"));
        }
        return record;
    }

    /**
     * 新建并保存组织级的执行中任务记录（无申报表）
     */
    public static DynamicObject assembleDeclareRecord(String orgId, ExecuteTypeEnums executeType, SupplierEnum supplier) {
        // Long.valueOf requires numeric orgId text. No creator is passed, so the current request
        // user is used.
        DynamicObject record = newRecord(Long.valueOf(orgId), new Date(), null, ExecuteStatusEnum.PROCESSING.getCode(),
                supplier.getCode(), supplier.getId(), executeType.getExecuteType(), executeType.getId());
        return saveRecord(record);
    }

    /**
     * 按组织、执行类型、渠道与执行状态查询最新的任务记录，没有则返回 null
     */
    public static DynamicObject getRecordByBusinessField(String orgId, String executeType, String channelCode,
                                                         ExecuteStatusEnum status) {
        // The org is compared as a Long, so orgId must be numeric text here too.
        QFilter filter = new QFilter(TsateDeclareRecordConstant.ORG, QCP.equals, Long.valueOf(orgId))
                .and(TsateDeclareRecordConstant.EXECUTETYPE, QCP.equals, executeType)
                .and(TsateDeclareRecordConstant.CHANNEL, QCP.equals, channelCode)
                .and(TsateDeclareRecordConstant.EXECUTESTATUS, QCP.equals, status.getCode());
        // Sorting by createtime descending and taking element 0 yields the newest row. Both a null
        // result and an empty result give null.
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY),
                new QFilter[]{filter}, "createtime desc");
        return records == null || records.length == 0 ? null : records[0];
    }

    /**
     * 按id与执行状态查询任务记录，没有则返回 null
     */
    public static DynamicObject getRecordByIdAndStatus(Long id, ExecuteStatusEnum status) {
        if (id == null) {
            return null;
        }
        // A row that exists but is in another status is not returned, because both conditions sit
        // in one filter.
        QFilter filter = new QFilter(TsateDeclareRecordConstant.ID, QCP.equals, id)
                .and(TsateDeclareRecordConstant.EXECUTESTATUS, QCP.equals, status.getCode());
        return BusinessDataServiceHelper.loadSingle(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
    }

    /**
     * 按id查询任务记录，没有则返回 null
     */
    public static DynamicObject getRecordById(Long id) {
        if (id == null) {
            return null;
        }
        QFilter filter = new QFilter(TsateDeclareRecordConstant.ID, QCP.equals, id);
        return BusinessDataServiceHelper.loadSingle(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
    }

    /**
     * 查询指定id中执行中的任务记录
     */
    public static DynamicObject[] getRunningRecordByIds(List<Long> ids) {
        // Only the listed ids that are still PROCESSING are loaded. Finished ones are left out.
        QFilter filter = new QFilter(TsateDeclareRecordConstant.ID, QCP.in, ids)
                .and(TsateDeclareRecordConstant.EXECUTESTATUS, QCP.equals, ExecuteStatusEnum.PROCESSING.getCode());
        return BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY), new QFilter[]{filter});
    }

    /**
     * 更新任务记录的处理日志、明细日志与执行状态；参数为 null 的项不更新
     */
    public static void updateRecord(Long id, String message, String detailLog, ExecuteStatusEnum status) {
        // No detail log tag is passed, so DETAILLOG_TAG keeps its stored value.
        updateRecord(id, message, detailLog, null, status);
    }

    /**
     * 批量保存任务记录
     */
    public static void updateRecords(List<DynamicObject> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // The whole batch shares one modify time. The objects are saved as given, without being
        // reloaded.
        Date now = new Date();
        for (DynamicObject record : records) {
            record.set(TsateDeclareRecordConstant.MODIFYTIME, now);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 按结果更新任务记录：null 仍在执行中，true 成功，false 失败
     */
    public static void updateRecordByBoolean(Long id, String message, String detailLog, Boolean success) {
        ExecuteStatusEnum status;
        // A null success keeps the record PROCESSING but still writes the message, so a progress
        // note can be stored while the task runs.
        if (success == null) {
            status = ExecuteStatusEnum.PROCESSING;
        } else {
            status = success ? ExecuteStatusEnum.SUCCESS : ExecuteStatusEnum.FAIL;
        }
        updateRecord(id, message, detailLog, null, status);
    }

    /**
     * 按接口结果更新任务记录的状态与处理日志
     */
    public static void updateRecordByTaxResult(TaxResult result, Long recordId) {
        // result must be non-null, since its message and success flag are both read. The detail
        // log is left unchanged.
        updateRecordByBoolean(recordId, result.getMessage(), null, result.isSuccess());
    }

    /**
     * 任务处理成功
     */
    public static void successRecord(Long id, String message, String detailLog, String detailLogTag) {
        updateRecord(id, message, detailLog, detailLogTag, ExecuteStatusEnum.SUCCESS);
    }

    /**
     * 任务处理失败
     */
    public static void failRecord(Long id, String message, String detailLog) {
        updateRecord(id, message, detailLog, null, ExecuteStatusEnum.FAIL);
    }

    /**
     * 任务处理失败（含明细日志标签）
     */
    public static void failRecord(Long id, String message, String detailLog, String detailLogTag) {
        updateRecord(id, message, detailLog, detailLogTag, ExecuteStatusEnum.FAIL);
    }

    /**
     * 追加明细日志（报文等原始数据）
     */
    public static void appendDetailLog(Long recordId, String text) {
        // Reloads the record first. Nothing is saved when the record is gone or text is null.
        DynamicObject record = getRecordById(recordId);
        if (record == null || text == null) {
            return;
        }
        String old = record.getString(TsateDeclareRecordConstant.DETAILLOG_TAG);
        // A blank old value is replaced by text. Otherwise text is added after a line separator:
        // old "a" plus "b" gives "a", separator, "b".
        record.set(TsateDeclareRecordConstant.DETAILLOG_TAG, StringUtils.isBlank(old) ? text : old + SEPARATOR + text);
        record.set(TsateDeclareRecordConstant.MODIFYTIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 将数据按 key 写入明细日志标签（JSON），message 不为空时同时更新处理日志
     */
    public static void dealDetailLog(Object data, Long recordId, String key, String message) {
        DynamicObject record = getRecordById(recordId);
        if (record == null) {
            return;
        }
        String tag = record.getString(TsateDeclareRecordConstant.DETAILLOG_TAG);
        // A blank tag starts an empty object. An existing tag must be JSON object text for
        // parseObject to read it.
        JSONObject json = StringUtils.isBlank(tag) ? new JSONObject() : JSON.parseObject(tag);
        // put replaces any earlier value under the same key, so writing key "x" twice keeps only
        // the second data.
        json.put(key, data);
        record.set(TsateDeclareRecordConstant.DETAILLOG_TAG, json.toJSONString());
        // A message over 255 characters is uploaded inside uploadLogByLength before the save
        // below, and its full text goes to the log detail.
        if (message != null) {
            uploadLogByLength(message, record);
        }
        record.set(TsateDeclareRecordConstant.MODIFYTIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 按任务参数新建并保存执行中的任务记录，请求参数以 requestData 存入明细日志标签
     */
    public static DynamicObject saveNewRecordByTaskBaseVo(TaskBaseVo vo) {
        SupplierEnum supplier = vo.getSupplier();
        ExecuteTypeEnums executeType = vo.getExecuteType();
        // A null supplier leaves channel and channel id empty. executeType is read without a
        // check, so it must be non-null.
        DynamicObject record = newRecord(vo.getOrgId(), new Date(), null, ExecuteStatusEnum.PROCESSING.getCode(),
                supplier == null ? null : supplier.getCode(), supplier == null ? null : supplier.getId(),
                executeType.getExecuteType(), executeType.getId());
        JSONObject tag = new JSONObject();
        // vo is serialized by fastjson under requestData when the tag becomes text, so the stored
        // tag holds the request's fields, not an object reference.
        tag.put("requestData", vo);
        record.set(TsateDeclareRecordConstant.DETAILLOG_TAG, tag.toJSONString());
        return saveRecord(record);
    }

    /**
     * 查询创建时间在 [当前-timeout, 当前-beforeTimeout] 内、该渠道与执行类型下执行中的任务记录
     */
    public static DynamicObjectCollection queryRunningRecord(Long timeout, Long beforeTimeout, SupplierEnum supplier,
                                                             ExecuteTypeEnums executeType) {
        // Both bounds subtract from the same now in milliseconds. For example, timeout 3600000
        // with beforeTimeout 600000 selects running rows created between one hour and ten minutes
        // ago. A beforeTimeout larger than timeout gives an empty window.
        long now = System.currentTimeMillis();
        QFilter filter = new QFilter(TsateDeclareRecordConstant.EXECUTESTATUS, QCP.equals, ExecuteStatusEnum.PROCESSING.getCode())
                .and(TsateDeclareRecordConstant.CHANNEL, QCP.equals, supplier.getCode())
                .and(TsateDeclareRecordConstant.EXECUTETYPE, QCP.equals, executeType.getExecuteType())
                .and(TsateDeclareRecordConstant.CREATETIME, QCP.large_equals, new Date(now - timeout))
                .and(TsateDeclareRecordConstant.CREATETIME, QCP.less_equals, new Date(now - beforeTimeout));
        return QueryServiceHelper.query(ENTITY, TsateDeclareRecordConstant.QueryFiledS2, new QFilter[]{filter});
    }

    /**
     * 查询组织在这些任务类型（多选基础资料行）下未超时的执行中任务，用于防止重复提交
     */
    public static List<DynamicObject> checkTimeoutRecord(List<Long> orgIds, Long timeout, List<DynamicObject> taskTypes) {
        // Each multi-select row must carry its fbasedataid object; that object's id is the task
        // type id matched below.
        List<Long> taskTypeIds = taskTypes.stream().map(type -> type.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
        // Only running records created within the last timeout milliseconds count. Older running
        // rows do not block a new submission.
        QFilter filter = new QFilter(TsateDeclareRecordConstant.ORG, QCP.in, orgIds)
                .and(TsateDeclareRecordConstant.TASKTYPE, QCP.in, taskTypeIds)
                .and(TsateDeclareRecordConstant.EXECUTESTATUS, QCP.equals, ExecuteStatusEnum.PROCESSING.getCode())
                .and(TsateDeclareRecordConstant.CREATETIME, QCP.large_equals, new Date(System.currentTimeMillis() - timeout));
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY,
                "id,org,org.name,tasktype,tasktype.number,tasktype.name,createtime", new QFilter[]{filter});
        // Copies the query rows into a plain list for the caller.
        return new ArrayList<>(records);
    }

    /**
     * 按申报表构建“申报文件”下载任务记录（未保存，已生成单据编号）
     *
     * @param taxTypeId   税种id，可为空
     * @param declareType 申报类型，为空时取申报表的类型
     */
    public static DynamicObject newSbbfileObjectByDeclaremain(DynamicObject declareMain, SupplierEnum supplier,
                                                              Long taxTypeId, DeclareTypeEnum declareType) {
        ExecuteTypeEnums executeType = ExecuteTypeEnums.SBBFILE;
        // The declaration's org may be stored as an object or as an id; toId accepts both.
        DynamicObject record = newRecord(toId(declareMain.get("org")), new Date(), null,
                ExecuteStatusEnum.PROCESSING.getCode(), supplier.getCode(), supplier.getId(),
                executeType.getExecuteType(), executeType.getId());
        record.set(TsateDeclareRecordConstant.SKSSQQ, declareMain.getDate("skssqq"));
        record.set(TsateDeclareRecordConstant.SKSSQZ, declareMain.getDate("skssqz"));
        // A null declareType falls back to the declaration's own type code.
        record.set(TsateDeclareRecordConstant.TYPE, declareType == null ? declareMain.getString("type") : declareType.getCode());
        // The declaration id is stored as text, which matches the String.valueOf comparison in
        // getRecordBySbbid.
        record.set(TsateDeclareRecordConstant.SBBID, declareMain.getString("id"));
        if (taxTypeId != null) {
            record.set(TsateDeclareRecordConstant.TAXTYPE, taxTypeId);
        }
        return record;
    }

    /**
     * 取申报表在该申报状态下最新的直连申报记录，没有则返回 null
     */
    public static DynamicObject getRecordBySbbid(Long sbbid, DeclareStatusEnum declareStatus) {
        // A declare status without a mapping returns null before any query runs.
        ExecuteStatusEnum executeStatus = getExecuteStatusByDeclareStatus(declareStatus);
        if (sbbid == null || executeStatus == null) {
            return null;
        }
        // Only direct-declare (ZLSB) records in the mapped status are loaded. The loop below then
        // picks the one created last.
        QFilter filter = new QFilter(TsateDeclareRecordConstant.SBBID, QCP.equals, String.valueOf(sbbid))
                .and(TsateDeclareRecordConstant.TASKTYPE, QCP.equals, ExecuteTypeEnums.ZLSB.getId())
                .and(TsateDeclareRecordConstant.EXECUTESTATUS, QCP.equals, executeStatus.getCode());
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY),
                new QFilter[]{filter});
        DynamicObject select = null;
        for (DynamicObject record : records) {
            // before is strict, so on equal create times the first row loaded is kept.
            if (select == null || select.getDate(TsateDeclareRecordConstant.CREATETIME)
                    .before(record.getDate(TsateDeclareRecordConstant.CREATETIME))) {
                select = record;
            }
        }
        return select;
    }

    /**
     * 申报表在该申报状态下最新的直连申报记录是否有处理日志
     */
    public static boolean existLogInfo(Long sbbid, DeclareStatusEnum declareStatus) {
        DynamicObject record = getRecordBySbbid(sbbid, declareStatus);
        // isNotEmpty is used, so a deal log made only of spaces still counts as present.
        return record != null && StringUtils.isNotEmpty(record.getString(TsateDeclareRecordConstant.DEALLOG));
    }

    /**
     * 申报状态对应的直连申报任务执行状态，无对应时返回 null
     */
    public static ExecuteStatusEnum getExecuteStatusByDeclareStatus(DeclareStatusEnum declareStatus) {
        // DECLARED maps to SUCCESS and DECLAREFAILED to FAIL. DECLARING, IMPORTING and SUBMITTED
        // all map to PROCESSING.
        if (declareStatus == DeclareStatusEnum.DECLARED) {
            return ExecuteStatusEnum.SUCCESS;
        } else if (declareStatus == DeclareStatusEnum.DECLAREFAILED) {
            return ExecuteStatusEnum.FAIL;
        } else if (declareStatus == DeclareStatusEnum.DECLARING || declareStatus == DeclareStatusEnum.IMPORTING
                || declareStatus == DeclareStatusEnum.SUBMITTED) {
            return ExecuteStatusEnum.PROCESSING;
        }
        return null;
    }

    /**
     * 取处理日志内容，存放于文件服务（FILE:url）时读取文件
     */
    public static String getDeallogMessage(DynamicObject record) {
        String deallog = record.getString(TsateDeclareRecordConstant.DEALLOG);
        if (StringUtils.isBlank(deallog)) {
            return "";
        }
        // Text without the prefix is the log itself. Text with it is an address: FILE:abc reads
        // file abc as UTF-8, and a read error yields "".
        if (!deallog.startsWith(FILE_PREFIX)) {
            return deallog;
        }
        return readFile(deallog.substring(FILE_PREFIX.length()));
    }

    /**
     * 按长度保存处理日志：未超长直接存入，超长时记录日志详情并上传文件服务，存入 FILE:url（不保存记录）
     */
    public static void uploadLogByLength(String log, DynamicObject record) {
        // A message of 255 characters or fewer is stored as is, and null is stored as "". Nothing
        // is saved here; the caller saves the record.
        if (log == null || log.length() <= DEALLOG_MAX_LENGTH) {
            record.set(TsateDeclareRecordConstant.DEALLOG, log == null ? "" : log);
            return;
        }
        // The full text goes into the log detail before the upload, so it is kept even if the
        // upload fails.
        setLogDetail(record, new StringBuilder(log));
        String url = upload("/taxc/tsate/msg/", record, log);
        // If the upload fails, the first 255 characters are kept, so a 300-character message is
        // cut to 255. If it succeeds, FILE: and the address fit regardless of the message length.
        record.set(TsateDeclareRecordConstant.DEALLOG, url == null ? log.substring(0, DEALLOG_MAX_LENGTH) : FILE_PREFIX + url);
    }

    /**
     * 记录完整日志到日志详情
     */
    public static void setLogDetail(DynamicObject record, StringBuilder log) {
        record.set(TsateDeclareRecordConstant.LOG_DETAIL, log == null ? "" : log.toString());
    }

    /**
     * 追加申报截图地址：截图信息以 JSON（imageUrlList）存于文件服务，piclog 存其地址
     */
    public static void addPic(Long recordId, List<String> imgUrls) {
        DynamicObject record = getRecordById(recordId);
        if (record == null || imgUrls == null || imgUrls.isEmpty()) {
            return;
        }
        // A stored piclog is a file address whose content is JSON. A blank piclog starts a new map
        // with no earlier URLs.
        String piclog = record.getString(TsateDeclareRecordConstant.PICLOG);
        Map<String, Object> picInfo = StringUtils.isBlank(piclog) ? null : JSON.parseObject(readFile(piclog));
        if (picInfo == null) {
            picInfo = new HashMap<>(4);
        }
        List<Object> urls = new ArrayList<>(8);
        Object old = picInfo.get("imageUrlList");
        // Earlier URLs are kept only when imageUrlList is a list; any other value is dropped.
        if (old instanceof List) {
            urls.addAll((List<?>) old);
        }
        for (String url : imgUrls) {
            // New URLs are added after the old ones and skipped when already present. For example,
            // adding [a, b] to [b] gives [b, a].
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        picInfo.put("imageUrlList", urls);
        // The whole list is uploaded again. The record is saved only when an address comes back;
        // otherwise piclog and modify time stay unchanged.
        String url = upload("/taxc/tsate/data/", record, JSON.toJSONString(picInfo));
        if (url != null) {
            record.set(TsateDeclareRecordConstant.PICLOG, url);
            record.set(TsateDeclareRecordConstant.MODIFYTIME, new Date());
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    private static void updateRecord(Long id, String message, String detailLog, String detailLogTag,
                                     ExecuteStatusEnum status) {
        DynamicObject record = getRecordById(id);
        if (record == null) {
            // A missing record is only logged, so callers get no error and nothing is saved.
            LOGGER.info("tsate 未找到任务记录，id=" + id);
            return;
        }
        // Each null part is skipped. For example, failRecord with a null message sets FAIL but
        // keeps the old deal log.
        if (message != null) {
            uploadLogByLength(message, record);
        }
        if (detailLog != null) {
            record.set(TsateDeclareRecordConstant.DETAILLOG, detailLog);
        }
        if (detailLogTag != null) {
            record.set(TsateDeclareRecordConstant.DETAILLOG_TAG, detailLogTag);
        }
        if (status != null) {
            record.set(TsateDeclareRecordConstant.EXECUTESTATUS, status.getCode());
        }
        record.set(TsateDeclareRecordConstant.MODIFYTIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 构建任务记录并生成单据编号（未保存）
     */
    private static DynamicObject newRecord(Long orgId, Date createTime, Object creator, String executeStatus,
                                           String channelNumber, Long channelId, String executeType, Long taskTypeId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set(TsateDeclareRecordConstant.ORG, orgId);
        // A null createTime falls back to now, and a null creator falls back to the current
        // request user.
        record.set(TsateDeclareRecordConstant.CREATETIME, createTime == null ? new Date() : createTime);
        record.set(TsateDeclareRecordConstant.CREATOR, creator == null ? RequestContext.get().getUserId() : creator);
        record.set(TsateDeclareRecordConstant.EXECUTESTATUS, executeStatus);
        // Every new row is created with bill status C.
        record.set(TsateDeclareRecordConstant.BILLSTATUS, "C");
        record.set(TsateDeclareRecordConstant.CHANNEL, channelNumber);
        record.set(TsateDeclareRecordConstant.DECLARECHANNEL, channelId);
        record.set(TsateDeclareRecordConstant.EXECUTETYPE, executeType);
        record.set(TsateDeclareRecordConstant.TASKTYPE, taskTypeId);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The bill number is generated after the fields above are set, so the code rule sees the
        // filled record. This is why the builders return rows that already carry a number.
        record.set(TsateDeclareRecordConstant.BILLNO, codeRuleService.getNumber(ENTITY, record, null));
        return record;
    }

    private static DynamicObject saveRecord(DynamicObject record) {
        // Returns the first saved object from the result array.
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    /**
     * 将文本上传至文件服务，返回地址；失败返回 null
     */
    private static String upload(String path, DynamicObject record, String text) {
        // The file is named after the bill number, or after the id when the bill number is blank.
        // For example, bill number N under /taxc/tsate/msg/ becomes /taxc/tsate/msg/N.txt, so
        // later uploads for the same record reuse that path.
        String name = record.getString(TsateDeclareRecordConstant.BILLNO);
        if (StringUtils.isBlank(name)) {
            name = record.getString(TsateDeclareRecordConstant.ID);
        }
        try (InputStream is = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))) {
            return FileUploadUtils.upload(path + name + ".txt", name + ".txt", is);
        } catch (IOException e) {
            LOGGER.error("tsate 任务记录日志上传失败：" + e.getMessage());
            return null;
        }
    }

    private static String readFile(String url) {
        // Reads the whole attachment as UTF-8 text. An IO error is logged and gives "", which
        // getDeallogMessage returns as is.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("tsate 任务记录日志读取失败：" + e.getMessage());
            return "";
        }
    }

    private static Long toId(Object value) {
        if (value == null) {
            return null;
        }
        // A DynamicObject yields its id. Anything else is parsed from its text, so "12" becomes 12
        // and non-numeric text throws NumberFormatException.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return Long.valueOf(value.toString());
    }
}
