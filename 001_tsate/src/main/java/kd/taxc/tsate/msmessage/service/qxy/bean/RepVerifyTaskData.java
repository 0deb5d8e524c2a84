/*
 * After parse, replaces the response message with the result of getTaskResultMessage, without
 * calling super.afterParse.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

public class RepVerifyTaskData extends RepTaskData {
    
    @Override
    public void afterParse() {
        parseMessage();
    }
    
    private void parseMessage(){
        this.setMessage(getTaskResultMessage());
    }
}
