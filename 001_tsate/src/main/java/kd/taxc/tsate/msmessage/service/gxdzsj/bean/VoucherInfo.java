/*
 * Holds one voucher's layout file as Base64 text behind a plain getter and setter.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 广西电子税局完税证明
 */
public class VoucherInfo {

    /** 版式文件（Base64） */
    private String layoutFile;

    public String getLayoutFile() {
        return layoutFile;
    }

    public void setLayoutFile(String layoutFile) {
        this.layoutFile = layoutFile;
    }
}
