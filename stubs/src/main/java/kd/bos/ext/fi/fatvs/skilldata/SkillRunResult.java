package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

/**
 * 替身：技能取数结果 kd.bos.ext.fi.fatvs.skilldata.SkillRunResult（技能编码、数据日期、指标数据、总数与失败数）。
 */
public class SkillRunResult {
    private String skillNum;
    private Date date;
    private Object data;
    private int totalCount;
    private int failCount;

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    @Override
    public String toString() {
        return "SkillRunResult{skillNum=" + skillNum + ", date=" + date + ", totalCount=" + totalCount
                + ", failCount=" + failCount + ", data=" + data + "}";
    }
}
