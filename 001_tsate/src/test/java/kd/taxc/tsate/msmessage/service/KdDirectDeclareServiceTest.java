/*
 * Builds channel "zwy" declaration messages in two ways. The first test collects declaration
 * 900001 into XML through MessageService.collectionData, turns it into a map and reads the Root
 * element. The second posts the data with KdDirectDeclareService.withData to a local
 * SupplierServer. That server answers 2001 until saveQyxx has stored the company, and the next
 * withData then returns "0".
 */
package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * 账无忧申报报文：增值税一般纳税人申报表经 SbbCollection 采集、message/zwy/declare 模板生成 Root 报文，加密后保存到账无忧（服务商替身服务器）
 */
class KdDirectDeclareServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void declareMessageCarriesReturnAndSheetRows() throws Exception {
        // 特殊地区没有地区模板时用渠道的通用模板
        DynamicObject base = BusinessDataServiceHelper.loadSingle(600001L, "tsate_declare_base");
        // Marks declare base 600001 as special, so the message has to fall back to the channel's
        // general template.
        base.set("isspecial", true);
        SaveServiceHelper.save(new DynamicObject[]{base});
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinessid("900001");
        send.setBusinesstype("zzsybnsr");
        send.setSupplier("zwy");
        // The second argument is null and the third is the taxpayer ID. xml2ObjectMap returns a
        // map keyed by the root element's name.
        Map<String, Object> root = (Map<String, Object>) XmlTJsonUtil.xml2ObjectMap(
                MessageService.collectionData(send, null, "91440300TEST00001X")).get("Root");
        assertEquals("91440300TEST00001X", root.get("tcvat_nsrxx_1_nsrsbh"));
        assertEquals("2024-05-01", root.get("tcvat_nsrxx_1_skssqq"));
        // The repeated tcvat_ybnsr_zb elements become a list of two row maps.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) root.get("tcvat_ybnsr_zb");
        assertEquals(2, rows.size());
        assertEquals("1200.50", root.get("tcvat_ybnsr_zb_19_ybxmbys"));
    }

    @Test
    void withDataIsAcceptedByZwyAfterTheCompanyIsSaved() throws Exception {
        // Only this test starts the server, because withData and saveQyxx send to it.
        SupplierServer.local().loadSample("/sample/channels.json");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setBusinessId("900001");
        vo.setBusinessType("zzsybnsr");
        vo.setType("zzsybnsr");
        vo.setNsrsbh("91440300TEST00001X");
        // Record id 500006 and the May 2024 period match declaration 900001.
        vo.setId(500006L);
        vo.setSkssqq(format.parse("2024-05-01"));
        vo.setSkssqz(format.parse("2024-05-31"));
        // 账无忧先要保存企业
        ApiResult result = KdDirectDeclareService.withData(vo, new StringBuilder());
        assertEquals("2001", result.getErrorCode());
        // saveQyxx uses the identity data that queryIdentityData loads for the same vo.
        assertTrue(KdDirectDeclareService.saveQyxx(ConnectConfigService.queryIdentityData(vo), vo).getSuccess());
        result = KdDirectDeclareService.withData(vo, new StringBuilder());
        assertTrue(result.getSuccess());
        assertEquals("0", result.getErrorCode());
    }
}
