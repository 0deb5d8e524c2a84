/*
 * Downloads declaration items for each organization that the current user may act on and that has
 * channel "6" configured. doExecute first narrows the organizations through buildOrgs and the
 * channel configuration. batchJob then reloads the configuration for the remaining organizations,
 * saves one declaration record per organization with status PROCESSING, and dispatches a message
 * carrying that record's id. The record has to be saved before the message is sent, because the
 * message refers to it by id. send picks the remote plugin from the map's "flag" or "key" value.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * doExecute is the task's entry point; every other member is a private helper reached from it.
 */
public class SbsxDownloadTask extends AbstractTsateTask {

    private static Log logger = LogFactory.getLog(SbsxDownloadTask.class);
    /**
     * 申报事项下载任务的编码
     */
    private static final String TASKTYPE_SBSXXZ = "SBSXXZ";
    /**
     * 申报事项下载操作权限号码
     */
    private static final String SBSX_DOWNLOAD_PER = "28T/ALUDR3RZ";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Organizations are filtered in two stages: first by download permission, then by having a
        // channel numbered "6".
        List<Long> list = getValuableOrg();
        batchJob(list);
    }

    private List<Long> getValuableOrg() {
        List<Long> ids2 = new ArrayList<>();
       //1.获取当前租户下所有组织
        List<Long> ids = buildOrgs();
       //2.获取组织所配置通道
        Map<Long, Map<String, Object>> channelInfos = TsateChannelBusiness.getDeclareConfigByOrgId(ids, true, true, true);
        for (Long orgid : ids) {
            Map<String, Object> orgChannelInfo = channelInfos.get(orgid);
            if (orgChannelInfo != null) {
                // computeIfAbsent stores an empty list in the organization's map when
                // "channelinfos" is absent, so the size check below sees zero rather than null.
                List<Map<String,Object>> channelList = (List<Map<String,Object>>) orgChannelInfo.computeIfAbsent("channelinfos", key -> new ArrayList<>());
                if (channelList.size() >= 1) {
                    for(Map<String,Object> channel : channelList){
                        String channelNumber = (String) channel.get("channelnumber");
                        //只保留配置了编号为6的通道的组织
                        if ("6".equals(channelNumber)) {
                            ids2.add(orgid);
                            // One matching channel is enough, and break stops the same
                            // organization from being added twice.
                            break;
                        }
                    }
                }
            }
        }
        return ids2;
    }

    /**
     * 批量任务
     * @param orgIdList 组织信息
     * @return
     */
    private int batchJob(List<Long> orgIdList) {
        // The configuration is queried a second time, for the filtered list only; each value is
        // one organization's map holding id, taxofficeid, nsrsbh and its channel list.
        Map<Long, Map<String, Object> > maps= TsateChannelBusiness.getDeclareConfigByOrgId(orgIdList, true, true, true);
        int count=0;
        for (Map<String, Object> org : maps.values()) {
            List<Map<String, Object> > channelConfigs =(List<Map<String, Object> >)org.computeIfAbsent("channelinfos", k -> new ArrayList<>(2));
            if(channelConfigs.size()<=0){
                continue;
            }
            // The channel numbered "6" is preferred; if this reloaded list has none, the first
            // entry is used, so a channel is always picked once the list is non-empty.
            Map<String, Object> item = channelConfigs.stream().filter(c -> "6".equals(c.get("channelnumber"))).findFirst().orElse(channelConfigs.get(0));
            String supplier =(String) item.get("channelnumber");
            // A channel entry without a number cannot serve as the supplier, so the organization
            // is logged and skipped before any record is created.
            if(supplier==null){
                logger.warn("tsate-申报事项下载,税号无可用通道，详细："+ JSON.toJSONString(item));
                continue;
            }
            Long taxorgid=(Long)org.get("taxofficeid");
            Long orgid =(Long)org.get("id");
            Long channelId =(Long)item.get("channelid");
            String channelNumber =(String)item.get("channelnumber");
            // 构建申报记录监控对象
            DynamicObject record = addDeclareRecord( orgid, channelId, channelNumber);
            String nsrsbh=(String)org.get("nsrsbh");
            // The saved record's id travels in the message so the receiving side can address this
            // record.
            Long recordId=record.getLong("id");
            Map<String, Object> paramMap = new HashMap<>(12);
            paramMap.put("taxorgid",taxorgid);
            paramMap.put("nsrsbh",nsrsbh);
            paramMap.put("org",orgid);
            paramMap.put("recordid",recordId);
            // With key "sbsxxz" and no "flag" entry, send routes this map to MessageSendPlugin.
            paramMap.put("key","sbsxxz");
            paramMap.put("supplier",supplier);
            paramMap.put("operatetime",System.currentTimeMillis());
            paramMap.put("datasource","1");
            send(paramMap);
            // count grows only for organizations whose message was sent, so it can be smaller than
            // orgIdList.size() in the log below.
            count++;
        }
        logger.info("tsate-申报事项下载 ,组织数量:"+orgIdList.size()+" 批量执行数量："+count);
        return count;
    }

    /**
     * 获取申报事项下载有权限的管理组织
     * @return
     */
    private List<Long> buildOrgs() {
        //有申报事项下载权限的组织id
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_declare_checklist", SBSX_DOWNLOAD_PER, RequestContext.get().getCurrUserId());
        List<Long> orgList = new ArrayList<>();
        //判断组织是否有权限且是拥有所拥有组织权限
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            // If the full list is empty as well, an empty list is returned and no messages are
            // sent.
            if(!CollectionUtils.isEmpty(objs)){
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        return orgList;
    }

    /**
     * 生成申报记录
     * @param orgid 管理组织id
     * @param channelId 通道id
     * @param channelNumber 通道号码
     * @return 申报记录动态表单对象
     */
    private DynamicObject addDeclareRecord(Long orgid, Long channelId, String channelNumber) {
        DynamicObject taskObj = getTaskType();
        // sbqj and createTime both take the current moment.
        Date sbqj = new Date();
        Date createTime = new Date();
        Long creatorId = RequestContext.get().getCurrUserId();
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        // The id is read directly from the query result, so a tsate_tasktype row numbered SBSXXZ
        // must exist.
        Long taskId = taskObj.getLong("id");
        return TsateDeclareRecordBusiness.save(orgid, createTime, creatorId.toString(), executestatus, sbqj, channelNumber, channelId,  TASKTYPE_SBSXXZ, taskId);
    }

    /**
     * 根据任务类型编号获取任务类型对象
     * @return 任务类型动态表单对象
     */
    private DynamicObject getTaskType() {
        QFilter filter = new QFilter("number", "=", TASKTYPE_SBSXXZ);
        // Loads every field of the task type whose number is SBSXXZ as a single row.
        return QueryServiceHelper.queryOne("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{filter});
    }

    private void send(Map<String, Object> map) {
        // A "flag" entry takes priority over "key". Flags starting with "syn_user" or "syn_sh" go
        // to their own plugins, and any other flag sends nothing.
        if (map != null && map.containsKey("flag")) {
            if (map.get("flag").toString().startsWith("syn_user")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
            }
        }
        else if (map != null && ("directdeclare".equals(String.valueOf(map.get("key"))) || "fastpay".equals(String.valueOf(map.get("key"))) || "yyjk".equals(String.valueOf(map.get("key"))) || "undo".equals(String.valueOf(map.get("key"))) || "qzsb".equals(String.valueOf(map.get("key"))))) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
        }else{
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
        }
    }




}
