/*
 * Scheduled download of SFZHDXX data for each eligible organization. The task first gathers
 * organizations, either the ones the permission check grants or all organizations. It keeps those
 * that have a declare channel numbered "3" or "5". batchJob then fetches the channel config again,
 * takes each organization's first channel as the primary one, and saves a PROCESSING declare
 * record of task type SFZHDXX. Only after that does it dispatch a "sfzhdxx" message to
 * MessageSendPlugin, because the message must carry the new record's id. Organizations without
 * channels, or whose first channel has no number, get no record and no message.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;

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
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

public class SzhdxxDownloadTask extends AbstractTsateTask {
    private static Log logger = LogFactory.getLog(SzhdxxDownloadTask.class);
    private static final String TASKTYPE_SFZHDXX = "SFZHDXX";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<Long> list = getValuableOrg();
        batchJob(list);
    }

    private List<Long> buildOrgs(){
        // Checks a fixed permission item on tsate_taxtype_verify within app "tsate".
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate","tsate_taxtype_verify","2VX/+C7KENM+");
        List<Long> orgList = new ArrayList<>();
        // Only a restricted result narrows the list to the permitted orgs. A null result or
        // all-org permission falls back to loading every organization, and an empty org list
        // yields an empty result.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map( v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        return orgList;
    }
    /**
     * 获取组织可用的渠道信息
     */
    private List<Long> getValuableOrg(){
        List<Long> valuableOrgIds = new ArrayList<>();
        List<Long> orgIds = buildOrgs();
        Map<Long, Map<String, Object>> channelInfos = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
        for(Long orgid : orgIds){
            Map<String, Object> orgChannelInfo = channelInfos.get(orgid);
            if (orgChannelInfo == null) {
                continue;
            }
            // computeIfAbsent guarantees a non-null list, storing an empty list in the config map
            // when the key was missing.
            List<Map<String,Object>> channelList = (List<Map<String,Object>>)orgChannelInfo.computeIfAbsent("channelinfos", key-> new ArrayList<Map<String, Object>>());
            if (channelList.size() < 1) {
                continue;
            }
            Iterator noDeclareOrgChannelIterator = channelList.iterator();
            while(noDeclareOrgChannelIterator.hasNext()) {
                Map<String,Object> channel = (Map<String,Object>) noDeclareOrgChannelIterator.next();
                String channelNumber = (String)channel.get("channelnumber");
                // The org id is added once for each of its channels that matches, so the loop does
                // not stop at the first match.
                if(!"3".equals(channelNumber)&&!"5".equals(channelNumber)){
                    continue;
                }else{
                    valuableOrgIds.add(orgid);
                }
            }
        }
        return valuableOrgIds;
    }

    /**
     * 批量下载
     * @param orgIdList
     */
    private int batchJob(List<Long> orgIdList){
        Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIdList, true, true, true);
        int count = 0;
        DynamicObject taskObj = getTaskType();
        Iterator iterator = maps.values().iterator();
        while(iterator.hasNext()) {
            Map<String,Object> org = (Map)iterator.next();
            // A config without "channelinfos" gets an empty list, so the size check skips that
            // org.
            List<Map<String,Object>> channelConfigs = (List)org.computeIfAbsent("channelinfos", key-> new ArrayList<Map<String,Object>>(2));
            if (channelConfigs.size() <= 0) {
                continue;
            }
            // 这里获取第一个，作为主渠道
            Map<String,Object> item = (Map)channelConfigs.get(0);
            String supplier = (String)item.get("channelnumber");
            // Here a null channelnumber means no usable channel: the org is logged and skipped,
            // and no record is created.
            if (supplier == null) {
                logger.warn("tsate-税费种核定信息,税号无可用通道，详细："+JSON.toJSONString(item));
            }else{
                Long orgid = (Long)org.get("id");
                Long channelId = (Long)item.get("channelid");
                String channelNumber = (String)item.get("channelnumber");
                // The record has to be saved before dispatch, because its id is sent as "recordid"
                // so the receiving service can update that record.
                DynamicObject record = addDeclareRecord(orgid,channelId,channelNumber,taskObj.getLong("id"));
                String nsrsbh = (String)org.get("nsrsbh");
                Long recordId = record.getLong("id");
                Map<String,Object> paramMap = new HashMap<>(12);
                paramMap.put("nsrsbh",nsrsbh);
                paramMap.put("org",orgid);
                paramMap.put("recordid",recordId);
                paramMap.put("key","sfzhdxx");
                paramMap.put("supplier",channelNumber);
                // The parameter map is wrapped in an Object[], so through varargs the service
                // receives exactly one argument, the map itself.
                doMsg("taxc","tsate","MessageSendPlugin","doCustomService",new Object[]{paramMap});
                ++count;
            }
        }
        // The log compares the orgs passed in with the messages actually sent; the difference is
        // the orgs skipped for missing channels.
        logger.info("tsate-税费种核定信息下载,组织数量:"+orgIdList.size()+" 批量执行数量："+count);
        return count;
    }

    /**
     * 新增任务
     * @param orgid
     * @param channelId
     * @param channelNumber
     * @param taskTypeId
     */
    private DynamicObject addDeclareRecord(Long orgid,Long channelId ,String channelNumber ,Long taskTypeId){
        Date sbqj = new Date();
        Date createTime = new Date() ;
        Long creatorId =RequestContext.get().getCurrUserId() ;
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        return TsateDeclareRecordBusiness.save(orgid, createTime, creatorId.toString(), executestatus, sbqj, channelNumber, channelId, TASKTYPE_SFZHDXX, taskTypeId);
    }
    /**
     * 获取定时任务类型
     */
    private DynamicObject getTaskType(){
        QFilter filter = new QFilter("number","=",TASKTYPE_SFZHDXX);
        return QueryServiceHelper.queryOne("tsate_tasktype", "id",new QFilter[]{filter});
    }

    /**
     * Forwards the arguments unchanged to DispatchServiceHelper.invokeBizService on the given
     * cloud, app, service and method.
     */
    private void doMsg(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        DispatchServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName, paras);
    }

}
