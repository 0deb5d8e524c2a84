/*
 * Plain mutable holder of six text fields with a getter and setter each, and no validation or
 * defaults. Every value, including year, score and the two yes/no flags, is kept as a String that
 * starts null, so any parsing or range checks are left to the code that reads it.
 */
package kd.taxc.tsate.msmessage.dao;

/**
 * 纳税信用等级信息，对应 tsate_credit_level_list 的同名字段
 */
public class CreditLevelInfoDto {

    /** 评价年度 */
    private String evaluationyear;
    /** 评价结果 */
    private String evaluationresult;
    /** 评价分数 */
    private String evaluationscore;
    /** 评价级别 */
    private String evaluationlevel;
    /** 是否发起信用复核 */
    private String isstartcreditlevel;
    /** 复核申请是否全部受理 */
    private String isalldeal;

    public String getEvaluationyear() {
        return evaluationyear;
    }

    public void setEvaluationyear(String evaluationyear) {
        this.evaluationyear = evaluationyear;
    }

    public String getEvaluationresult() {
        return evaluationresult;
    }

    public void setEvaluationresult(String evaluationresult) {
        this.evaluationresult = evaluationresult;
    }

    public String getEvaluationscore() {
        return evaluationscore;
    }

    public void setEvaluationscore(String evaluationscore) {
        this.evaluationscore = evaluationscore;
    }

    public String getEvaluationlevel() {
        return evaluationlevel;
    }

    public void setEvaluationlevel(String evaluationlevel) {
        this.evaluationlevel = evaluationlevel;
    }

    public String getIsstartcreditlevel() {
        return isstartcreditlevel;
    }

    public void setIsstartcreditlevel(String isstartcreditlevel) {
        this.isstartcreditlevel = isstartcreditlevel;
    }

    public String getIsalldeal() {
        return isalldeal;
    }

    public void setIsalldeal(String isalldeal) {
        this.isalldeal = isalldeal;
    }
}
