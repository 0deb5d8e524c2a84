/*
 * Tests the user picker that starts a synchronisation. Pressing OK creates one sync row per
 * selected user, writes a TBYH record keyed by the user's number, dispatches a submit job, and
 * returns {key=btnok} before closing. An empty selection or a user with an empty number is
 * refused, and no sync row or job is created.
 */
package kd.taxc.tsate.formplugin.synchronal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U18 选择用户发起同步：每个用户一条同步记录与同步状态，派发同步作业
 */
class UserSynrtreelistf7PluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    static ViewDriver pick(Object... userIds) {
        ViewDriver driver = ViewDriver.list("bos_user", new HashMap<>(), UserSynrtreelistf7Plugin.class);
        driver.select(userIds);
        // Selection must be set before OK is clicked, because the plugin reads it on btnok.
        return driver.open().click("btnok");
    }

    static DynamicObjectCollection dynusers(long userId) {
        // Lists the sync rows of one bos user, so an empty result proves that no row was created.
        return QueryServiceHelper.query("tsate_declare_dynuser", "status,channel",
                new QFilter[]{new QFilter("user", "=", userId)});
    }

    @Test
    @SuppressWarnings("unchecked")
    void okSubmitsSelectedUser() {
        ViewDriver driver = pick(100402L);

        DynamicObject dynuser = dynusers(100402L).get(0);
        // The new sync row is running ("1") on channel "3", and the record uses the user number
        // U002 as its sbbid.
        assertEquals("1", dynuser.getString("status"));
        assertEquals("3", dynuser.getString("channel"));
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "id,executestatus,executetype,channel",
                new QFilter[]{new QFilter("sbbid", "=", "U002")});
        assertEquals("TBYH", record.getString("executetype"));
        assertEquals("1", record.getString("executestatus"));
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("syn_user_submit", params.get("flag"));
        // The job receives one-element lists of user ids and record ids under flag
        // syn_user_submit, the same layout as a retry.
        assertEquals(Collections.singletonList(100402L), params.get("user_ids"));
        assertEquals(Collections.singletonList(record.getLong("id")), params.get("records"));
        assertEquals("{key=btnok}", String.valueOf(driver.getState().getReturnData()));
        assertTrue(driver.getState().isClosed());
    }

    @Test
    void nothingSelectedOrUserWithoutNumberIsRefused() {
        // With no selection, a tip is raised and nothing else happens.
        ViewDriver none = pick();
        assertEquals("请选择数据！", none.getState().texts("tip").get(0));

        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // A user saved with an empty number is refused with an error naming the user, and no sync
        // row or job is written.
        user.set("number", "");
        user.set("name", "赵六");
        user.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{user});
        ViewDriver noNumber = pick(user.getPkValue());
        assertEquals("工号不能为空： 赵六", noNumber.getState().texts("error").get(0).trim());
        assertTrue(dynusers((Long) user.getPkValue()).isEmpty());
        assertTrue(ServiceRecords.getJobs().isEmpty());
    }
}
