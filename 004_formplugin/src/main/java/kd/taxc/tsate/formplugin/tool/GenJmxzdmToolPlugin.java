/*
 * Generates mapping records in tsate_jmxzdm_mapping from JSON pasted into two large-text fields
 * when the btnok button is clicked. Each text is parsed as an array of entries with jmxzmc, swsxdm
 * and jmxzdm, and each swsxdm is looked up by number in one of two discount trees. An entry that
 * finds a tree record becomes a new mapping record, unless it already agrees with that record or a
 * mapping with the same number exists. Each field's batch is saved in a single call.
 */
package kd.taxc.tsate.formplugin.tool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

public class GenJmxzdmToolPlugin extends AbstractFormPlugin {

    private static final String ZB_TREE = "tpo_discount_tree";//主表
    private static final String FB_TREE = "tpo_yearitems_tree";//附表
    /**
     * Entity that receives the generated records; it is also queried by number so that an already
     * mapped swsxdm is skipped.
     */
    private static final String SAVAE_TREE = "tsate_jmxzdm_mapping";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        // A blank text box is skipped; the fbtext input is processed before the zbtext input, and
        // each non-blank one gets its own genData run and its own save.
        if(StringUtils.equals(itemKey,"btnok")){
            LargeTextEdit fbLargeTextEdit = this.getView().getControl("fbtext");
            LargeTextEdit zbLargeTextEdit = this.getView().getControl("zbtext");
            String fbDm = "";
            String zbDm = "";
            if(EmptyCheckUtils.isNotEmpty(fbLargeTextEdit)){
                fbDm = (String) getModel().getValue(fbLargeTextEdit.getTagFieldKey());
            }
            if(EmptyCheckUtils.isNotEmpty(zbLargeTextEdit)){
                zbDm = (String) getModel().getValue(zbLargeTextEdit.getTagFieldKey());
            }
            if(StringUtils.isNotBlank(fbDm)){
                this.genData(fbDm,Boolean.FALSE);
            }
            if(StringUtils.isNotBlank(zbDm)){
                this.genData(zbDm,Boolean.TRUE);
            }
        }
    }

    /**
     * flag true selects the main tree and the discount field, false the secondary tree and the
     * discountfb field; both values only choose where lookups and references go.
     */
    private void genData(String json, Boolean flag) {
        JmxzdmVo jmxzdm = null;
        List<DynamicObject> savaData = new ArrayList<>();
        String discountFlag;
        String meatdata;
        if(flag){
            discountFlag = "discount";//主表
            meatdata = ZB_TREE;
        }else{
            discountFlag = "discountfb";//附表
            meatdata = FB_TREE;
        }
        List<JmxzdmVo> result = null;
        // A parse failure shows an error and returns before anything is saved for this input.
        try{
            result = JSON.parseArray(json, JmxzdmVo.class);
        }catch (Exception e){
            this.getView().showErrorNotification("parse Json error");
            return;
        }
        for(int i = 0;i < result.size();i++) {
            jmxzdm = result.get(i);
            String swsxdm = jmxzdm.getSwsxdm();
            QFilter[] filter = new QFilter[]{new QFilter("number", "=", swsxdm)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(meatdata,
                    MetadataUtil.getAllFieldString(meatdata),
                    filter);
            if (EmptyCheckUtils.isNotEmpty(dynamicObject)) {
                String jmxzmc = jmxzdm.getJmxzmc();
                String jmxzdm2 = jmxzdm.getJmxzdm();
                String name = dynamicObject.getString("name");
                String jmxzdm1 = dynamicObject.getString("deductiontype.number");
                // The input code carries two leading zeros that the tree's deduction type number
                // lacks: number 123 becomes 00123 before it is compared with jmxzdm.
                jmxzdm1 = "00" + jmxzdm1;
                // && binds tighter than ||, so an entry is skipped when both its name and its code
                // already match the tree record, or when the mapping entity already has a record
                // with this number, because the same number filter is reused there.
                if (jmxzmc.equals(name) && jmxzdm2.equals(jmxzdm1)
                        || EmptyCheckUtils.isNotEmpty(QueryServiceHelper.queryOne(SAVAE_TREE, "id", filter))) {
                    continue;
                }
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(SAVAE_TREE);
                // Every generated mapping goes into the group whose tsate_channel number is 5, is
                // enabled and carries the sbtype qysdsjb.
                mapping.set("group", QueryServiceHelper.queryOne("tsate_channel", "id", new QFilter("number", "=", "5").toArray()).getLong("id"));
                mapping.set("enable", "1");
                mapping.set("number", swsxdm);
                mapping.set("sbtype", "qysdsjb");
                mapping.set(discountFlag, dynamicObject.getPkValue());
                mapping.set("jmxzdm", jmxzdm2);
                mapping.set("name", jmxzmc);
                savaData.add(mapping);
            }
        }
        // All collected records are saved in one call after the loop, and the success notice is
        // shown even when nothing was collected.
        DynamicObject[] objects = new DynamicObject[savaData.size()];
        SaveServiceHelper.save(savaData.toArray(objects));
        this.getView().showSuccessNotification("gen data success!");
    }

    /**
     * Holds one element of the input JSON array; fastjson fills it through the setters.
     */
    static class JmxzdmVo{
        private String jmxzmc;
        private String swsxdm;
        private String jmxzdm;

        public String getJmxzmc() {
            return jmxzmc;
        }

        public String getSwsxdm() {
            return swsxdm;
        }

        public String getJmxzdm() {
            return jmxzdm;
        }

        public void setJmxzmc(String jmxzmc) {
            this.jmxzmc = jmxzmc;
        }

        public void setSwsxdm(String swsxdm) {
            this.swsxdm = swsxdm;
        }

        public void setJmxzdm(String jmxzdm) {
            this.jmxzdm = jmxzdm;
        }
    }
}
