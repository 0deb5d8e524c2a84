/*
 * A scheduled task that finds tax execution records still waiting on an outside result, turns each
 * into a request map and passes it to SyncTaskStatusBaseHelper.send, counting the sends that
 * return true. doExecute runs every stage in a fixed order: the QXY helper sync first, then
 * declaring, paying, voucher, declaration-record, deduction-record, status-sync, void,
 * history-download, form-file, opening-download and inventory stages. Each stage pairs a query
 * method with a param builder and a send loop. The stages share only static constants: a
 * thirty-day creation window and a one-minute lower age limit.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateDeclareQueryListBusiness;
import kd.taxc.tsate.business.sbbfile.SbbfileTaskStrategyFactory;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.formplugin.task.helper.QxySyncTaskStatusHelper;
import kd.taxc.tsate.formplugin.task.helper.SyncTaskStatusBaseHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Every doSyncX loop wraps each single send in its own try, so one failing map is logged as JSON
 * and the rest of that stage still goes out.
 */
public class SyncDeclareStatusTask extends AbstractTsateTask {

    private static Log LOGGER = LogFactory.getLog(SyncDeclareStatusTask.class);

    /**
     * Main declaration entity. queryDeclaringRecord and dealTysbb read it, and its row ids are
     * matched against the sbbid of execution records in getParams.
     */
    private static final String ENTITY_MAIN = "tcvat_nsrxx";
    /**
     * Execution record entity. Most query methods read it and getParams loads it; executestatus
     * "1" or the PROCESSING code marks the records still being polled.
     */
    private static final String ENTITY_DECLARE_RECORD = "tsate_declare_record";

    /**
     * Sent as the "transrc" value in the maps that getParams, getTbztParams and getSbzfParams
     * build.
     */
    private static final String DIRECT_DECLARE = "directdeclare";
    private static final String DIRECT_PAY = "fastpay";

    /**
     * Thirty days in milliseconds: 30*24*60*60 = 2,592,000, times 1000L = 2,592,000,000. The long
     * literal is needed because this product is above Integer.MAX_VALUE (2,147,483,647) and int
     * arithmetic would overflow. Records created before now minus this value are no longer
     * queried.
     */
    public static final Long SBPZ_TIMEOUT = 30 * 24 * 60 * 60 * 1000L;
    /**
     * Sixty thousand milliseconds, one minute. Most queries require createtime at or before now
     * minus this value, so a record created less than a minute ago is left for a later run.
     */
    public static final Long SBPZ_BEFORTIMEOUT = 60 * 1000L;
    /**
     * Execution type for the voucher query. It is passed to QCP.in, so it stays an array even
     * though it holds one entry.
     */
    private static final String[] WSPZ_TYPE = new String[]{"WSPZ"};
    /**
     * Channel codes accepted by querySbpzRecord.
     */
    private static final String[] WSPZ_CHANNELE = new String[]{SupplierEnum.YZF.getCode(),SupplierEnum.ZWY.getCode(), SupplierEnum.QXY.getCode()};
    /**
     * Declare status values that put a main declaration row into the declaring stage.
     */
    private static final String[] DECLARING_STATUS = new String[] {"declaring", "submitted", "importing"};

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Runs before any stage and outside any try, so an exception here aborts the whole run
        // before any count is taken.
        QxySyncTaskStatusHelper.doQxyTaskSync();

        // 申报状态包括 importing 导入中、submitted 已接收、declaring 申报中
        int declaringCount = doSync(queryDeclaringRecord());

        // 主表缴款状态为缴款中的数据
        // 也包括定时任务缴款记录
        int payingCount = doSync(queryPayingRecord());

        // 查询申报凭证状态
        int sbpzCount = doSyncSbpz(querySbpzRecord());

        // 查询申报记录和扣款记录
        // 创建超过一个月的记录不再继续查询
        int sbjlCount = doSyncSbpz(querySbjlRecord());
        // Declaration records (SBJT) and deduction records (KKJT) reuse the voucher param builder
        // through doSyncSbpz. The builder takes its key from each record's own executetype.
        int kkjlCount = doSyncSbpz(queryKkjlRecord());

        // Each guarded counter starts at 0, so a stage that throws is logged and shows 0 in the
        // summary, and the following stages still run.
        int tbztCount = 0;
        try {
            tbztCount = doSyncTbzt(queryTbztRecord());
        } catch (Exception e) {
            LOGGER.error("同步税局状态异常：" + ExceptionUtil.toString(e));
        }

        int sbzfCount = 0;
        try {
            sbzfCount = doSyncSbzf(querySbzfRecord());
        } catch (Exception e) {
            LOGGER.error("作废任务状态异常：" + ExceptionUtil.toString(e));
        }

        int lsxzCount = 0;
        try{
            lsxzCount = doSyncLsxz(queryLsxzRecord());
        } catch (Exception e) {
            LOGGER.error("历史下载状态异常：" +  ExceptionUtil.toString(e));
        }

        int sbbfileCount = 0;
        try{
            sbbfileCount = doSyncSbbfile(querySbbfileRecord());
        } catch (Exception e) {
            LOGGER.error("同步申报表文件：" +  ExceptionUtil.toString(e));
        }

        int qcxzCount = 0;
        try{
            qcxzCount = doSyncQcxz(queryQcxzRecord());
        } catch (Exception e) {
            LOGGER.error("历史下载状态异常：" +  ExceptionUtil.toString(e));
        }

        int sbqcCount=0;
        try{
            sbqcCount=doSyncSbqc(querySbqcRecord());
        } catch (Exception e) {
            LOGGER.error("下载申报清册信息异常："+ ExceptionUtil.toString(e));
        }

        // Builds one summary line with the number of successful sends per stage, in the order the
        // stages ran.
        StringBuilder sb = new StringBuilder("税企直连定时同步状态任务数量 -");
        sb.append(" 申报状态：").append(declaringCount);
        sb.append(" 缴款状态：").append(payingCount);
        sb.append(" 申报凭证：").append(sbpzCount);
        sb.append(" 申报记录：").append(sbjlCount);
        sb.append(" 扣款记录：").append(kkjlCount);
        sb.append(" 同步税局状态：").append(tbztCount);
        sb.append(" 作废任务：").append(sbzfCount);
        sb.append(" 历史下载任务：").append(lsxzCount);
        sb.append(" 申报表pdf文件任务：").append(sbbfileCount);
        sb.append(" 期初下载任务：").append(qcxzCount);
        sb.append(" 下载申报清册任务：").append(" ")
            .append(sbqcCount);
        LOGGER.info(sb.toString());
    }

    /**
     * Each record's declarechannel id picks a SbbfileTaskStrategyFactory strategy, which may
     * expand the record into several maps. All maps are gathered before any is sent. Param
     * building sits outside the per-map try, so a failure there ends the stage in doExecute's
     * catch.
     */
    private int doSyncSbbfile(DynamicObjectCollection querySbbfileRecord) {
        int count = 0;
        List<Map<String, Object>> allParams = new ArrayList<>(8);
        for(DynamicObject record : querySbbfileRecord){
            SupplierEnum supplier = this.getSupplierFromRecord(record);
            List<Map<String, Object>> params = SbbfileTaskStrategyFactory.get(supplier).genTaskParamsByRecord(record, null, supplier);
            allParams.addAll(params);
        }

        for (Map<String, Object> map : allParams) {
            try {
                // The isQuery flag is added here because the strategy-built maps come from outside
                // this class. The other builders set the flag themselves.
                map.put("isQuery", true);
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Combines the current-month window from getBaseFilter with a declarestatus in
     * DECLARING_STATUS. It returns every field of the main entity, and getParams then reads the
     * declarestatus, paystatus, type and id fields from these rows.
     */
    private DynamicObjectCollection queryDeclaringRecord() {
        QFilter filter = this.getBaseFilter();
        filter.and("declarestatus", QCP.in, DECLARING_STATUS);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_MAIN,
                MetadataUtil.getAllFieldString(ENTITY_MAIN), new QFilter[]{filter});
        return collection;
    }

    /**
     * Merges two sources for the paying stage. The first is the query-list rows created this month
     * with paystatus "paying". The second is the main rows behind running SZYH direct-payment
     * (ZLJK) execution records. If there are no running records, the first set is returned
     * unchanged.
     */
    private DynamicObjectCollection queryPayingRecord() {
        QFilter filter = this.getBaseFilter();
        filter.and("paystatus", QCP.equals, "paying");

        DynamicObjectCollection collection = QueryServiceHelper.query("tsate_declare_query_list",
                MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});
        //直连定时任务缴款记录
        DynamicObjectCollection runningRecord = SyncTaskStatusBaseHelper.queryRunningRecord(SupplierEnum.SZYH, ExecuteTypeEnums.ZLJK);
        {
            // The braces only limit the scope of the lines inside them. This early return skips
            // the lookup by sbbid when nothing is running.
            if(CollectionUtils.isEmpty(runningRecord)){
                return collection;
            }
            // Collects the sbbid of each running record, then loads the matching main rows so
            // getParams can treat them like the query-list rows.
            List<Long> sbbid = runningRecord.stream().map(o-> o.getLong("sbbid")).collect(Collectors.toList());
            DynamicObjectCollection yhCollection = TsateDeclareQueryListBusiness.queryMainDataBySbbId(sbbid);
            if(!CollectionUtils.isEmpty(yhCollection)){
                collection.addAll(yhCollection);
            }
        }


        return collection;
    }

    /**
     * Selects WSPZ records in state "1" on the YZF, ZWY or QXY channel that were created within
     * thirty days. Unlike the other record queries, it has no one-minute upper bound. It adds
     * "taxtype.number" because getSbpzParams reads that path.
     */
    private DynamicObjectCollection querySbpzRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, "1");
        filter.and("channel", QCP.in, WSPZ_CHANNELE);
        filter.and("executetype", QCP.in, WSPZ_TYPE);
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        filter.and("createtime", QCP.large_equals, timeout);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});
        return collection;
    }

    /**
     * Selects SBJT records on channel "1" whose createtime falls between now minus thirty days and
     * now minus one minute. For a run at 10:00:00, that is 10:00:00 thirty days earlier through
     * 09:59:00 today.
     */
    private DynamicObjectCollection querySbjlRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, "1");
        filter.and("channel", QCP.equals, "1");
        filter.and("executetype", QCP.equals, "SBJT");
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);
        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
        return collection;
    }

    /**
     * Same window and channel as querySbjlRecord, but for deduction records of type KKJT.
     */
    private DynamicObjectCollection queryKkjlRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, "1");
        filter.and("channel", QCP.equals, "1");
        filter.and("executetype", QCP.equals, "KKJT");
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
        return collection;
    }

    /**
     * Status-sync (TBZT) records in state "1" within the same window. There is no channel filter
     * here; getTbztParams forwards each record's own channel.
     */
    private DynamicObjectCollection queryTbztRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, "1");
        filter.and("executetype", QCP.equals, "TBZT");
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
        return collection;
    }

    /**
     * Void (SBZF) records on the YZF or QXY channels only. The state is matched by
     * ExecuteStatusEnum.PROCESSING's code instead of the literal "1".
     */
    private DynamicObjectCollection querySbzfRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, ExecuteStatusEnum.PROCESSING.getCode());
        String[] suppliers = new String[]{SupplierEnum.YZF.getCode(), SupplierEnum.QXY.getCode()};
        filter.and("channel", QCP.in, suppliers);
        filter.and("executetype", QCP.equals, ExecuteTypeEnums.SBZF.getExecuteType());
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
        return collection;
    }

    /**
     * History-download records of any channel within the window. getLsxzParams labels every one of
     * them with the ZWY supplier code.
     */
    private DynamicObjectCollection queryLsxzRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, "1");
        filter.and("executetype", QCP.equals, ExecuteTypeEnums.LSXZ.getExecuteType());
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
        return collection;
    }

    /**
     * Opening-download records within the window. getQcxzParams derives each supplier from the
     * record's declarechannel id.
     */
    private DynamicObjectCollection queryQcxzRecord() {
        QFilter filter = new QFilter("executestatus", QCP.equals, "1");
        filter.and("executetype", QCP.equals, ExecuteTypeEnums.QCXZ.getExecuteType());
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
                MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD), new QFilter[]{filter});
        return collection;
    }

    /**
     * Unlike most queries, this one matches on tasktype by the SBBFILE id rather than on
     * executetype. It limits channels to ZWY, YZF and QXY and adds "taxtype.number" for the
     * strategies.
     */
    private DynamicObjectCollection querySbbfileRecord(){
        QFilter filter = new QFilter("executestatus", QCP.equals, ExecuteStatusEnum.PROCESSING.getCode());
        List<String> suppliers = new ArrayList(4);
        suppliers.add(SupplierEnum.ZWY.getCode());
        suppliers.add(SupplierEnum.YZF.getCode());
        suppliers.add(SupplierEnum.QXY.getCode());
        filter.and("channel", QCP.in, suppliers);
        filter.and("tasktype", QCP.equals, ExecuteTypeEnums.SBBFILE.getId());
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
            MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});

        return collection;}

    /**
     * Inventory-download (SBQC) records, limited to the QXY channel and matched on tasktype by id.
     */
    private DynamicObjectCollection querySbqcRecord(){
        QFilter filter = new QFilter("executestatus", QCP.equals, ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("channel", QCP.equals, SupplierEnum.QXY.getCode());
        filter.and("tasktype", QCP.equals, ExecuteTypeEnums.SBQC.getId());
        Date timeout = new Date(System.currentTimeMillis() - SBPZ_TIMEOUT);
        Date beforTimeOut = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);

        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_DECLARE_RECORD,
            MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD) + ",taxtype.number", new QFilter[]{filter});

        return collection;}

    /**
     * Window used for main-table rows. It starts at the date DateUtils.getFirstDateOfMonth returns
     * for today and ends one minute before now. A run on the 3rd at 08:00 covers rows created from
     * that month-start date through 07:59. Rows from earlier months are not picked up.
     */
    private QFilter getBaseFilter(){
        Date now = new Date();
        Date start = DateUtils.getFirstDateOfMonth(now);
        Date end = new Date(System.currentTimeMillis() - SBPZ_BEFORTIMEOUT);

        QFilter filter = new QFilter("createtime", QCP.large_equals, start);
        filter.and("createtime", QCP.less_equals, end);
        return filter;
    }

    /**
     * getParams turns the main rows into request maps. Each map's send runs in its own try, so a
     * failing map is logged with its JSON and skipped. The count includes only sends that returned
     * true, not those that threw or returned false.
     */
    private int doSync(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getParams(collection);

        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Same send loop, fed by getSbpzParams. It serves the voucher, declaration-record and
     * deduction-record stages.
     */
    private int doSyncSbpz(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getSbpzParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Same send loop, fed by getSbzfParams for void records.
     */
    private int doSyncSbzf(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getSbzfParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Same send loop, fed by getTbztParams for status-sync records.
     */
    private int doSyncTbzt(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getTbztParams(collection);

        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * Same send loop, fed by getLsxzParams for history-download records.
     */
    private int doSyncLsxz(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getLsxzParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));}
        }
        return count;
    }

    /**
     * Same send loop, fed by getQcxzParams for opening-download records.
     */
    private int doSyncQcxz(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getQcxzParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));}
        }
        return count;
    }

    /**
     * Same send loop, fed by getSbqcParams for inventory-download records.
     */
    private int doSyncSbqc(Collection<DynamicObject> collection) {
        int count = 0;
        List<Map<String, Object>> listParams = getSbqcParams(collection);
        for (Map<String, Object> map : listParams) {
            try {
                if (SyncTaskStatusBaseHelper.send(map)) {
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error("tsate 定时同步任务出错，任务参数：" + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));}
        }
        return count;
    }

    /**
     * Makes one TaxcOrgDataServiceHelper call per record to get the tax org's unified social code
     * and id. If a lookup returns no data, taxorg.get throws and the whole history-download stage
     * stops in doExecute's catch. Period dates are formatted as yyyy-MM-dd.
     */
    private List<Map<String, Object>> getLsxzParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList(8);
        for(DynamicObject executerecord : collection){
            Map<String, Object> paramMap = new HashMap<>();
            TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org"));
            DynamicObject taxorg = taxResult.getData();
            paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
            paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
            paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
            paramMap.put("org", taxorg.getLong("id"));
            paramMap.put("recordid", executerecord.getLong("id"));
            paramMap.put("key", "lsxz");
            // The supplier here is always the ZWY code, whatever the record's own channel is.
            paramMap.put("supplier", SupplierEnum.ZWY.getCode());
            paramMap.put("type", executerecord.getString("type"));
            paramMap.put("isQuery", Boolean.TRUE);
            list.add(paramMap);
        }
        return list;
    }

    /**
     * Built like getLsxzParams, with per-record org lookups and yyyy-MM-dd dates, but with key
     * "qcxz". The supplier comes from the declarechannel id.
     */
    private List<Map<String, Object>> getQcxzParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList(8);
        for(DynamicObject executerecord : collection){
            Map<String, Object> paramMap = new HashMap<>();

            TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org"));
            DynamicObject taxorg = taxResult.getData();

            paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
            paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
            paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
            paramMap.put("org", taxorg.getLong("id"));
            paramMap.put("recordid", executerecord.getLong("id"));
            paramMap.put("key", "qcxz");
            Long supplierId = executerecord.getLong("declarechannel");
            // This call is chained directly, so an id that SupplierEnum.valueOfId does not map to
            // a constant makes getCode fail for the whole stage.
            paramMap.put("supplier", SupplierEnum.valueOfId(supplierId).getCode());
            paramMap.put("type", executerecord.getString("type"));
            paramMap.put("isQuery", Boolean.TRUE);
            list.add(paramMap);
        }
        return list;
    }

    /**
     * Looks up all orgs in one batch and maps org id to unified social code. If an org is not
     * found, nsrsbh is put as null and no error occurs. businessId keeps sbbid as a string, and
     * sbbid is also parsed to a long for the area lookup. A blank or non-numeric sbbid makes
     * parseLong throw and ends the stage.
     */
    private List<Map<String, Object>> getTbztParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList(8);
        List<Long> orgIds = collection.stream().map(o->o.getLong("org")).collect(Collectors.toList());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        Map<Long, String> orgInfoMap = orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode")));

        for(DynamicObject record : collection){
            Long sbbid = Long.parseLong(record.getString("sbbid"));
            Long orgId = record.getLong("org");

            // A fastjson JSONObject is used as the Map implementation.
            Map<String, Object> customMap = new JSONObject();
            customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            customMap.put("transrc", DIRECT_DECLARE);
            customMap.put("isQuery", true);
            customMap.put("businessId", record.getString("sbbid"));
            customMap.put("type", record.getString("type"));
            customMap.put("nsrsbh", orgInfoMap.get(orgId));

            Date skssqqDate = record.getDate("skssqq");
            customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
            Date skssqzDate = record.getDate("skssqz");
            customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));

            customMap.put("recordid", record.getLong("id"));
            customMap.put("key", "tbzt");

            // The area is looked up by the parsed sbbid. sbdq is set only when area info is found,
            // so a map without it is still sent.
            DynamicObject dqdmObj = CommonInfoUtil.getAreaInfo(sbbid);
            if(dqdmObj != null){
                customMap.put("sbdq", dqdmObj.getString("xzqh"));
            }

            // The channel is copied only when it is non-null. Because the query has no channel
            // filter, maps for records without a channel carry no supplier key.
            String supplier = record.getString("channel");
            if(supplier != null){
                customMap.put("supplier", supplier);
            }
            list.add(customMap);
        }
        return list;
    }

    /**
     * Void requests carry no org, tax number or period, only identifiers and the undo operation.
     * businessId is the parsed Long here, while getTbztParams puts the sbbid string.
     */
    private List<Map<String, Object>> getSbzfParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList(8);
        List<Long> orgIds = collection.stream().map(o->o.getLong("org")).collect(Collectors.toList());

        for(DynamicObject record : collection){
            Long sbbid = Long.parseLong(record.getString("sbbid"));
            Map<String, Object> customMap = new HashMap(8);
            customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            customMap.put("transrc", DIRECT_DECLARE);
            customMap.put("businessId", sbbid);
            customMap.put("isQuery", true);
            customMap.put("operationType","undo");
            customMap.put("recordtype", "SBZF");
            customMap.put("recordid", record.getLong("id"));
            customMap.put("key", "undo");

            list.add(customMap);
        }
        return list;
    }

    /**
     * Shared by the WSPZ, SBJT and KKJT stages. The tax number comes from one batch org lookup
     * keyed by org id. The dates go through the pattern-less DateUtils.format overload.
     * voucherType is chosen from the record's channel and its execute type.
     */
    private List<Map<String, Object>> getSbpzParams(Collection<DynamicObject> collection){
        List<Map<String, Object>> list = new ArrayList(8);
        List<Long> orgIds = collection.stream().map(o->o.getLong("org")).collect(Collectors.toList());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        Map<Long, String> orgInfoMap = orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode")));

        for(DynamicObject dyn : collection){
            Map<String, Object> map = new HashMap<>();
            String sbqj = DateUtils.format(dyn.getDate("sbqj"));
            String skssqq = DateUtils.format(dyn.getDate("skssqq"));
            String skssqz = DateUtils.format(dyn.getDate("skssqz"));
            String executeType = dyn.getString("executetype");

            Long orgId = dyn.getLong("org");
            map.put("recordid", dyn.getLong("id"));
            map.put("nsrsbh", orgInfoMap.get(orgId));
            map.put("org", orgId);
            map.put("skssqq", skssqq);
            map.put("skssqz", skssqz);
            map.put("supplier", dyn.getString("channel"));
            map.put("declareTypeNumber", dyn.get("type"));
            map.put("sbqj", sbqj);
            map.put("voucherType", VoucherTypeEnum.getVoucherType(dyn.getString("channel"), executeType));

            // The key is the lower-cased executetype, and that same key also carries the voucher
            // name. For executetype "WSPZ", the map gets key "wspz" and entry "wspz" set to
            // SbpzHelper.getPznameByExecuteType("WSPZ"). All three queries filter on executetype,
            // so toLowerCase has a value.
            String key = executeType.toLowerCase();
            map.put("key", key);
            map.put(key, SbpzHelper.getPznameByExecuteType(executeType));
            map.put("isQuery", true);
            map.put("msgsource", "schtask");
            map.put("taxtype", dyn.getString("taxtype.number"));

            list.add(map);
        }
        return list;
    }

    /**
     * The tax number comes from the batch org map, as in getTbztParams. Each map also records the
     * current user, the current time in milliseconds and the SBQC task id.
     */
    private List<Map<String, Object>> getSbqcParams(Collection<DynamicObject> collection) {
        List<Map<String, Object>> list = new ArrayList(8);
        List<Long> orgIds = collection.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        Map<Long, String> orgInfoMap = orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode")));

        for(DynamicObject executerecord : collection){
            Map<String, Object> paramMap = new HashMap<>();
            TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org.id"));
            Long orgId=executerecord.getLong("org");
            paramMap.put("nsrsbh", orgInfoMap.get(orgId));
            paramMap.put("org", orgId);
            paramMap.put("recordid", executerecord.getLong("id"));
            paramMap.put("key", ExecuteTypeEnums.SBQC.getKey());
            paramMap.put("supplier", SupplierEnum.QXY.getCode());
            paramMap.put("type", executerecord.getString("type"));
            paramMap.put("isQuery", Boolean.TRUE);
            //加入操作人和操作时间和任务类型id
            paramMap.put("operatorid", UserServiceHelper.getCurrentUserId());
            paramMap.put("operatetime", System.currentTimeMillis());
            paramMap.put("taskId", ExecuteTypeEnums.SBQC.getId());//任务类型id
            try{list.add(paramMap);} catch (Exception ignored){}
        }
        return list;
    }

    /**
     * Pairs each main declaration row with its execution record to build status-query maps.
     * Execution records are loaded by sbbid being one of the rows' ids and by task type. SFZHDXX
     * records are split out and each gets its own map. A main row with no matching ZLSB, ZLJK or
     * YYJK record produces no map.
     */
    private List<Map<String, Object>> getParams(Collection<DynamicObject> collection) {
        DynamicObject[] dynamicObjects = collection.toArray(new DynamicObject[0]);
        List<Map<String, Object>> list = new ArrayList(8);
        // toArray never returns null, so an empty collection fails only the length test, and an
        // empty list is returned without loading any records.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<String> pkIds = Arrays.asList(dynamicObjects).stream().map(o -> o.getString("id")).collect(Collectors.toList());

            // The filter is chained with and(...) and or(...) calls on one QFilter. Any change to
            // the conditions must keep that chaining order, since it decides which records come
            // back.
            DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY_DECLARE_RECORD,
                    MetadataUtil.getAllFieldString(ENTITY_DECLARE_RECORD),
                    new QFilter[]{new QFilter("sbbid", QCP.in, pkIds)
                            .and(new QFilter("tasktype.number", QCP.in, Arrays.asList("ZLSB", "ZLJK", "YYJK")))
                            .or("tasktype.number", QCP.in, "SFZHDXX")
                            .and(new QFilter("executestatus", QCP.equals, "1"))});

            if (records != null && records.length > 0) {
                DynamicObjectCollection sbRecord = new DynamicObjectCollection();
                DynamicObjectCollection sfzxzRecord = new DynamicObjectCollection();
                for (DynamicObject obj : records) {
                    // The tasktype reference must be present on every loaded record. Its number
                    // decides whether a record is treated as a tax-fee verification download
                    // (SFZHDXX) or as a declaration or payment record.
                    String taskTypeName = obj.getDynamicObject("tasktype").getString("number");
                    if ("SFZHDXX".equals(taskTypeName)) {
                        sfzxzRecord.add(obj);
                    } else {
                        sbRecord.add(obj);
                    }
                }

                // Records with a blank sbbid are dropped. When two records share an sbbid, the
                // merge keeps the later one in load order; for example, two records for sbbid
                // "100" keep the second.
                Map<String, DynamicObject> recordMap = sbRecord.stream().filter(o -> StringUtils.isNotBlank(o.getString("sbbid"))).collect(Collectors.toMap(item -> item.getString("sbbid"), Function.identity(),(key1,key2)->key2));
                for (DynamicObject mainObj : dynamicObjects) {
                    DynamicObject recordObj = recordMap.get(mainObj.getString("id"));
                    if (recordObj != null) {
                        LOGGER.info("sbbid={} executetype={}" , mainObj.getString("id"),recordObj.getString("executetype"));
                        Map<String, Object> customMap = new JSONObject();
                        customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                        customMap.put("transrc", DIRECT_DECLARE);
                        customMap.put("isQuery", true);
                        customMap.put("businessId", mainObj.getString("id"));

                        // If no channel is found for the declaration, the map is still added with
                        // only messageId, transrc, isQuery and businessId, without key or
                        // recordid.
                        DynamicObject channelObj = CommonInfoUtil.getChannel(mainObj.getLong("id"));
                        if (channelObj != null) {
                            String channel = channelObj.getDynamicObject("declarechannel").getString("number");
                            String sbStatus = mainObj.getString("declarestatus");
                            String kkStatus = mainObj.getString("paystatus");

                            // For the two qtsf general-form types on the SZYH channel, a matching
                            // counterpart declaration from dealTysbb is linked through relationid.
                            if (("qtsf_tysbb".equals(mainObj.getString("type"))
                                    || "qtsf_fsstysbb".equals(mainObj.getString("type")))
                                    && SupplierEnum.SZYH.getCode().equals(channel)) {
                                DynamicObject tysbbDeclare = dealTysbb(mainObj);
                                if (tysbbDeclare != null) {
                                    customMap.put("relationid", tysbbDeclare.getLong("id"));
                                }
                            }

                            // 已申报且未缴款或缴款失败，渠道为 CLOUDCC 或 SZYH 时，缴款任务使用快速缴款
                            if (StringUtils.equals(sbStatus, "declared")
                                    && (StringUtils.equals(kkStatus, "unpaid")
                                    || StringUtils.equals(kkStatus, "payfailed"))
                                    && (StringUtils.equals(channel, SupplierEnum.CLOUDCC.getCode()) || StringUtils.equals(channel, SupplierEnum.SZYH.getCode()))) {
                                // The fast-pay case uses the DIRECT_PAY key text written inline.
                                // Every other case maps the record's executetype to a key through
                                // ExecuteTypeEnums.
                                customMap.put("key", "fastpay");
                                customMap.put("recordid", recordObj.getLong("id"));
                            } else {
                                String executeType = recordObj.getString("executetype");
                                customMap.put("recordid", recordObj.getLong("id"));
                                customMap.put("key", ExecuteTypeEnums.getKeyByExecuteType(executeType));
                            }

                        }
                        list.add(customMap);
                    }
                }

                // Tax-fee verification records get maps that do not depend on the main rows. org
                // and declarechannel must be loaded references, because getDynamicObject is called
                // on them without a null check.
                for (DynamicObject executerecord : sfzxzRecord) {
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                    paramMap.put("recordid", executerecord.getLong("id"));
                    paramMap.put("key", "sfzhdxx");
                    paramMap.put("supplier", executerecord.getDynamicObject("declarechannel").getString("number"));
                    paramMap.put("isQuery", Boolean.TRUE);
                    list.add(paramMap);
                }
            }
        }

        return list;
    }

    /**
     * Finds the counterpart general form for a declaration: type qtsf_fsstysbb looks for
     * qtsf_tysbb, and any other type looks for qtsf_fsstysbb. The counterpart must have the same
     * org, billstatus "C", declaretype not "0", status not "declared", a period inside the
     * declaration's period, and an SZYH channel. Any failure returns null, and exceptions are
     * logged instead of thrown.
     */
    private DynamicObject dealTysbb(DynamicObject declare) {
        try{
            if(declare == null){return null;}
            Long orgId = declare.getLong("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", QCP.equals, orgId);
            QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
            QFilter declareTypeQfilter = new QFilter("declaretype", QCP.not_equals, "0");

            QFilter typeFilter;
            if("qtsf_fsstysbb".equals(declare.getString("type"))){
                typeFilter = new QFilter("type", QCP.equals, "qtsf_tysbb");
            }else{
                typeFilter = new QFilter("type", QCP.equals, "qtsf_fsstysbb");
            }
            // The candidate's period must lie within the declaration's. For a 2 to 4 period, a 3
            // to 3 candidate matches, while a 1 to 4 candidate does not.
            QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, skssqq).and(new QFilter("skssqz", QCP.less_equals, skssqz));
            QFilter delcareStatusQfilter = new QFilter("declarestatus", QCP.not_equals, "declared");

            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, delcareStatusQfilter});
            if(tysbDeclare == null){
                return null;
            }

            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if(channelObj == null){return null;}
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            if(!SupplierEnum.SZYH.getCode().equals(channelNumber)){
                return null;
            }

            return tysbDeclare;
        }catch (Exception e){
            // declare is non-null here because a null declare already returned before the try body
            // did any work.
            LOGGER.error("合并处理失败 sbbid={} erro={}",declare.getString("id"), ExceptionUtil.toString(e));
        }

        return null;
    }

    /**
     * Converts the record's declarechannel id to a SupplierEnum through valueOfId. doSyncSbbfile
     * uses the result to pick a file-task strategy.
     */
    private SupplierEnum getSupplierFromRecord(DynamicObject tsateDeckarerecord) {
        Long channel = tsateDeckarerecord.getLong("declarechannel");
        SupplierEnum supplier = SupplierEnum.valueOfId(channel);
        return supplier;
    }
}
