/*
 * Reads task status and messages from a raw response that may be one task object or an array of
 * them, with each task keyed by its taskId. A task's status comes from its businessStatus code.
 * When that code maps to SUCCESS, the first detail entry's code can override it, and subclasses
 * may change that rule. Statuses are computed once, lazily, on the first getTaskStatus call and
 * then cached. afterParse joins the incoming message, the first task's resultMessage and its
 * concatenated detail messages into the final message.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

public class RepTaskData extends RepData {

    
    
    /**
     * Cache of final status per taskId, filled only by initTaskStatusMap.
     */
    private Map<String,QxyBusinessStatusEnum> taskStatusMap = new HashMap<>(8);
    /**
     * Guards the cache, so later changes to the origin data are not seen by getTaskStatus.
     */
    private boolean taskStatusInit = false;
    
    
    public void initTaskStatusMap(){
        if (taskStatusInit){
            return ;
        }
        Map<String, JSONObject> allTask = getAllTask();
        for (JSONObject task: allTask.values()) {
            // Each task's status is computed independently and stored under its own taskId.
            buildStatus(task);
        }
        taskStatusInit = true;
    }
    
    
    /**
     * A null codeStatus means the detail gave no verdict, so the businessStatus result is kept as
     * is.
     */
    private void buildStatus(JSONObject task){
        if (task != null){
            String taskId = task.getString("taskId");
            QxyBusinessStatusEnum status = parseResultStatus(task);
            //如果接口调用成功解析明细信息 否则用接口返回信息
            if (QxyBusinessStatusEnum.SUCCESS == status){
                QxyBusinessStatusEnum codeStatus = parseDetailCodeStatus(task);
                if (codeStatus != null){
                    status = codeStatus;
                }
            } 
            taskStatusMap.put(taskId, status);
        }
    }
    
    /**
     * Indexes the response by taskId; in an array, null entries are skipped and a repeated taskId
     * keeps the last task. Any other data type yields an empty map.
     */
    private Map<String,JSONObject> getAllTask(){
        Map<String, JSONObject> taskMap = new HashMap<>(8);
        Object originData = this.getOriginData();
        if (originData instanceof JSONArray){
            JSONArray tasks = (JSONArray)originData;
            for (int i = 0; i < tasks.size(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (task == null){
                    continue;
                }
                String taskId = task.getString("taskId");
                taskMap.put(taskId, task);
            }
        }
        if (originData instanceof JSONObject){
            JSONObject task = (JSONObject)originData;
            String taskId = task.getString("taskId");
            taskMap.put(taskId, task);
        }
        return taskMap;
    }
    
    /**
     * Uses only businessStatus and ignores detail codes; the task is looked up again on each call.
     */
    public QxyBusinessStatusEnum getResultStatus(String taskId){
        Map<String, JSONObject> taskMap = getAllTask();
        JSONObject task = taskMap.get(taskId);
        return parseResultStatus(task);
    }
    
    /**
     * The mapping from code to enum is done by QxyBusinessStatusEnum.valueOfCode.
     */
    private QxyBusinessStatusEnum parseResultStatus(JSONObject task){
        String statusCode = task.getString("businessStatus");
        return QxyBusinessStatusEnum.valueOfCode(statusCode); 
    }
    
    public QxyBusinessStatusEnum getDetailCodeStatus(String taskId){
        QxyBusinessStatusEnum status = null;
        Map<String, JSONObject> taskMap = getAllTask();
        JSONObject task = taskMap.get(taskId);
        return parseDetailCodeStatus(task);
    }
    
    /**
     * Only the first detail entry counts: code "2000" gives SUCCESS, any other non-null code gives
     * FAILD, and no detail or no code gives null.
     */
    protected QxyBusinessStatusEnum parseDetailCodeStatus(JSONObject task){
        QxyBusinessStatusEnum status = null;
        JSONArray details = task.getJSONArray("detail");
        if (details != null && details.size() > 0){
            JSONObject detail = details.getJSONObject(0);
            if (detail != null){
               String code = detail.getString("code");
               if (code != null){
                   //only code 2000
                   if (!"2000".equals(code)){
                       status = QxyBusinessStatusEnum.FAILD;
                   } else{
                       status = QxyBusinessStatusEnum.SUCCESS;
                   }
               }
            }
        }
        return status;
    }
    
    /**
     * Only a single-object response yields a taskId; an array response returns null.
     */
    public String getTaskId(){
        String taskId = null;
        if (this.getOriginData() instanceof JSONObject){
            JSONObject valueData = (JSONObject)this.getOriginData();
            taskId = valueData.getString("taskId");
        }
        return taskId;
    }
    
    public QxyBusinessStatusEnum getTaskStatus(String taskId){
        initTaskStatusMap();
        return taskStatusMap.get(taskId);
    }
    
    /**
     * Returns the first non-null cached status. With several tasks, which one comes first follows
     * HashMap iteration order.
     */
    public QxyBusinessStatusEnum getTaskStatus(){
        initTaskStatusMap();
        for (QxyBusinessStatusEnum status : taskStatusMap.values()) {
            if (status != null){
                return status;
            }
        }
        return null;
    }
    
    /**
     * With an array response, only the first element is used; an empty array or another data type
     * gives null.
     */
    public String getTaskResultMessage(){
        String resultMessage = null;
        Object originData = this.getOriginData();
        JSONObject item = null;
        if (originData instanceof JSONArray){
            JSONArray detail = (JSONArray)originData;
            item = detail.isEmpty() ? null : (JSONObject)detail.get(0);
        }
        if(originData instanceof JSONObject){
            item =(JSONObject)originData;
        }
        if (item != null){
           resultMessage = item.getString("resultMessage");
        }
        return resultMessage;
    }
    
    /**
     * Takes the first task, then its detail, either as the first element of a detail array or as a
     * detail object.
     */
    public JSONObject getDetailInfo(){
        
        Object originData = this.getOriginData();
        JSONObject item = null;
        JSONObject detail = null;
        if (originData instanceof JSONArray){
            item = ((JSONArray)originData).getJSONObject(0);
        }
        if(originData instanceof JSONObject){
            item =(JSONObject)originData;
        }
        if (item != null){
            Object detailData = item.get("detail");
            if (detailData instanceof JSONArray){
                detail = ((JSONArray)detailData).getJSONObject(0);
            }
            if (detailData instanceof JSONObject){
                detail = (JSONObject)detailData;
            }
        }
        return detail;
    }
    
    /**
     * Missing parts count as empty. Example: message "A", resultMessage "B" and detail messages
     * "C" and "D" give "AB :CD". If the detail text equals "B", the result is just "AB".
     */
    @Override
    public void afterParse() {
        String msg = this.getMessage();
        if (msg == null){
            msg = "";
        }
        StringBuilder finalMsg = new StringBuilder(msg);
        String resultMsg = getTaskResultMessage();
        String detailMsg = getTaskDetailMessage();
        
        if (resultMsg == null){
            resultMsg="";
        }
        if (detailMsg == null){
            detailMsg="";
        }
        finalMsg.append(resultMsg);
        if (!resultMsg.equals(detailMsg) && StringUtil.isNotEmpty(detailMsg)){
            finalMsg.append(" :").append(detailMsg);
        }
        this.setMessage(finalMsg.toString());
    }
    
    
    /**
     * Concatenates every detail message of the first task with no separator, and returns "" when
     * there is no task or no detail array.
     */
    public String getTaskDetailMessage(){
        Object originData = this.getOriginData();
        JSONObject item = null;
        if (originData instanceof JSONArray){
            JSONArray detail = (JSONArray)originData;
            item = detail.isEmpty() ? null : (JSONObject)detail.get(0);
        }
        if(originData instanceof JSONObject){
            item =(JSONObject)originData;
        }
        StringBuilder detailMsg = new StringBuilder();
        if (item != null){
           JSONArray details = item.getJSONArray("detail");
           if (details == null){
               return "";
           }
           for (int i = 0; i < details.size(); i++) {
               detailMsg.append(details.getJSONObject(i).getString("message"));
               
            }
        }
        return detailMsg.toString();
    }
}
