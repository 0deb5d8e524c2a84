/*
 * Plain holder pairing an option code with a memo string meant to carry JSON text; neither value
 * is checked, and both stay null until set.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

public class DiaologOption {
    private String optionCode;
    private String memoJson;
    public String getOptionCode() {
        return optionCode;
    }
    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }
    public String getMemoJson() {
        return memoJson;
    }
    public void setMemoJson(String memoJson) {
        this.memoJson = memoJson;
    }
    
}
