/*
 * Holds one direct-declaration request: the raw parameter map plus typed fields for taxpayer,
 * period, amount, organisation and channel details. Each subclass adds a Key enum that implements
 * ParamKey. getString, getLong and getDate use those keys to read the shared params map,
 * converting loosely typed values as they go. handler turns a base object into a subclass object
 * by creating that subclass and copying every field by reference. The params map, the lists and
 * the Date values are therefore shared, and a change made through one object shows in the other.
 */
package kd.taxc.tsate.msmessage.domain;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 直连申报请求信息：各渠道处理申报、缴款、下载等请求的公共报文对象。
 * 请求参数原样保存在 params 中，可用子类的 Key 按类型读取；handler 转为携带相同内容的子类对象。
 */
public class SBMessageBaseVo {

    /**
     * 请求参数键，由各子类的 Key 枚举实现
     */
    public interface ParamKey {
        /**
         * Returns the exact string passed to params.get, so a Key constant must spell the key as
         * the request sends it, not as the constant is named.
         */
        String getKey();
    }

    /**
     * May be null; every typed getter and getTransrc then return null instead of failing. handler
     * gives the same map instance to the object it creates.
     */
    private Map<String, Object> params;
    private String messageId;
    private String nsrsbh;
    /** 申报地区（行政区划） */
    private String sbdq;
    /** 申报表类型 */
    private String type;
    /** 业务类型（财行税拆分后的子税种） */
    private String businessType;
    /** 申报记录 tsate_declare_record 的id */
    private Long id;
    /** 申报表 tcvat_nsrxx 的id */
    private String businessId;
    /** 操作类型（请求的 key） */
    private String name;
    private String operationType;
    /** 截图类型：1 申报截图，2 扣款截图 */
    private String screenshotType;
    private String formPkId;
    private Date skssqq;
    private Date skssqz;
    private BigDecimal ybtse;
    private Date payDate;
    private String org;
    private String orgName;
    /** 数据来源（渠道编码） */
    private String datasource;
    /** 凭证名称 */
    private String pzTypeName;
    /** 是否仅查询 */
    private Boolean query;
    private List<String> downLoadYears;
    private List<String> forceCodes;
    private List<Long> relationIds;
    private String requestId;
    /** 云账房企业id */
    private String qybdid;
    /** 广州电子税局会话信息 */
    private String sessionId;
    private String djxh;
    private String applicationId;

    /**
     * 转为子类对象，子类与本对象共用同一参数集合
     */
    public <T extends SBMessageBaseVo> T handler(Class<T> clazz) {
        // If this object already is the requested type, including any request for SBMessageBaseVo
        // itself, the same object comes back with nothing copied.
        if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }
        T result;
        try {
            // Class.newInstance needs an accessible no-argument constructor; an abstract class or
            // an inaccessible constructor ends up as a KDBizException carrying the class name.
            result = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(clazz.getName() + " " + e.getMessage());
        }
        // Members of a type variable do not include private fields, so result.params would not
        // compile; going through a SBMessageBaseVo reference lets the private base fields be
        // written.
        SBMessageBaseVo target = result;
        // These are reference copies. The map, the three lists and the Date and BigDecimal values
        // are the same objects in both instances, so adding to params or a list through either
        // object affects both.
        target.params = params;
        target.messageId = messageId;
        target.nsrsbh = nsrsbh;
        target.sbdq = sbdq;
        target.type = type;
        target.businessType = businessType;
        target.id = id;
        target.businessId = businessId;
        target.name = name;
        target.operationType = operationType;
        target.screenshotType = screenshotType;
        target.formPkId = formPkId;
        target.skssqq = skssqq;
        target.skssqz = skssqz;
        target.ybtse = ybtse;
        target.payDate = payDate;
        target.org = org;
        target.orgName = orgName;
        target.datasource = datasource;
        target.pzTypeName = pzTypeName;
        target.query = query;
        target.downLoadYears = downLoadYears;
        target.forceCodes = forceCodes;
        target.relationIds = relationIds;
        target.requestId = requestId;
        target.qybdid = qybdid;
        target.sessionId = sessionId;
        target.djxh = djxh;
        target.applicationId = applicationId;
        return result;
    }

    /**
     * With a null map, every key yields null.
     */
    private Object getParam(ParamKey key) {
        return params == null ? null : params.get(key.getKey());
    }

    /**
     * 按键读取文本参数
     */
    public String getString(ParamKey key) {
        Object value = getParam(key);
        // Non-string values are rendered with String.valueOf, so a numeric 12 becomes "12". An
        // empty string stays empty here, while getLong and getDate treat blank text as null.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 按键读取长整型参数，接受数值与数字文本
     */
    public Long getLong(ParamKey key) {
        Object value = getParam(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Any Number is narrowed with longValue, so a fractional part is dropped; for example
            // 3.9 gives 3.
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        // Text is trimmed first, so " 42 " gives 42 and blank text gives null. Non-numeric text
        // such as "12a" makes Long.valueOf throw NumberFormatException, which is not caught.
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /**
     * 按键读取日期参数，接受日期、毫秒数与 yyyy-MM-dd[ HH:mm:ss]、yyyy-MM 文本
     */
    public Date getDate(ParamKey key) {
        Object value = getParam(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // A Date value is returned as the same instance, not a copy.
            return (Date) value;
        }
        if (value instanceof Number) {
            // A numeric value is read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        // The pattern is chosen only by text length. More than 10 characters selects date and
        // time, 8 to 10 selects a full date, and 7 or fewer selects year-month. A 7-character
        // year-month text therefore parses to midnight on the first day of that month, and a
        // 10-character date parses to midnight of that day.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 7 ? "yyyy-MM-dd" : "yyyy-MM";
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Parsing uses the JVM default time zone.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // Unparseable text becomes a KDBizException that carries both the key and the raw
            // text.
            throw new KDBizException(key.getKey() + ":" + text + " " + e.getMessage());
        }
    }

    /**
     * 请求来源，取自请求参数 transrc
     */
    public String getTransrc() {
        // Reads the literal key directly instead of going through a ParamKey, so it works on a
        // plain base object with no subclass Key enum.
        Object value = params == null ? null : params.get("transrc");
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the live map, not a copy; objects produced by handler hold this same map.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replaces the map on this object only; an object already produced by handler keeps the old
     * map.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getSbdq() {
        return sbdq;
    }

    public void setSbdq(String sbdq) {
        this.sbdq = sbdq;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getScreenshotType() {
        return screenshotType;
    }

    public void setScreenshotType(String screenshotType) {
        this.screenshotType = screenshotType;
    }

    public String getFormPkId() {
        return formPkId;
    }

    public void setFormPkId(String formPkId) {
        this.formPkId = formPkId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public BigDecimal getYbtse() {
        return ybtse;
    }

    public void setYbtse(BigDecimal ybtse) {
        this.ybtse = ybtse;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getPzTypeName() {
        return pzTypeName;
    }

    public void setPzTypeName(String pzTypeName) {
        this.pzTypeName = pzTypeName;
    }

    /**
     * Boxed, so it is null until set, and unboxing it in a condition would then throw.
     */
    public Boolean getQuery() {
        return query;
    }

    public void setQuery(Boolean query) {
        this.query = query;
    }

    public List<String> getDownLoadYears() {
        return downLoadYears;
    }

    public void setDownLoadYears(List<String> downLoadYears) {
        this.downLoadYears = downLoadYears;
    }

    public List<String> getForceCodes() {
        return forceCodes;
    }

    public void setForceCodes(List<String> forceCodes) {
        this.forceCodes = forceCodes;
    }

    public List<Long> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<Long> relationIds) {
        this.relationIds = relationIds;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getQybdid() {
        return qybdid;
    }

    public void setQybdid(String qybdid) {
        this.qybdid = qybdid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDjxh() {
        return djxh;
    }

    public void setDjxh(String djxh) {
        this.djxh = djxh;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
}
