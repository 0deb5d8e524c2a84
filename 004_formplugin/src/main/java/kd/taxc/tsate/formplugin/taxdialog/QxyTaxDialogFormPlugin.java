/*
 * Drives the popup shown before declaring one declaration record, which the sbbid custom parameter
 * identifies. The popup layout is parsed from JSON stored with that record, and the form data is
 * built from the same record. Once a node is selected, doBusiness asks the user to confirm and
 * carries the form data as JSON in the confirm box's custom value. On Yes, confirmCallBack
 * restores that data and marks the stored popup as selected with the declaration type. It then
 * starts the direct declaration task, notifies the parent view, returns the sbbid and closes.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.declare.DirectDeclareServiceImpl;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogPopupVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;

/**
 * 前置弹窗插件
 */
public class QxyTaxDialogFormPlugin extends TaxDialogFormPlugin {


    //弹窗数据字段
    private static final String POPUPDATA_TAG = "popupdata_tag";
    /**
     * Callback id shared by confirmRisk and confirmCallBack, and the callback ignores any other
     * id.
     */
    private static final String CONFIRM_ID = "formSettingConfirm";

    @Override
    protected String buildTextFileKey(TaxDialogOptionVo optionVo, int level) {
        // Builds keys such as checkbox_A_1 from field key checkbox, option code A and level 1.
        // confirmRisk reads the level back from the last underscore segment, so the level must
        // stay last.
        return optionVo.getOptionType().getFieldKey() + "_" + optionVo.getOptionCode() + "_" + level;
    }

    @Override
    protected TaxDialogPopupVo buildPopupVo(Map<String, Object> customParams) {
        String sbbid = (String) customParams.get("sbbid");
        DynamicObject popupData = TasteDeclarePopupBusiness.queryQxyInitPopupData(sbbid);
        // When the record has no popup row or a blank popup tag, an error is shown and no popup is
        // built.
        if (popupData == null || StringUtil.isBlank(popupData.getString(POPUPDATA_TAG))) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到需要配置的弹窗数据,请刷新后重试。", "QxyTaxDialogFormPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            return null;
        } else {
            // The stored JSON wraps the popup definition under taxDialogDto, and only that inner
            // object is mapped to TaxDialogPopupVo.
            JSONObject jsonObject = JSON.parseObject(popupData.getString(POPUPDATA_TAG));
            JSONObject dto = jsonObject.getJSONObject("taxDialogDto");
            return JSON.toJavaObject(dto, TaxDialogPopupVo.class);
        }
    }

    @Override
    protected PopupFromDataVo buildFormData(Map<String, Object> customParams) {
        // Form data is built from the same sbbid as the popup layout in buildPopupVo.
        String sbbid = (String) customParams.get("sbbid");
        return TasteDeclarePopupBusiness.buildQxyPopupFromData(sbbid);
    }

    @Override
    protected String buildNoPermissioMsg() {
        return ResManager.loadKDString("无“一键报税”的“直连申报”权限，请联系管理员。", "QxyTaxDialogFormPlugin_1", "taxc-tsate-formplugin", new Object[0]);
    }

    @Override
    protected void doBusiness(PopupFromDataVo popupFromDataVo) {
        // Without a selected node, no confirm box is shown and nothing is declared.
        if (popupFromDataVo.getSelectNode() == null) {
            return;
        }
        confirmRisk(popupFromDataVo);
    }


    private void confirmRisk(PopupFromDataVo popupFromDataVo) {
        // The listener carries CONFIRM_ID, which confirmCallBack checks when the box closes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ID, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "QxyTaxDialogFormPlugin_2", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "QxyTaxDialogFormPlugin_3", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // The form data rides in the box's custom value because confirmCallBack reads it from the
        // event, not from plugin state.
        Map<String, Object> customValueMap = new HashMap<>();
        customValueMap.put("formData", popupFromDataVo);
        // 根据复选框的的值获取选择的所有选项
        List<SelectOptionVo> optionsList = popupFromDataVo.getSelectOptions();
        // Stays null when no selected option has level 1, and the box is then shown without that
        // message.
        String message = null;
        for (SelectOptionVo option : optionsList) {
            String filedKey = option.getFiledKey();
            String[] split = filedKey.split("_");
            // The level is the last segment of the key from buildTextFileKey, so checkbox_A_1
            // gives 1. The first level-1 option is named in the message and ends the loop.
            int level = Integer.parseInt(split[split.length - 1]);
            if (level == 1) {
                message = String.format(ResManager.loadKDString("您已选择【%1$s】发送申报后无法撤销，请确认是否提交申报？", "QxyTaxDialogFormPlugin_4", "taxc-tsate-formplugin", new Object[0]), option.getOptionName());
                break;
            }
        }

        this.getView().showConfirm(message, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
    }


    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only this plugin's confirm box is handled, and only the Yes result goes on to
        // declaration.
        if (!CONFIRM_ID.equals(callBackId)) {
            return;
        }
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }

        if (CONFIRM_ID.equals(callBackId)) {
            String customValue = event.getCustomVaule();
            JSONObject jsonObject = JSONObject.parseObject(customValue);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String sbbid = (String) customParams.get("sbbid");
            // The selections come from the box's custom value, while sbbid comes from this form's
            // own show parameters.
            PopupFromDataVo popupFromDataVo = JSON.parseObject(jsonObject.getString("formData"), PopupFromDataVo.class);
            // The stored popup record is checked again before writing, so a record removed after
            // the box opened stops here with the same error as buildPopupVo.
            DynamicObject qxyInitPopupData = TasteDeclarePopupBusiness.queryQxyInitPopupData(sbbid);
            if (qxyInitPopupData == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到需要配置的弹窗数据,请刷新后重试。", "QxyTaxDialogFormPlugin_0", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // 申报类型
            DynamicObject sbData = QueryServiceHelper.queryOne("tsate_declare_query_list",
                    "id,type",
                    new QFilter("id", "=", Long.valueOf(sbbid)).toArray());
            // A missing declaration row gives an empty type instead of stopping the update.
            String type = sbData == null ? "" : sbData.getString("type");
            // The popup record is marked SELECTED with the chosen form data and type before the
            // declaration task is started for the same sbbid.
            TasteDeclarePopupBusiness.updateQxyPopupDataByFormData(sbbid, PoppupStatusEnum.SELECTED, type, popupFromDataVo);
            Map<String, String> returnMap = new HashMap<>();
            returnMap.put("sbbid", sbbid);

            DirectDeclareServiceImpl.sendTaskBusines(sbbid);
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发起成功","QxyTaxDialogFormPlugin_5", "taxc-tsate-formplugin", new Object[0]));
            // The parent receives only the sbbid, after which this popup closes.
            this.getView().returnDataToParent(returnMap);
            //关闭当前页面
            this.getView().close();
        }
    }


}
