/*
 * Tests the attachment download on the declaration voucher list: a selected voucher with an
 * attachment sends a download action to the browser, while no selection or no attachment only
 * raises a tip.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U13 申报凭证列表：下载附件
 */
class SbpzDownloadPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    static ViewDriver open(Object... pks) {
        ViewDriver driver = ViewDriver.list("tsate_sbpz_admin", new HashMap<>(), SbpzDownloadPlugin.class);
        driver.select(pks);
        return driver.open();
    }

    @Test
    void downloadSendsAttachmentsToBrowser() {
        ViewDriver driver = open(100301L);
        driver.operation("xzpz");
        // Voucher 100301 has one attachment, so one download client action lists its path and a
        // success message follows.
        assertEquals("download [/taxc/tsate/sbpz/wspz.pdf]", driver.getState().texts("clientAction").get(0));
        assertEquals("下载附件成功", driver.getState().texts("success").get(0));
    }

    @Test
    void downloadNeedsSelectionWithAttachment() {
        ViewDriver none = open();
        none.operation("xzpz");
        // With nothing selected, the operation stops at a tip asking for a selection.
        assertTrue(none.getState().texts("tip").get(0).startsWith("请先选择需要执行的记录"));
        ViewDriver withoutFile = open(100302L);
        withoutFile.operation("xzpz");
        assertTrue(withoutFile.getState().texts("tip").get(0).startsWith("当前申报没有附件"));
        // Voucher 100302 has no attachment, so a tip is raised and no client action is sent.
        assertTrue(withoutFile.getState().texts("clientAction").isEmpty());
    }
}
