/*
 * Drives a multi-level cascading popup form from a tree of options supplied by a subclass. On
 * open, every field except the memo is hidden; the first level is then shown and the whole option
 * tree is cached in the page cache, one JSON list of children per node. When a dropdown changes,
 * deeper levels are hidden and the chosen node's children are loaded as the next level. A cached
 * set of visible field keys decides which values are gathered into a PopupFromDataVo on confirm
 * and passed to the subclass's doBusiness. In edit mode, saved selections are shown instead of the
 * tree.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.taxdialog.vo.OptionTypeEnums;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.TaxDialogPopupVo;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description :动态弹出层处理类-主要功能：根据config信息动态加载前端二级页面，达到构建多级弹出层功能加载功能
 * 打开弹出层的业务数据需要配置config
 */
public class TaxDialogFormPlugin extends AbstractFormPlugin {

    /**
     * Dropdown controls are keyed by this prefix plus their level, e.g. "dropdown_2"; the same key
     * plus an option code (no separator) caches that option's display name.
     */
    protected static final String DROPDOWN_PREFIX = "dropdown_";
    /**
     * Page-cache key for the deepest level reached by any leaf, written by buildCache and read
     * when hiding levels.
     */
    protected static final String NODE_LEVEL = "nodeLevel";
    /**
     * Page-cache key prefix; with a level appended it holds a JSON list of the fields shown at
     * that level.
     */
    protected static final String VISIBLE_FIELD_PREFIX = "levelVisibleField_";
    protected static final String BUTTON_KEY = "btnok";
    protected static final String UNDER_LINE = "_";
    protected static final String MOMO = "momo";
    /**
     * Page-cache key for the JSON set of currently visible field keys, kept by setVisible and read
     * on confirm.
     */
    protected static final String VISIBLE_FILED = "visibleFiled";
    protected static final String PROJECT_NAME = "projectName";
    protected static final String POPUP_NAMBER = "number";

    @Override
    public void registerListener(EventObject e) {
        // 事件注册
        addClickListeners(new String[]{BUTTON_KEY});
    }

    /**
     * 下拉框改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only dropdown fields take part in cascading; text fields and the memo are ignored here.
        String eventName = e.getProperty().getName();
        if (!eventName.startsWith(DROPDOWN_PREFIX)) {
            return;
        }
        String dropdownValue = (String) getModel().getValue(eventName);
        String[] fieldKey = eventName.split(UNDER_LINE);
        // Rebuilds the key buildCache used for this node's children: for "dropdown_1" with value
        // "A" it reads "dropdown_A_1".
        String nodeCacheKey = fieldKey[0] + UNDER_LINE + dropdownValue + UNDER_LINE + fieldKey[1];
        //根据code去取该code下一级节点的option配置
        String childrenNodesString = getPageCache().get(nodeCacheKey);
        // The level is the second segment of the key, so dropdown keys must contain exactly one
        // underscore.
        Integer selectedLevel = Integer.valueOf(fieldKey[1]);
        //为空代表为叶子节点，无下级数据，隐藏当前节点所有下级的全部隐藏
        if (StringUtils.isBlank(childrenNodesString)) {
            //当前展示的页面处于多级数据中间，点击上一级数据时，隐藏后部分连级
            reLoadNodeValueAndVisable(eventName, selectedLevel);
        } else {
            List<TaxDialogOptionVo> taxDialogOptionVos= JSON.parseArray(childrenNodesString, TaxDialogOptionVo.class);
            // Levels below the selection are hidden before the children are shown at the next
            // level, so stale deeper choices disappear.
            reLoadNodeValueAndVisable(eventName, selectedLevel + 1);
            dynamicLoadFormFields(taxDialogOptionVos, selectedLevel + 1);
        }
    }

    /**
     * 隐藏被选中节点层级及其所有下级层级的字段，当前字段保持可见
     *
     * @param eventName     事件key
     * @param selectedLevel 被选中节点的层级
     */
    private void reLoadNodeValueAndVisable(String eventName, Integer selectedLevel) {
        // NODE_LEVEL is written only by buildCache during the first-level load; without it the
        // depth of the tree is unknown.
        String level = getPageCache().get(NODE_LEVEL);
        if (StringUtils.isBlank(level)) {
            getView().showErrorNotification( ResManager.loadKDString("此页面缓存失效,请重新加载","TaxDialogFormPlugin_0","taxc-tsate-formplugin",new Object[0]));
            return;
        }
        //选中节点层级超过最大层级时无需隐藏
        int highLevel = Integer.parseInt(level) - selectedLevel;
        // A negative difference means the selection sits deeper than any recorded leaf level, so
        // there is nothing to hide.
        if (highLevel < 0) {
            return;
        }
        // Hides every level from selectedLevel to the maximum inclusive: with max level 3 and
        // selectedLevel 2, levels 2 and 3 are cleared.
        for (int i = 0; i <= highLevel; i++) {
            clearVisibleFields(selectedLevel + i);
        }
        // Clearing can hide the dropdown that raised the event, since it belongs to a cleared
        // level in the leaf case, so it is shown again.
        setVisible(true, eventName);
    }


    /**
     * 窗体初始化事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        //获取界面打开时传过来的参数
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Without custom parameters the form is left exactly as designed, with nothing hidden.
        if (EmptyCheckUtils.isEmpty(customParams)) {
            return;
        }
        //初始化界面，将所有控件设置为不可见，根据config回显
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(getView().getEntityId()).getAllFields();
        for (String field : allFields.keySet()) {
            //备注框无需隐藏
            if (MOMO.equals(field)) {
                continue;
            }
            // Each hide also removes the key from the visible-field set, so that set starts with
            // nothing visible.
            setVisible(false, field);
        }
        if (OperationStatus.EDIT == parameter.getStatus()) {
            // Edit mode shows saved selections instead of the option tree; the base buildFormData
            // returns null, which makes buildHistoryData do nothing.
            PopupFromDataVo formData = buildFormData(customParams);
            //回显历史数据
            buildHistoryData(formData);
            return;
        }
        TaxDialogPopupVo popupVo = buildPopupVo(customParams);
        // The base buildPopupVo returns null, so a subclass must override it for the tree to load.
        if (EmptyCheckUtils.isEmpty(popupVo)) {
            return;
        }
        //缓存标段名称和弹出层编码
        getPageCache().put(PROJECT_NAME, popupVo.getProjectName());
        getPageCache().put(POPUP_NAMBER, popupVo.getDialogCode());
        getView().setFormTitle(new LocaleString(popupVo.getProjectName()));
        getModel().setValue(MOMO, popupVo.getMemo());
        //根据config加载第一级动态控件
        inItPopupAndFormCache(popupVo);
    }

    /**
     * Restores a saved selection: each saved field is shown, text fields get their caption and
     * typed value back, and dropdowns get a single item holding the saved code and name. Fields of
     * other types are shown with a null value.
     */
    private void buildHistoryData(PopupFromDataVo fromData) {
        if (fromData == null) {
            return;
        }
        getView().setFormTitle(new LocaleString(fromData.getProjectName()));
        getModel().setValue(MOMO, fromData.getMomo());
        List<SelectOptionVo> selectOptions = fromData.getSelectOptions();
        for (SelectOptionVo option : selectOptions) {
            String filedKey = option.getFiledKey();
            String optionName = option.getOptionName();
            String optionCode = option.getOptionCode();
            setVisible(true, filedKey);
            OptionTypeEnums typeEnums = TasteDeclarePopupBusiness.getFieldTypeEnum(filedKey);
            if (typeEnums == OptionTypeEnums.TEXT) {
                updateTextField(filedKey, optionName);
            }
            Object filedValue = null;
            if (typeEnums == OptionTypeEnums.TEXT) {
                filedValue = option.getOptionValue();
            }
            if (typeEnums == OptionTypeEnums.DROPDOWN) {
                ComboEdit edit = getControl(filedKey);
                filedValue = optionCode;
                // Only the saved choice is offered because the full option tree is not loaded in
                // edit mode.
                edit.setComboItems(Collections.singletonList(buildComboItem(optionCode, optionName)));
            }
            getModel().setValue(filedKey,filedValue);
        }
    }

    protected PopupFromDataVo buildFormData(Map<String, Object> customParams) {
        return null;
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        //btnok为固定的引导完成原生 按钮
        if (BUTTON_KEY.equals((((Control) evt.getSource()).getKey()))) {
            //校验权限
            if (!checkPermission("tsate", (String) getModel().getValue("entirynumber"), (String) getModel().getValue("preid"))) {
                // The base buildNoPermissioMsg returns an empty string, so subclasses supply the
                // message text.
                getView().showErrorNotification(buildNoPermissioMsg());
                return;
            }
            PopupFromDataVo formData = buildFormSelectData();
            // formData is null when no visible-field cache exists, after an error has already been
            // shown; doBusiness then receives null.
            doBusiness(formData);
        }
    }

    /**
     * Collects one SelectOptionVo per visible field and marks the one at the deepest level as the
     * selected node.
     */
    private PopupFromDataVo buildFormSelectData() {
        String selectedFieldsCache = getPageCache().get(VISIBLE_FILED);
        if (StringUtils.isBlank(selectedFieldsCache)) {
            getView().showErrorNotification(ResManager.loadKDString("未找到已选择的数据，请重新打开页面选择","TaxDialogFormPlugin_1","taxc-tsate-formplugin",new Object[0]));
            return null;
        }
        PopupFromDataVo fromData = new PopupFromDataVo();
        fromData.setMomo((String) getModel().getValue(MOMO));
        fromData.setProjectName(getPageCache().get(PROJECT_NAME));
        fromData.setNumber(getPageCache().get(POPUP_NAMBER));
        List<SelectOptionVo> selectOptions=new ArrayList<>(8);
        List<String> selectedFields = JSON.parseArray(selectedFieldsCache, String.class);
        // Tracks the deepest level seen so far so the last segment of each key decides the
        // selected node.
        int nowMaxNodeLevel=0;
        //需要拼接当前可见节点的下拉和输入框的值和基础信息
        for (String field : selectedFields) {
            //获取页面值
            Object value;
            SelectOptionVo selectOptionVo =null;
            try {
                // A visible key that the model does not define makes getValue throw; this is
                // turned into a business error naming the field.
                value = getModel().getValue(field);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("出现未配置的节点，请联系技术人员。节点：","TaxDialogFormPlugin_2","taxc-tsate-formplugin",new Object[0])+field);
            }
            String[] fieldSplit = field.split(UNDER_LINE);
            //字段所属类型，决定从页面取值还是缓存中拿值
            OptionTypeEnums typeEnums = TasteDeclarePopupBusiness.getFieldTypeEnum(field);
            if (typeEnums == OptionTypeEnums.DROPDOWN) {
                //下拉框的本身code就是value，name需要进行翻译
                selectOptionVo = new SelectOptionVo(field, (String) value, "", getPageCache().get(field + value));
            }
            if (typeEnums == OptionTypeEnums.TEXT) {
                //输入框数据是直接录入的
                selectOptionVo = new SelectOptionVo(field, getPageCache().get(field + UNDER_LINE + "code"), (String) value, getPageCache().get(field + UNDER_LINE + "name"));
            }
            selectOptions.add(selectOptionVo);
            // Both key forms end with the level, so "dropdown_2" and a text key built by
            // buildTextFileKey at level 2 both yield 2.
            int nodeLevel = Integer.parseInt(fieldSplit[fieldSplit.length - 1]);
            // Using >= lets equal levels replace each other, so among fields at the deepest level
            // the one iterated last becomes the selected node.
            if (nodeLevel >= nowMaxNodeLevel) {
                nowMaxNodeLevel= nodeLevel;
                fromData.setSelectNode(selectOptionVo);
            }
        }
        fromData.setSelectOptions(selectOptions);
        return fromData;
    }

    /**
     * 由子类根据入参中的selectOptions和number处理具体业务
     *
     * @param popupFromDataVo 整合业务所需信息
     */
    protected void doBusiness(PopupFromDataVo popupFromDataVo) {
    }

    protected String buildNoPermissioMsg(){
        return "";
    }

    /**
     * 校验确认按钮的操作权限
     */
    protected Boolean checkPermission(String appNumber, String entityName, String permItemId) {
        // Overridable so a subclass can change how the confirm button's permission is decided.
        return PermissionUtils.checkPermission(appNumber, entityName, permItemId);
    }

    /**
     * 根据config数据加载第一级动态控件
     *
     * @param popupVo
     */
    private void inItPopupAndFormCache(TaxDialogPopupVo popupVo) {
        List<TaxDialogOptionVo> dialogOptionList = popupVo.getTaxDialogOptionList();
        dynamicLoadFormFields(dialogOptionList, 1);
    }

    /**
     * Shows one level: every TEXT option becomes its own visible field captioned with the option
     * name, and all DROPDOWN options become items of the level's single dropdown.
     */
    private void dynamicLoadFormFields(List<TaxDialogOptionVo> dialogOptionList, int level) {
        List<ComboItem> comboItems = new ArrayList<>(8);
        //一个层级中，输入框可能有多个，下拉框只有一个
        List<String> levelVisibleFields = new ArrayList<>();
        // 先隐藏该层级已显示的字段再加载
        clearVisibleFields(level);
        String dropdownCode = DROPDOWN_PREFIX + level;
        ComboEdit dropdownNode = getControl(dropdownCode);

        for (TaxDialogOptionVo optionVo : dialogOptionList) {
            OptionTypeEnums type = optionVo.getOptionType();
            // Options without a type are skipped entirely, including caching at level 1.
            if (type==null){
                continue;
            }
            if (level==1){
                // The full tree is cached only once, while the first level loads; deeper levels
                // are read back from that cache in propertyChanged.
                buildCache(optionVo, level);
            }
            String optionName = optionVo.getOptionName();
            String optionCode = optionVo.getOptionCode();
            if (OptionTypeEnums.DROPDOWN == type) {
                comboItems.add(buildComboItem(optionCode, optionName));
                //缓存下拉框对应的code值与name
                getPageCache().put(dropdownCode + optionCode, optionName);
            }
            if (OptionTypeEnums.TEXT == type) {
                String fieldKey = buildTextFileKey(optionVo, level);
                levelVisibleFields.add(fieldKey);
                getPageCache().put(fieldKey + UNDER_LINE + "code", optionCode);
                getPageCache().put(fieldKey + UNDER_LINE + "name", optionName);
                setVisible(true, fieldKey);
                updateTextField(fieldKey, optionName);
            }
        }
        // The dropdown is shown and recorded only when at least one dropdown option exists at this
        // level.
        if (CollectionUtils.isNotEmpty(comboItems)) {
            levelVisibleFields.add(dropdownCode);
            setVisible(true, dropdownCode);
            dropdownNode.setComboItems(comboItems);
        }
        //缓存当前层级和可见字段
        getPageCache().put(VISIBLE_FIELD_PREFIX + level, JSON.toJSONString(levelVisibleFields));
    }

    /**
     * Changes the field's caption at runtime so a generic text control shows the option's name.
     */
    private void updateTextField(String fieldKey, String optionName) {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("caption", new LocaleString(optionName));
        getView().updateControlMetadata(fieldKey, fieldMap);
    }

    private ComboItem buildComboItem(String optionCode, String optionName) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(optionName));
        comboItem.setValue(optionCode);
        return comboItem;
    }

    /**
     * 设置当前字段是否可见，并缓存起来，返回给后端时只将visable状态的字段值带回后端，
     * 避免隐藏字段影响后端判断
     *
     * @param isVisible true or  false
     * @param field     字段key
     */
    private void setVisible(boolean isVisible, String field) {
        // The set is read, changed and written back on every call, so the cache always mirrors
        // what is visible.
        String visibleFiledCache = getPageCache().get(VISIBLE_FILED);
        Set<String> visibleFiled;
        if (visibleFiledCache == null) {
            visibleFiled = new HashSet<>();
        } else {
            // A set is used, so showing the same field twice records it once.
            visibleFiled = JSON.parseObject(visibleFiledCache, Set.class);
        }
        if (isVisible) {
            visibleFiled.add(field);
        } else {
            visibleFiled.remove(field);
        }
        getPageCache().put(VISIBLE_FILED, JSON.toJSONString(visibleFiled));
        getView().setVisible(isVisible, new String[]{field});
    }

    /**
     * 隐藏指定层级已显示的字段
     *
     * @param level
     */
    private void clearVisibleFields(int level) {
        // Levels never loaded have no entry and are skipped.
        String levelVisibleFieldByLevel = getPageCache().get(VISIBLE_FIELD_PREFIX + level);
        if (levelVisibleFieldByLevel != null) {
            List<String> visibleField = JSON.parseArray(levelVisibleFieldByLevel, String.class);
            for (String field : visibleField) {
                setVisible(false, field);
            }
        }
    }

    /**
     * 递归缓存各节点的下级选项，并记录树的最大层级
     *
     * @param optionVo 树节点
     * @param level    节点所在层级
     */
    private void buildCache(TaxDialogOptionVo optionVo, int level) {
        Boolean leafNode = optionVo.getLeafNode();
        List<TaxDialogOptionVo> children = optionVo.getChildren();
        if (CollectionUtils.isEmpty(children) || leafNode) {
            String nodeLevel = getPageCache().get(NODE_LEVEL);
            Integer nowLevel = nodeLevel == null ? 0 : Integer.parseInt(nodeLevel);
            getPageCache().put(NODE_LEVEL,String.valueOf(level > nowLevel ? level : nowLevel));
            return;
        }
        List<TaxDialogOptionVo> childrenWithoutGrandchildren = new ArrayList<>(16);
        for (TaxDialogOptionVo child : children) {
            // Recursion runs before the child's children are dropped, so every grandchild is
            // cached under its own parent first.
            buildCache(child, level + 1);
            child.setChildren(null);
            childrenWithoutGrandchildren.add(child);
        }
        // Each cache entry holds one level of children without their descendants, keyed by type
        // key, code and level, e.g. "dropdown_A_1".
        getPageCache().put(optionVo.getOptionType().getFieldKey() + UNDER_LINE + optionVo.getOptionCode() +UNDER_LINE + level, JSON.toJSONString(childrenWithoutGrandchildren));

    }


    /**
     * The level must stay the last underscore-separated segment, since buildFormSelectData reads
     * it from there.
     */
    protected String buildTextFileKey(TaxDialogOptionVo optionVo, int level) {
        return optionVo.getOptionType().getFieldKey() + UNDER_LINE + level;
    }

    /**
     * Subclasses convert the opening parameters into the option tree; returning null leaves the
     * form with only the memo visible.
     */
    protected TaxDialogPopupVo buildPopupVo(Map<String, Object> customParams) {
        return null;
    }
}
