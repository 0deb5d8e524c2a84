/*
 * Checks the tool that turns pasted JSON into relief-nature code mappings. Each JSON row's swsxdm
 * is matched against existing items: a main-table code fills discount, and an appendix code found
 * among tpo_yearitems_tree items fills discountfb. A row is not generated when its name and code
 * both match the existing item, or when a mapping for that code already exists. Text that is not
 * valid JSON shows an error.
 */
package kd.taxc.tsate.formplugin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U19 减免性质代码映射生成工具
 */
class GenJmxzdmToolPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    static ViewDriver gen(String field, String json) {
        // The JSON goes into the field named with the "_tag" suffix ("zbtext_tag" for the main
        // table, "fbtext_tag" for the appendix) before btnok is clicked.
        return ViewDriver.form("tsate_jmxzdm_tool", new HashMap<>(), GenJmxzdmToolPlugin.class).open()
                .setValue(field + "_tag", json).click("btnok");
    }

    static DynamicObjectCollection mappings() {
        // A null filter returns every mapping, so a count of zero proves nothing was generated.
        return QueryServiceHelper.query("tsate_jmxzdm_mapping", "number,name,jmxzdm,group,sbtype,discount,discountfb", null);
    }

    @Test
    void mainTableJsonSavesMapping() {
        ViewDriver driver = gen("zbtext", "[{\"swsxdm\":\"JJKC011\",\"jmxzdm\":\"0004129921\",\"jmxzmc\":\"研发费用加计扣除（新）\"}]");
        DynamicObject mapping = mappings().get(0);
        assertEquals("JJKC011", mapping.getString("number"));
        assertEquals("0004129921", mapping.getString("jmxzdm"));
        // group 5, sbtype qysdsjb and discount 100511 are not in the JSON; they come from the
        // existing JJKC011 item in the loaded sample.
        assertEquals(5L, mapping.getLong("group"));
        assertEquals("qysdsjb", mapping.getString("sbtype"));
        assertEquals(100511L, mapping.getLong("discount"));
        assertEquals("gen data success!", driver.getState().texts("success").get(0));
    }

    @Test
    void sameOrExistingCodesAreSkippedAndAppendixGoesToDiscountfb() {
        // 名称与 "00"+减免类型编码都相同的不生成；已有映射的不重复生成；不是 JSON 的报错
        gen("zbtext", "[{\"swsxdm\":\"JJKC011\",\"jmxzdm\":\"0004129999\",\"jmxzmc\":\"研发费用加计扣除\"}]");
        // The name matches the existing item and the code equals "00" plus its code, so nothing is
        // generated.
        assertEquals(0, mappings().size());
        gen("zbtext", "[{\"swsxdm\":\"JJKC011\",\"jmxzdm\":\"0004129921\",\"jmxzmc\":\"x\"}]");
        // A mapping for JJKC011 already exists from the previous call, so this row is skipped even
        // though its code differs.
        gen("zbtext", "[{\"swsxdm\":\"JJKC011\",\"jmxzdm\":\"0004129922\",\"jmxzmc\":\"y\"}]");
        assertEquals(1, mappings().size());
        assertEquals("parse Json error", gen("zbtext", "not json").getState().texts("error").get(0));

        // A year item A107020 with deduction type 100501 is saved first, so the appendix JSON has
        // an item to resolve against.
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("tpo_yearitems_tree");
        item.set("number", "A107020");
        item.set("name", "年度优惠");
        item.set("deductiontype", 100501L);
        SaveServiceHelper.save(new DynamicObject[]{item});
        gen("fbtext", "[{\"swsxdm\":\"A107020\",\"jmxzdm\":\"0004129930\",\"jmxzmc\":\"年度优惠（新）\"}]");
        // The JJKC011 mapping from earlier comes first, so the appendix mapping is read at index
        // 1.
        DynamicObject appendix = mappings().get(1);
        assertEquals("A107020", appendix.getString("number"));
        assertEquals(item.getPkValue(), appendix.getLong("discountfb"));
        // An appendix mapping points to the year item through discountfb and leaves discount at 0.
        assertEquals(0L, appendix.getLong("discount"));
    }
}
