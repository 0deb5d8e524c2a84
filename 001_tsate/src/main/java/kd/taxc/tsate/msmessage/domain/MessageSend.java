/*
 * Plain mutable holder with one getter and setter per field. It only stores values: it builds no
 * template path and applies no checks or defaults itself. Every field starts null except
 * isspecial, which starts false.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * 消息选项：报文采集与模板定位所需的信息（消息类型、业务类型、申报表id、渠道等）及发送结果。
 * 模板路径为 message/&lt;supplier&gt;/[&lt;xzqh&gt;/]&lt;msgtype&gt;/&lt;businesstype&gt;[-&lt;subBusinesstype&gt;].vm
 */
public class MessageSend {

    /** 消息类型，如 declare、verification、history、qcxz */
    private String msgtype;
    /** 业务id（申报表 tcvat_nsrxx 的id） */
    private String businessid;
    /** 业务类型（申报表类型） */
    private String businesstype;
    /** 子业务类型，拼在模板名之后 */
    private String subBusinesstype;
    /** 节点类型（申报地区） */
    private String nodetype;
    /** 纳税人类型 */
    private String nsrType;
    /** 渠道标识（SupplierEnum 的 name） */
    private String supplier;
    /** 是否特殊地区 */
    private boolean isspecial;
    /** 处理次数 */
    private Integer dealtimes;
    /** 错误信息，success 表示成功 */
    private String errormsg;
    /** 请求报文 */
    private String reqcontent;
    /** 发送状态 success/fail */
    private String status;

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getBusinessid() {
        return businessid;
    }

    public void setBusinessid(String businessid) {
        this.businessid = businessid;
    }

    public String getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(String businesstype) {
        this.businesstype = businesstype;
    }

    public String getSubBusinesstype() {
        return subBusinesstype;
    }

    public void setSubBusinesstype(String subBusinesstype) {
        this.subBusinesstype = subBusinesstype;
    }

    public String getNodetype() {
        return nodetype;
    }

    public void setNodetype(String nodetype) {
        this.nodetype = nodetype;
    }

    public String getNsrType() {
        return nsrType;
    }

    public void setNsrType(String nsrType) {
        this.nsrType = nsrType;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    /**
     * Because the field is named isspecial, the boolean getter is isIsspecial, and JavaBeans
     * introspection reports the property as isspecial.
     */
    public boolean isIsspecial() {
        return isspecial;
    }

    public void setIsspecial(boolean isspecial) {
        this.isspecial = isspecial;
    }

    /**
     * dealtimes is an Integer, so an unset count stays null; unboxing it into an int would throw
     * NullPointerException.
     */
    public Integer getDealtimes() {
        return dealtimes;
    }

    public void setDealtimes(Integer dealtimes) {
        this.dealtimes = dealtimes;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getReqcontent() {
        return reqcontent;
    }

    public void setReqcontent(String reqcontent) {
        this.reqcontent = reqcontent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
