/*
 * Checks the data-upgrade console, which loads an upgrade service by the class name typed into
 * path. A class that does not exist, or one that is not an upgrade service, shows the same error
 * and no confirm. An empty path, or asking for a result before any upgrade has run, shows its own
 * message. A confirmed upgrade runs the service, and the result button shows its message.
 */
package kd.taxc.tsate.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.upgrade.SbpzSssqUpgradeService;
import standin.store.DataStore;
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
        // An unknown class name fails before any confirm is raised, so nothing can be started.
        ViewDriver bogus = open().setValue("path", "kd.taxc.tsate.NoSuchUpgrade").click("upgrade");
        assertEquals("服务获取失败，请联系开发人员（查看后台日志信息）", bogus.getState().texts("error").get(0));
        assertTrue(bogus.getState().getConfirms().isEmpty());

        // java.lang.String loads fine but is not an upgrade service, and gets the same error as a
        // missing class.
        ViewDriver wrongType = open().setValue("path", "java.lang.String").click("upgrade");
        assertEquals("服务获取失败，请联系开发人员（查看后台日志信息）", wrongType.getState().texts("error").get(0));
        assertEquals("请选择一个升级任务", open().click("upgrade").getState().texts("error").get(0));
        assertEquals("不存在升级任务，请先发起升级", open().click("result").getState().texts("tip").get(0));
    }

    @Test
    void upgradeRunsTheVoucherPeriodUpgradeAndShowsItsResult() {
        // Only this test loads the sample, because only the upgrade needs voucher rows to change.
        DataStore.reset();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
        // The steps must come in this order: upgrade raises the confirm, OK runs the service, and
        // only then does result have an upgrade to report.
        ViewDriver console = open().setValue("path", SbpzSssqUpgradeService.class.getName()).click("upgrade")
                .confirm("upgrade_confirm", MessageBoxResult.OK).click("result");
        assertEquals("申报凭证所属税期属性升级成功", console.getState().texts("message").get(0));
        // After the upgrade, voucher 100302's period end reads 2024-02-29.
        assertEquals("2024-02-29", QueryServiceHelper.queryOne("tsate_sbpz_admin", "skssqz",
                new QFilter("id", "=", 100302L).toArray()).getString("skssqz"));
    }
}
