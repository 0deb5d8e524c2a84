/*
 * Plain holder of four independent string values, each read and written only through its own
 * getter and setter; nothing is checked or defaulted, so unset values stay null.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

public class ZsxmRequestData {
    private String ssqQ;
    
    private String ssqZ;
    
    private String yzpzzlDm;
    
    private String zspmDm;
    
    public String getSsqQ() {
        return ssqQ;
    }

    public void setSsqQ(String value) {
        ssqQ = value;
    }

    public String getSsqZ() {
        return ssqZ;
    }

    public void setSsqZ(String value) {
        ssqZ = value;
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String value) {
        yzpzzlDm = value;
    }

    public String getZspmDm() {
        return zspmDm;
    }

    public void setZspmDm(String value) {
        zspmDm = value;
    }

}
