/*
 * Tracks supplier requests in tsate_declare_status_info. The saveRequestId overloads create one
 * row per request through buildDynamicObject, always in the running state, and updateRequestId
 * rewrites the request and record ids of a row already loaded. Callers find rows by record id,
 * with optional request type and status, through query, queryOne and the two single-id helpers.
 * Rows are moved to a new state either by updateStatus, which changes every row sharing a request
 * id, or by updateStatusWithStatusInfo, which changes one row by primary key and stores a detail
 * message with it.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

import org.apache.commons.collections.CollectionUtils;

public class TsateRequestInfoBusiness {

    /**
     * Request type codes written to requesttype; callers pass one of these as the type argument.
     */
    public static final String TYPE_DECLARE = "1";
    public static final String TYPE_PAY = "2";
    public static final String TYPE_ZHUANKAI = "3";
    public static final String TYPE_VELIFY = "4";
    public static final String TYPE_SBZF = "5";
    public static final String TYPE_QCXZ = "6";
    public static final String TYPE_TBZT = "7";
    /**
     * Execute status codes for executestatus. New rows start at STATUS_RUNNING, while the update
     * methods take their code from ExecuteStatusEnum instead.
     */
    public static final String STATUS_RUNNING = "1";
    public static final String STATUS_SUCCESS = "2";
    public static final String STATUS_FAIL = "3";

    /**
     * 保存requestId
     *
     * @param requestId
     * @param recordId
     * @param sbbid
     * @param type
     */
    public static void saveRequestId(String requestId, String recordId, String sbbid,
                                     String type) {
        // Saves a new row with neither org nor channel set.
        SaveServiceHelper.save(new DynamicObject[] {
                buildDynamicObject(null, requestId, recordId, sbbid, type, null)});
    }

    /**
     * 保存requestId
     *
     * @param requestId
     * @param recordId
     * @param sbbid
     * @param type
     */
    public static void saveRequestId(String requestId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        // Same as the shorter overload, but also records the supplier's id in channel.
        SaveServiceHelper.save(new DynamicObject[] {buildDynamicObject(null, requestId, recordId, sbbid, type, supplier)});
    }

    /**
     * 保存requestId
     *
     * @param orgId
     * @param requestId
     * @param recordId
     * @param sbbid
     * @param type
     */
    public static void saveRequestId(String orgId, String requestId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        // org is set only when orgId is non-null, so passing null gives the same row as the
        // five-argument overload.
        SaveServiceHelper
                .save(new DynamicObject[] {buildDynamicObject(orgId, requestId, recordId, sbbid, type, supplier)});
    }

    /**
     * @Description 构建对应实体对象并赋值
     * @param orgId
     * @param requestId
     * @param recordId
     * @param sbbid
     * @param type
     * @param supplier
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject buildDynamicObject(String orgId, String requestId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        // Builds an unsaved object, and each saveRequestId overload saves it straight away.
        // requestid, recordid and sbbid are stored exactly as the strings passed in.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
        dyn.set("requestid", requestId);
        dyn.set("recordid", recordId);
        dyn.set("sbbid", sbbid);
        dyn.set("requesttype", type);
        // Every new request starts as running. Only a later updateStatus or
        // updateStatusWithStatusInfo call changes that.
        dyn.set("executestatus", STATUS_RUNNING);
        if(supplier != null){
            // channel receives the supplier's id and is left unset when supplier is null.
            dyn.set("channel", supplier.getId());
        }
        if (orgId != null) {
            dyn.set("org", orgId);
        }
        return dyn;
    }

    /**
     * 更新requestId
     *
     * @param requestId
     * @param recordId
     * @param requestObj
     */
    public static void updateRequestId(String requestId, String recordId,
                                     DynamicObject requestObj) {
        // requestObj must already be a tsate_declare_status_info object. Only requestid and
        // recordid change here; executestatus keeps its current value.
        requestObj.set("requestid", requestId);
        requestObj.set("recordid", recordId);
        SaveServiceHelper.save(new DynamicObject[] {requestObj});
    }

    /**
     * @param recordId
     * @param type
     * @param status
     * @return java.lang.String
     */
    public static String queryOneRequesdId(String recordId, String type, String status) {
        // Returns the requestid of the first matching row, or null when none matches, the same
        // result as queryOneRequestId.
        DynamicObject dyn = queryOne(recordId, type, status);
        if (dyn != null) {
            return dyn.getString("requestid");
        }
        return null;
    }

    /**
     * @param recordId
     * @param type
     * @param status
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject queryOne(String recordId, String type, String status) {
        // The first element is whichever row the load returned first. No sort order is requested,
        // so when several rows match the choice is not fixed.
        List<DynamicObject> requestObjs = query(recordId, type, status);
        if (CollectionUtils.isEmpty(requestObjs)) {
            return null;
        }
        return requestObjs.get(0);
    }

    /**
     * @param recordId
     * @param type
     * @param status
     * @return java.lang.String
     */
    public static String queryOneRequestId(String recordId, String type, String status) {
        DynamicObject dyn = queryOne(recordId, type, status);
        return dyn == null ? null : dyn.getString("requestid");
    }

    /**
     * @Description 根据参数搜索存在tsate_declare_status_info表数据
     * @param recordId
     * @param type
     * @param status
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    public static List<DynamicObject> query(String recordId, String type, String status) {
        // recordId is always a condition. A null type or status drops that condition, so query(id,
        // null, null) returns every request for the record.
        QFilter filter = new QFilter("recordid", QFilter.equals, recordId);
        if (type != null) {
            filter.and("requesttype", QFilter.equals, type);
        }
        if (status != null) {
            filter.and("executestatus", QFilter.equals, status);
        }
        DynamicObject[] arr = BusinessDataServiceHelper.load("tsate_declare_status_info",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield",
                new QFilter[] {filter});
        // Arrays.asList wraps the loaded array in a fixed-size list: callers can replace elements
        // but cannot add or remove them.
        List<DynamicObject> list = Arrays.asList(arr);
        return list;
    }

    /**
     * @param requestId
     * @param status
     */
    public static void updateStatus(String requestId, ExecuteStatusEnum status) {
        // Matches by requestid, so every row saved with that request id switches to the new status
        // in one update. When nothing matches, an empty array is passed to update.
        QFilter filter = new QFilter("requestid", QFilter.equals, requestId);
        DynamicObject[] arr = BusinessDataServiceHelper.load("tsate_declare_status_info",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield",
                new QFilter[] {filter});
        for (DynamicObject dyn : arr) {
            dyn.set("executestatus", status.getCode());
        }
        SaveServiceHelper.update(arr);
    }

    /**
     * 更新请求状态
     *
     * @param id
     * @param status
     */
    public static void updateStatusWithStatusInfo(Long id, ExecuteStatusEnum status, String info) {
        QFilter filter = new QFilter("id", QFilter.equals, id);
        DynamicObject request = BusinessDataServiceHelper.loadSingle("tsate_declare_status_info",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield",
                new QFilter[] {filter});
        // An unknown id is ignored without error, so callers get no signal that nothing was
        // updated.
        if (request == null){
            return;
        }
        request.set("executestatus", status.getCode());
        // The status and the info text are written together and saved in a single update.
        request.set("detailinfo_tag", info);
        SaveServiceHelper.update(request);
    }

}
