/*
 * Turns a declaration task response into a user message, screenshot lists and dialog data, on top
 * of the per-task status logic inherited from RepTaskData. afterParse first lets the parent build
 * the message from resultMessage and detail messages, then appends checkMessage errors on failure
 * and replaces the message when code 2002 appears. The same pass indexes screenshot URLs and
 * taxDialogDto objects by taskId. Callers then read those through getScreenUrl and getDialogInfos,
 * so the maps hold data only after afterParse has run.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

public class RepDeclareTaskData extends RepTaskData {
    /**
     * Screenshot URLs per taskId, filled by parseImageDetail or setScreenUrl; a task with detail
     * entries but no screenshots maps to an empty list.
     */
    private Map<String, List<String>> taskScreenUrl = new HashMap<>(8);
    /**
     * Per taskId, a wrapper object holding that task's taxDialogDto; tasks without a dialog get no
     * entry.
     */
    private Map<String,JSONObject> dialogInfos = new HashMap<>(8);
    
    @Override
    public void afterParse() {
        // Must run first, because the steps below read and rewrite the message the parent builds
        // here.
        super.afterParse();
        parseErroDetail();
        parseImageDetail();
        // Runs after parseErroDetail so that a 2002 code replaces the whole message, including any
        // appended check errors.
        parseErroSpecial();
        parseDialogDetail();
    }
    
    /**
     * Only on an unsuccessful response whose origin data is a single object, appends the
     * checkMessage entries to the current message, e.g. message "X" with checkMessage ["e1","e2"]
     * becomes "X:e1e2".
     */
    private void parseErroDetail(){
        if (!this.getSuccess()){
            if (this.getOriginData() instanceof JSONObject){
                JSONObject json = (JSONObject)this.getOriginData();
                Object checkMessage = json.get("checkMessage");
                if (checkMessage instanceof JSONArray){
                    JSONArray erros = (JSONArray)checkMessage;
                    StringBuilder sb = new StringBuilder();
                    for (Object str : erros) {
                        sb.append(str.toString());
                    }
                    // Both inserts go at index 0, so the colon goes in first and the message then
                    // lands in front of it.
                    sb.insert(0, ":");
                    sb.insert(0, this.getMessage());
                    this.setMessage(sb.toString());
                }
            }
        }
    }
    
    /**
     * Single-object and array responses are both reduced to one array, so the loop handles either
     * shape the same way.
     */
    private void parseImageDetail(){
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            List<String> imgList = new ArrayList<>(8);
            JSONArray detailArray = task.getJSONArray("detail");
            // A task without a detail array gets no map entry, so getScreenUrl returns an empty
            // list for it.
            if (detailArray == null){
                continue;
            }
            for (int z = 0; z < detailArray.size(); z++) {
                JSONObject detail = detailArray.getJSONObject(z);
                String url = detail.getString("screenshot");
                if (StringUtil.isNotEmpty(url)){
                    imgList.add(url);
                }
            }
            // A repeated taskId replaces the earlier list.
            taskScreenUrl.put(taskId,imgList);
        }
    }
    
    private void parseDialogDetail(){
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String taskId = task.getString("taskId");
            // The dto is built before the null check, but only tasks that actually carry a
            // taxDialogDto are stored.
            JSONObject dialog = task.getJSONObject("taxDialogDto");
            JSONObject dto = new JSONObject();
            dto.put("taxDialogDto", dialog);
            if (dialog != null){
                dialogInfos.put(taskId,dto);
            }
            
        }
    }
    
    /**
     * Looks at the first detail entry of each task, and the first one with code 2002 replaces the
     * message with a fixed localized text.
     */
    private void parseErroSpecial(){
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            JSONArray details = task.getJSONArray("detail");
            if (details != null && details.size() > 0){
                JSONObject detail = details.getJSONObject(0);
                if (detail != null){
                    String code = detail.getString("code");
                    if ("2002".equals(code)){
                        this.setMessage(ResManager.loadKDString("已在其他渠道完成业务操作，人工核实后请手工标记任务状态", "RepDeclareTaskData_1", "taxc-tsate-mservice", new Object[]{}));
                        // Stops at the first match, so later tasks do not rewrite the message
                        // again.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Unlike the parent, this never returns null: a missing code sets an error message and yields
     * FAILD, and any code other than "2000" also yields FAILD.
     */
    @Override
    protected QxyBusinessStatusEnum parseDetailCodeStatus(JSONObject task) {
        QxyBusinessStatusEnum status = null;
        JSONArray details = task.getJSONArray("detail");
        String code = null;
        if (details != null && details.size() > 0){
            JSONObject detail = details.getJSONObject(0);
            if (detail != null){
               code = detail.getString("code");
            }
        }
        if (code == null){
            this.setMessage(ResManager.loadKDString("异常！企享云申报任务状态未返回code", "RepDeclareTaskData_0", "taxc-tsate-mservice", new Object[]{}));
            status = QxyBusinessStatusEnum.FAILD;
        }else if ("2000".equals(code)){
            status = QxyBusinessStatusEnum.SUCCESS;
        } else{
            status = QxyBusinessStatusEnum.FAILD;
        }
        return status;
    }
    
    /**
     * Returns an empty list rather than null for unknown task ids.
     */
    public List<String> getScreenUrl(String taskId){
        List<String> list = taskScreenUrl.get(taskId);
        return list == null ? Collections.emptyList() : list;
    }
    
    public void setScreenUrl(String taskId,List<String> urls){
        taskScreenUrl.put(taskId, urls);
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public Map<String, JSONObject> getDialogInfos() {
        return dialogInfos;
    }

}
