/*
 * Tests that confirming a popup choice writes the popup row and publishes one feedback event. It
 * also tests that a later status change with the same business data publishes nothing. setUp
 * resets the data store, clears recorded events and loads the channels sample, so event counts
 * begin at zero. popupStatus reads the status of popup row 910001, which both steps update.
 */
package kd.taxc.tsate.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * E2 企享云前置弹窗：用户确认的选择写入弹窗数据并发布 taxc_tsate_fkxx_changed；数据未变时只改状态、不发布
 */
class FKXXChangedEventBusinessTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    /**
     * Reads the stored status code rather than the enum, so the test checks what was persisted.
     */
    static String popupStatus() {
        return QueryServiceHelper.queryOne("tsate_pupupdata_declare", "pupupstatus",
                new QFilter[]{new QFilter("id", "=", 910001L)}).getString("pupupstatus");
    }

    @Test
    void selectedAnswerPublishesFeedbackEvent() {
        PopupFromDataVo formData = new PopupFromDataVo();
        formData.setNumber("QXY-D1");
        formData.setProjectName("增值税申报确认");
        SelectOptionVo option = new SelectOptionVo("dropdown_1", "A1", "", "申请留抵退税");
        formData.setSelectNode(option);
        formData.setSelectOptions(Collections.singletonList(option));
        // Confirm option A1 for popup 900002 with status SELECTED; this should store status 1 and
        // publish the event.
        TasteDeclarePopupBusiness.updateQxyPopupDataByFormData("900002", PoppupStatusEnum.SELECTED, "zzsybnsr", formData);

        assertEquals("1", popupStatus());
        assertEquals(1, ServiceRecords.getEvents().size());
        assertEquals(FKXXChangedEventBusiness.EVENT_NUMBER, ServiceRecords.getEvents().get(0).get("number"));
        String payload = String.valueOf(ServiceRecords.getEvents().get(0).get("payload"));
        // The payload text must carry supplierType 8 and the chosen value A1; if the check fails,
        // the payload is printed as its message.
        assertTrue(payload.contains("\"supplierType\":\"8\"") && payload.contains("A1"), payload);

        // Pass the stored business data back unchanged so the next call changes only the status.
        String businessData = QueryServiceHelper.queryOne("tsate_pupupdata_declare", "businessdata_tag",
                new QFilter[]{new QFilter("id", "=", 910001L)}).getString("businessdata_tag");
        TasteDeclarePopupBusiness.updateQxyPopupData("900002", PoppupStatusEnum.USED, businessData, null, null, null);
        assertEquals("2", popupStatus());
        // There is still one event, because unchanged data moves the status to 2 without
        // publishing again.
        assertEquals(1, ServiceRecords.getEvents().size());
    }
}
