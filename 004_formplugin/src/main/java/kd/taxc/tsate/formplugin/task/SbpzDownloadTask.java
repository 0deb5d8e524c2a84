/*
 * Scheduled task that finds this month's declared and paid records and drops any whose WSPZ
 * voucher was already downloaded this month. For each remaining item it saves a processing declare
 * record and dispatches one download message. doExecute runs the steps in order: queryPaidRecord
 * and queryAlreadyDownloadRecord feed filterNeedDownload, which asks a per-channel strategy for
 * parameter maps. saveDeclareRecordBatch writes each saved record's billno back into those maps,
 * and sendTask reads that billno to find the record id, so saving must come before sending.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.task.sbpz.ISbpzChannelStrategy;
import kd.taxc.tsate.formplugin.task.sbpz.SbpzChannelStrategyAnnotationBaseFactory;

public class SbpzDownloadTask  extends AbstractTsateTask {

    Log LOGGER= LogFactory.getLog(SbpzDownloadTask.class);

    /**
     * Entity keys passed to QueryServiceHelper: paid declarations are read from TCTBMAIN, existing
     * vouchers from TSATESBPZ, the WSPZ task type from TSATETASKTYPE and tax category ids from
     * BDTAXTYPE.
     */
    private static final String TCTBMAIN = "tcvat_nsrxx";//申报真值表
    private static final String TSATESBPZ = "tsate_sbpz_admin";//申报凭证表
    private static final String TSATETASKTYPE = "tsate_tasktype";//任务类型
    private static final String BDTAXTYPE="bd_taxcategory";//税种


    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //1.查询当月已执行的申报记录
        LOGGER.info("申报凭证下载任务开始启动(SbpzDownloadTask)...");
        DynamicObjectCollection paidRecords = queryPaidRecord();
        LOGGER.info("当月申报已缴款数量："+paidRecords.size());
        // Execution does not stop here; with no paid records filterNeedDownload returns an empty
        // list, so the method ends at the size check further down.
        if(paidRecords.size()==0){
            LOGGER.info("申报凭证下载任务完成");
        }
        //2.查询当月已下载的凭证记录（电子申报凭证）
        DynamicObjectCollection alreadyDownloadRecords = queryAlreadyDownloadRecord();
        LOGGER.info("当月已下载凭证数量："+alreadyDownloadRecords.size());
        //3.过滤出继续下载的申报记录
        List<Map<String, Object>> listTobeDownload = filterNeedDownload(paidRecords, alreadyDownloadRecords);
        LOGGER.info("当月需要继续下载凭证数量（过滤后）："+listTobeDownload.size());
        if(listTobeDownload.size()==0){
            LOGGER.info("申报凭证下载任务完成");
            return;
        }
        //4.生成申报监控记录
	    Map<String, DynamicObject> declareRecordsMap = saveDeclareRecordBatch(listTobeDownload);
        LOGGER.info("创建申报监控数量："+declareRecordsMap.size());
	    //5.发起消息
        sendTask(declareRecordsMap,listTobeDownload);
        LOGGER.info("申报凭证下载任务完成");
    }

    /**
     * Sends one message per parameter map, pairing each map with the declare record saved for it
     * through the billno key.
     */
    private void sendTask(Map<String, DynamicObject> declareRecordsMap, List<Map<String, Object>> listTobeDownload) {
        for (Map<String, Object> tobeDownload : listTobeDownload) {
            String recordBillno = (String) tobeDownload.get("declarerecordbillno");
            DynamicObject recordDyn = declareRecordsMap.get(recordBillno);
            Long recordId = recordDyn.getLong("id");
            Map<String, Object> map = getSbpzParams(recordId,tobeDownload);
            doSend(map);
        }
    }

	/**
	 * 发送任务
	 * @param map 参数
	 * @return 是否发送 true 发送
     */
    private boolean doSend(Map<String, Object> map) {
		// Routes a message map to a business service by its contents. Maps built by getSbpzParams
		// carry no "flag" key and use key "wspz", so from sendTask they always reach the final
		// MessageSendPlugin branch.
		boolean flag = false;
        // A "flag" starting with "syn_user" or "syn_sh" picks the matching plugin; any other flag
        // value sends nothing and returns false.
        if (map!=null && map.containsKey("flag")) {
            if (map.get("flag").toString().startsWith("syn_user")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
				flag = true;
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
				flag = true;
            }
        } else if (map!=null && ("directdeclare".equals(String.valueOf(map.get("key"))) || "fastpay".equals(String.valueOf(map.get("key"))) || "yyjk".equals(String.valueOf(map.get("key"))) || "undo".equals(String.valueOf(map.get("key"))) || "qzsb".equals(String.valueOf(map.get("key"))))) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
			flag = true;
        }else{
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
			flag = true;
        }
		return flag;
    }

    /**
     * 当月申报的纳税人
     * @return
     */
    public DynamicObjectCollection queryPaidRecord(){
        //当月申报
        QFilter filterSkssqz=new QFilter("sbrq", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("sbrq", "<=", DateUtils.getLastDateOfMonth(new Date()));
        QFilter filter = new QFilter("declarestatus", "=","declared")
                        .and("paystatus", "=","paid").and(filterSkssqz);

        // All fields of the entity are selected, so the strategies receive full records.
        DynamicObjectCollection dyns = QueryServiceHelper.query(TCTBMAIN, MetadataUtil.getAllFieldString(TCTBMAIN), new QFilter[]{filter});
        return dyns;
    }

    /**
     * 当月已下载的纳税人
     * @return
     */
    private DynamicObjectCollection queryAlreadyDownloadRecord() {
        //当月下载的凭证
		//申报凭证创建时间限制为当月一号到月尾
	    QFilter filterSkssqz=new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("createtime", "<=", DateUtils.getLastDateOfMonth(new Date()));
        // Only vouchers with datasource "1" created in the current month count as already
        // downloaded.
        QFilter filter = new QFilter("datasource", "=","1").and(filterSkssqz);
        StringBuilder fields = new StringBuilder(MetadataUtil.getAllFieldString(TSATESBPZ));
        // The referenced tax type and declare type numbers are added to the selected fields, next
        // to the entity's own fields.
        fields.append(",taxtype.number");
        fields.append(",declaretype.number");
        // Limits the vouchers to those whose name equals the WSPZ voucher name, the same name
        // later sent in each message.
        filter.and("name","=", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.WSPZ));
        DynamicObjectCollection dyns = QueryServiceHelper.query(TSATESBPZ, fields.toString(), new QFilter[]{filter});
        return dyns;
    }

    /**
     * 过滤粗需要继续下载凭证的数据
     * @param paidRecord 数据源
     * @return
     */
    private List<Map<String, Object>> filterNeedDownload(DynamicObjectCollection paidRecord, DynamicObjectCollection alreadyDownloadRecords) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        // Org ids are collected up front so channel configuration is fetched in one call for all
        // records; an org paying several taxes appears more than once.
        List<Long> orgIds = paidRecord.stream().map(dyn -> dyn.getLong("org")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> channelConfig = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
        for (DynamicObject record : paidRecord) {
            Long orgId = record.getLong("org");
            // A record with no channel configured for its declare type is skipped and adds no
            // parameter maps.
            Map<String, Object> channelInfo = getChannelByDelcareMain(record, channelConfig);
            if(channelInfo == null){
                LOGGER.info(orgId+"-跳过（通道配置为空）");
                continue;
            }
            Long channelId = (Long) channelInfo.get("channelid");
            String channelNumber = (String) channelInfo.get("channelnumber");
            ISbpzChannelStrategy strategy = SbpzChannelStrategyAnnotationBaseFactory.getStrategy(channelId, channelNumber);
            // Channels whose strategy reports no support are skipped before any parameters are
            // built.
            if(!strategy.checkSupport()){
                LOGGER.info(orgId+"-跳过（通道不支持）");
                continue;
            }
            //生成需要查询的参数
            List<Map<String, Object>> listParams = strategy.genDownloadSbpzParams(record);
            LOGGER.info(orgId+"-生成参数："+listParams.size());
            //匹配已下载的凭证
            for (DynamicObject sbpz : alreadyDownloadRecords) {
                // Every already-downloaded voucher is checked against every candidate map; removal
                // goes through the iterator so the list can shrink during the loop without a
                // ConcurrentModificationException.
                for(Iterator<Map<String, Object>> it = listParams.iterator(); it.hasNext();) {
                    Map params = it.next();
                    if(strategy.match(params,sbpz)){
                        LOGGER.info(orgId+"-跳过（凭证已下载）");
                        it.remove();
                    }
                }
            }
            list.addAll(listParams);
        }
        return list;
    }

    /**
     * 获取生成凭证的参数
     * @param recordId 申报记录id
     * @param info 相关参数
     * @return
     */
    private Map getSbpzParams(Long recordId,Map<String, Object> info) {
        // Copies the candidate fields under the names the message service reads: orgid becomes
        // org, channelnumber becomes supplier and declaretype becomes declareTypeNumber. Keys
        // missing from the candidate map are stored as null.
        Map<String, Object> map = new HashMap<>();
        map.put("recordid",recordId);
        map.put("nsrsbh",info.get("nsrsbh"));
        map.put("org",info.get("orgid"));
        map.put("skssqq",info.get("skssqq"));
        map.put("skssqz",info.get("skssqz"));
        map.put("supplier",info.get("channelnumber"));
        map.put("declareTypeNumber",info.get("declaretype"));
        map.put("sbqj",info.get("sbqj"));
        map.put("typeNumber", info.get("typeNumber"));
        String executeType = "WSPZ";
        String key = "wspz";
        map.put("key",key);
        // The "key" entry names itself as the entry holding the voucher name, so "wspz" maps to
        // the WSPZ voucher name.
        map.put(key,SbpzHelper.getPznameByExecuteType(executeType));
        map.put("taxtype", info.get("taxtype"));
        map.put("msgsource","schtask");
        map.put("voucherType", info.get("voucherType"));
        return map;
    }

    /**
     * Builds one declare record per candidate map, saves them all in one batch and returns them
     * keyed by billno.
     */
    private Map<String, DynamicObject> saveDeclareRecordBatch(List<Map<String, Object>> infos) {
        //获取税种对应id
	    List<String> taxtypeCodes = infos.stream().map(item -> (String) item.get("taxtype")).collect(Collectors.toList());
	    QFilter taxtypeQuery = new QFilter("number", "in", taxtypeCodes);
	    DynamicObjectCollection taxtypes = QueryServiceHelper.query(BDTAXTYPE, "id,number,name", new QFilter[]{taxtypeQuery});
	    // Collectors.toMap throws IllegalStateException if two returned tax categories share a
	    // number.
	    Map<String, Long> taxtypeNumberToIds = taxtypes.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item.getLong("id")));
	    //先根据list生成dynamicobject，批量保存
	    Map<String, DynamicObject> map = new HashMap<>(8);
	    //获取任务类型
	    QFilter filter = new QFilter("number", "=", "WSPZ");
	    // The WSPZ task type is read once and its id is reused for every record in the batch.
	    DynamicObject dyn = QueryServiceHelper.queryOne(TSATETASKTYPE, MetadataUtil.getAllFieldString(TSATETASKTYPE),new QFilter[]{filter});
	    for (Map<String, Object> info : infos) {
		    Long orgid = (Long) info.get("orgid");
		    Date createTime = new Date();
		    // Every new record starts in PROCESSING status.
		    ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
		    Date skssqq = (Date) info.get("skssqq");
		    Date skssqz = (Date) info.get("skssqz");
		    Date sbqj = (Date) info.get("sbqj");
		    String channel = (String) info.get("channelnumber");
		    Long declarechannel = (Long) info.get("channelid");
		    String executetype = "WSPZ";
		    Long tasktype = dyn.getLong("id");
		    String declaretype = (String) info.get("declaretype");
		    String taxtype = (String) info.get("taxtype");
		    Map<String, Object> objParams = new HashMap<>(16);
		    objParams.put("orgid", orgid);
		    objParams.put("createtime", createTime);
		    objParams.put("creatorid", null);
		    objParams.put("executestatus", executestatus.getCode());
		    objParams.put("sbqj", sbqj);
		    objParams.put("skssqq", skssqq);
		    objParams.put("skssqz", skssqz);
		    objParams.put("channelnumber", channel);
		    objParams.put("channelid", declarechannel);
		    objParams.put("executetype", executetype);
		    objParams.put("tasktypeid", tasktype);
		    objParams.put("declaretype",declaretype);
		    // A tax code with no matching tax category is stored as id 0; for example, a code
		    // absent from BDTAXTYPE gives 0L.
		    objParams.put("taxtype",taxtypeNumberToIds.getOrDefault(taxtype, 0L));
		    DynamicObject recordDyn = TsateDeclareRecordBusiness.newObject(objParams);
		    String billno = recordDyn.getString("billno");
		    // Writing the billno back into the caller's map is what lets sendTask find this record
		    // later.
		    info.put("declarerecordbillno",billno);
			map.put(billno,recordDyn);
	    }
	    // One save covers the whole batch, and messages go out only after it.
	    SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
	    return map;
    }


    /**
     * 根据申报数据获取通道
     * @param declaremainRecord 申报数据
     * @param channelConfig 通道配置
     * @return
     */
    private Map<String, Object> getChannelByDelcareMain(DynamicObject declaremainRecord, Map<Long, Map<String, Object>> channelConfig) {
        // Finds the channel configured for the record's org and declare type, returning its id,
        // number and name, or null when none matches.
        Map<String, Object> channel = new HashMap<>();
        Long orgId = declaremainRecord.getLong("org");
        String declareType = declaremainRecord.getString("type");
        // An org missing from the configuration falls back to an empty map and so to no channel
        // infos, which gives null.
        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));
        for (Map<String, Object> channelItem : channelInfos) {
            // Items without a declare type default to "none". The first item whose declare type
            // equals the record's "type" wins: with items typed "A" then "B" and a record of type
            // "B", the second item's channel is returned.
            String channelDeclareType  = (String) channelItem.getOrDefault("declaretype", "none");
            if(channelDeclareType.equals(declareType)){
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }
        return null;
    }


}
