package kd.taxc.tsate.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import standin.view.ViewDriver;

/**
 * U20 数据升级控制台：按类名取升级服务
 */
class TsateUpgradePluginTest {

    static ViewDriver open() {
        return ViewDriver.form("tsate_upgrade", new HashMap<>(), TsateUpgradePlugin.class).open();
    }

    @Test
    void serviceMustExistAndImplementTheUpgradeInterface() {
        ViewDriver bogus = open().setValue("path", "kd.taxc.tsate.NoSuchUpgrade").click("upgrade");
        assertEquals("服务获取失败，请联系开发人员（查看后台日志信息）", bogus.getState().texts("error").get(0));
        assertTrue(bogus.getState().getConfirms().isEmpty());

        ViewDriver wrongType = open().setValue("path", "java.lang.String").click("upgrade");
        assertEquals("服务获取失败，请联系开发人员（查看后台日志信息）", wrongType.getState().texts("error").get(0));
        assertEquals("请选择一个升级任务", open().click("upgrade").getState().texts("error").get(0));
        assertEquals("不存在升级任务，请先发起升级", open().click("result").getState().texts("tip").get(0));
    }
}
