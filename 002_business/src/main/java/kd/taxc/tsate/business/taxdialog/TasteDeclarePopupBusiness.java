/*
 * Keeps per-declaration-table popup records in tsate_pupupdata_declare, keyed by sbbid and
 * supplier channel, and moves them through INIT, SELECTED, VOID and USED. initPopupData clears
 * nowpopup on the current non-INIT record, then creates or reuses the INIT record and marks it
 * current. The update methods take the current record from the allowed earlier states given by
 * getOldStatus, write business data and the new status, and fire a deduction-info event. The
 * business data holds a JSON string under "formData" that getQxyPopupSelectData and
 * buildQxyPopupFromData parse back into a PopupFromDataVo.
 */
package kd.taxc.tsate.business.taxdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.event.FKXXChangedEventBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.OptionTypeEnums;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 申报popup业务数据类
 **/
public class TasteDeclarePopupBusiness {

    private static final String ENTITY_NAME = "tsate_pupupdata_declare";
    private static final String SBB_ID = "sbbid";
    private static final String CHANNEL = "channel";
    private static final String POPPUP_STATUS = "pupupstatus";
    private static final String NOW_POPPUP = "nowpopup";
    /**
     * This is the field list passed to every BusinessDataServiceHelper load in the class. Every
     * field the methods set and save appears in it, so a new persisted field must be added here as
     * well.
     */
    private static final String QUERY_STRINGS = "id,billno,sbbid,popupdata_tag,businessdata_tag,sbbtype,channel,pupupstatus,creator," +
            "nowpopup,projectname,modifytime,modifier";

    /**
     * @Description 初始化一条popup数据
     * @param sbbId     申报表id
     * @param popupData POPUP返回数据 body
     * @param supplier  供应商
     **/
    public static void initPopupData(String sbbId, String popupData, SupplierEnum supplier) {
        Long channelId = supplier.getId();
        String popupStatus = PoppupStatusEnum.INIT.getCode();
        // 1.将当前非初始化状态的popup数据的nowpopup置为false
        QFilter nowPopupFilter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(POPPUP_STATUS, QCP.not_equals, popupStatus)
                .and(NOW_POPPUP, QCP.equals, true);
        DynamicObject nowPopupData = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS,
                nowPopupFilter.toArray());
        if (nowPopupData != null) {
            nowPopupData.set(NOW_POPPUP, false);
            nowPopupData.set("modifytime", new Date());
            nowPopupData.set("modifier", RequestContext.get().getCurrUserId());
            SaveServiceHelper.update(new DynamicObject[]{nowPopupData});
        }

        // 2.设置初始化数据
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(POPPUP_STATUS, QCP.equals, popupStatus);
        DynamicObject initData = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS,
                filter.toArray());
        if (initData == null) {
            // 如果没有旧的初始化数据则new一个新的
            initData = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        }
        initData.set(SBB_ID, sbbId);
        initData.set(CHANNEL, channelId);
        initData.set(POPPUP_STATUS, popupStatus);
        initData.set("popupdata_tag", popupData);
        // The creator is reset to the current user on every init, even when an existing INIT row
        // is reused.
        initData.set("creator", RequestContext.get().getCurrUserId());
        initData.set(NOW_POPPUP, true);
        SaveServiceHelper.save(new DynamicObject[]{initData});
    }

    /**
     * @Description 初始化一条QXY的popup数据
     * @param sbbId     申报表id
     * @param popupData POPUP返回数据 body
     **/
    public static void initQxyPopupData(String sbbId, String popupData) {
        initPopupData(sbbId, popupData, SupplierEnum.QXY);
    }

    /**
     * @Description 查询QXY已经初始化的POPUP返回数据
     * @param sbbId 申报表id
     **/
    public static DynamicObject queryQxyInitPopupData(String sbbId) {
        return queryInitPopupData(sbbId, SupplierEnum.QXY);
    }

    /**
     * @Description 更新业务数据
     * @param sbbId        申报表id
     * @param status       POPUPSTATUS 数据切换的状态
     * @param businessData 业务数据
     * @param sbbType      申报表类型id
     * @param supplierEnum 供应商
     * @param billNo       单据编号
     * @param projectName  项目名称
     **/
    public static void updatePopupData(String sbbId, PoppupStatusEnum status, String businessData, String sbbType, SupplierEnum supplierEnum, String billNo, String projectName) {
        if (status == null) {
            return;
        }
        // 根据要切换的状态 key,
        List<PoppupStatusEnum> oldStatusEnum = getOldStatus(status);

        // 查询出popup业务数据
        DynamicObject dataByStatus = queryNowPopupDataByStatus(sbbId, supplierEnum, oldStatusEnum);

        // A disallowed transition, such as asking for USED while the record is still INIT, finds
        // no record and returns without saving or sending an event.
        if (dataByStatus == null) {
            return;
        }
        // 设置表单编号
        if (StringUtils.isNotBlank(billNo)) {
            dataByStatus.set("billno", billNo);
        }

        // The previous value is read before any overwrite, so the event below can compare the old
        // and new deduction info.
        String oldFkxx = dataByStatus.getString("businessdata_tag");
        // 更新扣款信息
        if (StringUtils.isNotBlank(businessData)) {
            dataByStatus.set("businessdata_tag", businessData);
        }

        // 更新项目名称
        if (StringUtils.isNotBlank(projectName)) {
            dataByStatus.set("projectname", projectName);
        }

        // 申报类型id
        if (StringUtils.isNotBlank(sbbType)) {
            // sbbType arrives as a declare-type code, but the record stores that type's id, the
            // same id form SbpzHelper reads from vouchers.
            dataByStatus.set("sbbtype", DeclareTypeEnum.valueOfCode(sbbType).getId());
        }
        // 更新数据状态
        dataByStatus.set(POPPUP_STATUS, status.getCode());

        SaveServiceHelper.update(dataByStatus);

        // 提交事件
        FKXXChangedEventBusiness.convertDataAndSendEvent(SupplierEnum.QXY,oldFkxx,businessData);
    }

    /**
     * @Description 更新业务数据
     * @param sbbId        申报表id
     * @param status       POPUPSTATUS 数据切换的状态
     * @param businessData 业务数据
     * @param sbbType      申报表类型id
     * @param billNo       单据编号
     * @param projectName  项目名称
     **/
    public static void updateQxyPopupData(String sbbId, PoppupStatusEnum status, String businessData, String sbbType, String billNo, String projectName) {
        updatePopupData(sbbId, status, businessData, sbbType, SupplierEnum.QXY, billNo, projectName);
    }

    /**
     * @Description 更新业务数据
     * @param sbbId    申报表id
     * @param status   POPUPSTATUS 数据切换的状态
     * @param sbbType  申报表类型id
     * @param fromData 表单数据
     **/
    public static void updateQxyPopupDataByFormData(String sbbId,
                                                    PoppupStatusEnum status,
                                                    String sbbType,
                                                    PopupFromDataVo fromData) {
        // The form VO is serialized to a string and then wrapped under "formData", so the stored
        // value is JSON containing a JSON string. Readers must parse it twice.
        JSONObject businessData = new JSONObject();
        businessData.put("formData", JSON.toJSONString(fromData));
        // The form's number and project name become the record's billno and projectname. If they
        // are blank, the stored values are kept.
        updatePopupData(sbbId, status, businessData.toJSONString(), sbbType,
                SupplierEnum.QXY,
                fromData.getNumber(),
                fromData.getProjectName());
    }

    /**
     * @Description 更新业务数据状态
     * @param sbbId  申报表id
     * @param status POPUPSTATUS 数据切换的状态
     **/
    public static void updateQxyPopupDataStatus(String sbbId,
                                                PoppupStatusEnum status) {
        // The four nulls turn this into a pure status transition, because updatePopupData skips
        // blank fields.
        updateQxyPopupData(sbbId, status, null, null, null, null);
    }

    /**
     * @Description 根据sbbid更新业务数据状态
     * @param sbbIds 申报表id
     * @param status POPUPSTATUS 数据切换的状态
     **/
    public static void updatePopupDataStatusBySbbids(List<Long> sbbIds,
                                                     PoppupStatusEnum status) {
        // A null supplier here means the batch query adds no channel condition, so records of
        // every supplier move.
        updatePopupDataStatusBySbbids(sbbIds, status, null);
    }

    /**
     * @Description 根据sbbid更新业务数据状态
     * @param sbbIds   申报表id
     * @param status   POPUPSTATUS 数据切换的状态
     * @param supplier 供应商
     **/
    public static void updatePopupDataStatusBySbbids(List<Long> sbbIds,
                                                     PoppupStatusEnum status,
                                                     SupplierEnum supplier) {
        if (status == null) {
            return;
        }
        // 根据要切换的状态 key
        List<PoppupStatusEnum> oldStatus = getOldStatus(status);

        // 查询出popup业务数据
        DynamicObject[] objects = queryNowPopupDataByStatusBySbbids(sbbIds, supplier, oldStatus);

        // The batch query returns null for an empty id list, so both null and empty results mean
        // nothing to update.
        if (objects == null || objects.length == 0) {
            return;
        }
        List<DynamicObject> updateData = new ArrayList<>(objects.length);
        // 更新数据状态
        for (DynamicObject object : objects) {
            object.set(POPPUP_STATUS, status.getCode());
            updateData.add(object);
        }
        SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));
    }

    /**
     * @Description 获取目标状态所需要的的原状态
     * @param status 目标状态
     * @return 目标状态所需要的的原状态
     **/
    private static List<PoppupStatusEnum> getOldStatus(PoppupStatusEnum status) {
        // A target with no rule, or an unknown target, yields an empty list. INIT and SELECTED
        // both require INIT, VOID accepts INIT or SELECTED, and USED requires SELECTED.
        List<PoppupStatusEnum> oldStatus = new ArrayList<>();
        if (status == PoppupStatusEnum.INIT || status == PoppupStatusEnum.SELECTED) {
            oldStatus.add(PoppupStatusEnum.INIT);
        }
        if (status == PoppupStatusEnum.VOID) {
            oldStatus.add(PoppupStatusEnum.INIT);
            oldStatus.add(PoppupStatusEnum.SELECTED);
        }
        if (status == PoppupStatusEnum.USED) {
            oldStatus.add(PoppupStatusEnum.SELECTED);
        }
        return oldStatus;
    }

    /**
     * @Description 查询已经初始化的POPUP返回数据
     * @param sbbId    申报表id
     * @param supplier 供应商
     * @return 对象
     **/
    public static DynamicObject queryInitPopupData(String sbbId, SupplierEnum supplier) {
        // A blank id returns null without querying. A non-blank id requires a non-null supplier,
        // because getId is called on it.
        if (StringUtils.isBlank(sbbId)) {
            return null;
        }
        Long channelId = supplier.getId();
        String popupStatus = PoppupStatusEnum.INIT.getCode();
        // The channel is compared against the supplier id rendered as a string. Unlike the query
        // methods below, this one does not require nowpopup.
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.equals, popupStatus);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS,
                filter.toArray());
    }

    /**
     * @Description 查询选中数据
     * @param sbbId      申报表id
     * @param supplier   供应商
     * @param statusEnum POPUPSTATUS
     * @return 选中的POPUP返回数据
     **/
    public static DynamicObject queryNowPopupDataByStatus(String sbbId, SupplierEnum supplier, PoppupStatusEnum statusEnum) {
        // A null supplier yields null. statusEnum must be non-null because its code is read
        // directly.
        if (supplier == null) {
            return null;
        }
        Long channelId = supplier.getId();
        String popupStatus = statusEnum.getCode();
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.equals, popupStatus)
                .and(NOW_POPPUP, QCP.equals, true);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS,
                filter.toArray());
    }

    /**
     * @Description 查询选中数据
     * @param sbbId      申报表id
     * @param supplier   供应商
     * @param statusEnum POPUPSTATUS
     * @return 选中的POPUP返回数据
     **/
    public static DynamicObject queryNowPopupDataByStatus(String sbbId, SupplierEnum supplier, List<PoppupStatusEnum> statusEnum) {
        // A null supplier yields null. The status list must be non-null because it is streamed
        // into codes for the IN condition.
        if (supplier == null) {
            return null;
        }
        Long channelId = supplier.getId();
        List<String> oldStatus = statusEnum.stream().map(statu -> statu.getCode()).collect(Collectors.toList());
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.in, oldStatus)
                .and(NOW_POPPUP, QCP.equals, true);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS,
                filter.toArray());
    }

    /**
     * @Description 查询选中数据
     * @param sbbIds     申报表id
     * @param supplier   供应商
     * @param statusEnum POPUPSTATUS
     * @return 选中的POPUP返回数据
     **/
    public static DynamicObject[] queryNowPopupDataByStatusBySbbids(List<Long> sbbIds, SupplierEnum supplier, List<PoppupStatusEnum> statusEnum) {
        // An empty or null id list returns null rather than an empty array. The Long ids are
        // turned into strings to match the string sbbid used by the single-id queries.
        if (CollectionUtils.isEmpty(sbbIds)) {
            return null;
        }
        List<String> status = statusEnum.stream().map(statu -> statu.getCode()).collect(Collectors.toList());

        List<String> sbbIdsStrings = sbbIds.stream().map(data -> String.valueOf(data)).collect(Collectors.toList());
        QFilter filter = new QFilter(SBB_ID, QCP.in, sbbIdsStrings)
                .and(POPPUP_STATUS, QCP.in, status)
                .and(NOW_POPPUP, QCP.equals, true);
        // The channel condition is added only when a supplier is given. Otherwise records of all
        // channels for these ids are loaded.
        if (supplier != null) {
            Long channelId = supplier.getId();
            filter.and(new QFilter(CHANNEL, QCP.equals, channelId.toString()));
        }

        return BusinessDataServiceHelper.load(ENTITY_NAME, QUERY_STRINGS,
                filter.toArray());
    }

    /**
     * @Description 查询选中数据
     * @param sbbId       申报表id
     * @param supplier    供应商
     * @param statusEnums POPUPSTATUS
     * @return 选中的POPUP返回数据
     **/
    public static DynamicObject queryNowPopupDataByStatusList(String sbbId, SupplierEnum supplier, List<PoppupStatusEnum> statusEnums) {
        // This behaves the same as the list overload of queryNowPopupDataByStatus: the current
        // record for one sbbId and channel whose status is in the given list.
        if (supplier == null) {
            return null;
        }
        Long channelId = supplier.getId();
        List<String> popupStatus = statusEnums.stream().map(status -> status.getCode()).collect(Collectors.toList());
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.in, popupStatus)
                .and(NOW_POPPUP, QCP.equals, true);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS,
                filter.toArray());
    }

    /**
     * @Description 查询出未生成业务表单的申报表id
     * @param sbbIds 申报表id
     * @return 存在初始化popup数据的申报表id
     **/
    public static List<Long> querySbbIdsWithPopup(List<Long> sbbIds) {
        // sbbIds must be non-null, because it is streamed without a check.
        List<String> sbbIdsStrings = sbbIds.stream().map(data -> String.valueOf(data)).collect(Collectors.toList());
        QFilter filter = new QFilter(SBB_ID, QCP.in, sbbIdsStrings)
                .and(POPPUP_STATUS, QCP.equals, PoppupStatusEnum.INIT.getCode())
                .and(NOW_POPPUP, QCP.equals, true);
        DynamicObjectCollection initData = QueryServiceHelper.query(ENTITY_NAME,
                "id,sbbid", filter.toArray());
        if (CollectionUtils.isEmpty(initData)) {
            return new ArrayList<>();
        }
        // The result holds only ids whose current record is still INIT. Ids with no record or with
        // a later state are left out.
        return initData.stream().map(data -> data.getLong("sbbid")).collect(Collectors.toList());
    }


    /**
     * Returns optionCode and memoJson (the option value) from the selected node of the current
     * SELECTED QXY record. A null id, no such record, or blank business data each give an empty
     * map.
     */
    public static Map<String, String> getQxyPopupSelectData(Long sbbid){
        Map<String,String> opMap = new HashMap<>();
        if (EmptyCheckUtils.isEmpty(sbbid)){
            return opMap;
        }
        DynamicObject selectPopupData = queryNowPopupDataByStatus(String.valueOf(sbbid), SupplierEnum.QXY, PoppupStatusEnum.SELECTED);
        if (selectPopupData == null) {
            return opMap;
        }
        String businessDataStr = selectPopupData.getString("businessdata_tag");
        if (StringUtils.isBlank(businessDataStr)) {
            return opMap;
        }
        // This unwraps the two layers written by updateQxyPopupDataByFormData: first the outer
        // object, then the "formData" string as a PopupFromDataVo.
        JSONObject businessData = JSON.parseObject(businessDataStr);
        String formDataSrt = businessData.getString("formData");
        PopupFromDataVo formData = JSON.parseObject(formDataSrt, PopupFromDataVo.class);
        SelectOptionVo selectNode = formData.getSelectNode();
        opMap.put("optionCode", selectNode.getOptionCode());
        opMap.put("memoJson", selectNode.getOptionValue());
        return opMap;
    }

    /**
     * Rebuilds the stored form for a QXY record that is currently SELECTED or USED, so the form
     * stays readable after it has been used. Returns null for a blank id, no record, or blank
     * data.
     */
    public static PopupFromDataVo buildQxyPopupFromData(String sbbid){
        if (EmptyCheckUtils.isEmpty(sbbid)){
            return null;
        }
        DynamicObject selectPopupData = queryNowPopupDataByStatusList(sbbid, SupplierEnum.QXY, Arrays.asList(PoppupStatusEnum.SELECTED,PoppupStatusEnum.USED));
        if (selectPopupData == null) {
            return null;
        }
        String businessDataStr = selectPopupData.getString("businessdata_tag");
        if (StringUtils.isBlank(businessDataStr)) {
            return null;
        }
        JSONObject businessData = JSON.parseObject(businessDataStr);
        String formDataSrt = businessData.getString("formData");
        PopupFromDataVo formData = JSON.parseObject(formDataSrt, PopupFromDataVo.class);
        return formData;
    }


    public static OptionTypeEnums getFieldTypeEnum(String filedKey){
        // The option type is the text before the first underscore. For example, "abc_1" gives
        // "abc", and a key with no underscore is used whole.
        String fieldType = filedKey.split("_")[0];
        return OptionTypeEnums.getByOptionTyp(fieldType);
    }


    /**
     * @Description 查询申报表Popup数据的状态
     * @param sbbIds 申报表id
     * @return 申报表Popup数据的状态
     **/
    public static Map<Long, PoppupStatusEnum> querySbPopupStatus(List<Long> sbbIds) {
        // A null id list fails when streamed, while an empty query result returns an empty map.
        Map<Long,PoppupStatusEnum> popupStatus = new HashMap<>();
        List<String> sbbIdsStrings = sbbIds.stream().map(data -> String.valueOf(data)).collect(Collectors.toList());
        QFilter filter = new QFilter(SBB_ID, QCP.in, sbbIdsStrings)
                .and(NOW_POPPUP, QCP.equals, true);
        DynamicObjectCollection popupData = QueryServiceHelper.query(ENTITY_NAME,
                "id,sbbid,pupupstatus", filter.toArray());
        if (CollectionUtils.isEmpty(popupData)) {
            return popupStatus;
        }
        for (DynamicObject popupDatum : popupData) {
            // If more than one current record shares a sbbid, the last one read overwrites the
            // earlier entry in the map.
            popupStatus.put(popupDatum.getLong("sbbid"),PoppupStatusEnum.valueOfCode(popupDatum.getString("pupupstatus")));
        }
        return popupStatus;
    }
}
