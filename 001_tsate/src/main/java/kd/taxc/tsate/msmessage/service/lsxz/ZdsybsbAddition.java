/*
 * Handles the "zdsybs_yd" template by copying four questionnaire head values, looked up by the tax
 * period start date, into the history data map. Any exception is logged rather than rethrown, so
 * the map can be left partly filled.
 */
package kd.taxc.tsate.msmessage.service.lsxz;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcvvt.tras.TrasQuestinareTableNameServiceHelper;
import kd.taxc.tsate.common.constant.annotation.TemplateType;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

@TemplateType("zdsybs_yd")
public class ZdsybsbAddition implements IHistoryDataAddtion {
    private static Log LOGGER = LogFactory.getLog(ZdsybsbAddition.class);

    @Override
    public void handle(Long orgId, Date skssqq, Date skssqz, String templateType, Map<String, Object> historyData) {
        try {
            addJyzb(skssqq, historyData);
        } catch (Exception e) {
            LOGGER.error("ZdsybsbAddition 处理出错");
            LOGGER.error(ExceptionUtil.toString(e));
        }
    }

    private void addJyzb(Date skssqq, Map<String, Object> historyData) {
        String skssqqStr = DateUtils.format(skssqq);
        // Only skssqq drives the lookup; orgId, skssqz and templateType are ignored by this
        // handler.
        TaxResult<Map<String, String>> result = TrasQuestinareTableNameServiceHelper.queryTrasQuestionareTableHeadBusiness(skssqqStr);
        Map<String, String> data = result.getData();
        // Source keys separated by '#' are stored under the same name with '_', e.g.
        // tcvvt_tras_attached#1#tbnyycmc becomes tcvvt_tras_attached_1_tbnyycmc. A key missing
        // from data gives null from get. If getData returns null, this line throws and handle
        // catches the exception.
        historyData.put("tcvvt_tras_attached_1_tbnyycmc", data.get("tcvvt_tras_attached#1#tbnyycmc"));
        historyData.put("tcvvt_tras_attached_1_tbsnysjwcmc", data.get("tcvvt_tras_attached#1#tbsnysjwcmc"));
        historyData.put("tcvvt_tras_attached_1_tbnqnycmc", data.get("tcvvt_tras_attached#1#tbnqnycmc"));
        historyData.put("tcvvt_tras_attached_1_tbsnqnsjmc", data.get("tcvvt_tras_attached#1#tbsnqnsjmc"));
    }
}
