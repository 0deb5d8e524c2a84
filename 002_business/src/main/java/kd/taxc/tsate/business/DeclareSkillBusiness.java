/*
 * Looks up tax-declaration records in tcvat_nsrxx, filtered by a set of status codes, to count
 * declarations and payments. The declare queries filter on declaredate, declaretype and
 * declarestatus. The pay queries filter on paydate, paytype and paystatus, and also require
 * declarestatus "declared". Each kind comes in two forms: a current-month form, bounded
 * inclusively by the first and last dates of the month of the call, and a caller-range form
 * bounded half-open as [startTime, endTime). Every method returns null rather than an empty array
 * when the status list is empty.
 */
package kd.taxc.tsate.business;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

public class DeclareSkillBusiness {

    /**
     * The month bounds come from the server clock at call time, so two calls made either side of a
     * month boundary query different months.
     */
    public static DynamicObject[] queryBysbxgs(List<String> status) {
        if (EmptyCheckUtils.isNotEmpty(status)) {
            Date now = new Date();
            Date firstDate = DateUtils.getFirstDateOfMonth(now);
            Date lastDate = DateUtils.getLastDateOfMonth(now);
            QFilter qFilter = new QFilter("declaredate", ">=", firstDate).and("declaredate", "<=", lastDate)
                    .and("declaretype", "=", "1").and("declarestatus", "in", status);
            DynamicObject[] load = BusinessDataServiceHelper.load("tcvat_nsrxx", "id", new QFilter[]{qFilter});
            return  load;
        }
        return null;
    }

    /**
     * endTime is exclusive, so consecutive ranges such as [1 March, 1 April) and [1 April, 1 May)
     * never count the same record twice.
     */
    public static DynamicObject[] queryLjsbxgs(List<String> status, Date startTime, Date endTime) {
        if (EmptyCheckUtils.isNotEmpty(status)) {
            QFilter qFilter = new QFilter("declaretype", "=", "1").and("declaredate", ">=", startTime)
                    .and("declaredate", "<", endTime).and("declarestatus", "in", status);
            DynamicObject[] load = BusinessDataServiceHelper.load("tcvat_nsrxx", "id", new QFilter[]{qFilter});
            return load;
        }
        return null;
    }


    public static DynamicObject[] queryByjkxgs(List<String> status) {
        if (EmptyCheckUtils.isNotEmpty(status)) {
            Date now = new Date();
            Date firstDate = DateUtils.getFirstDateOfMonth(now);
            Date lastDate = DateUtils.getLastDateOfMonth(now);
            QFilter qFilter = new QFilter("paydate", ">=", firstDate).and("paydate", "<=", lastDate)
                    .and("paytype", "=", "1").and("paystatus", "in", status).and("declarestatus", "=", "declared");
            DynamicObject[] load = BusinessDataServiceHelper.load("tcvat_nsrxx", "id, bqybtse", new QFilter[]{qFilter});
            return load;
        }
        return null;
    }

    public static DynamicObject[] queryLjjkxgs(List<String> status, Date startTime, Date endTime) {
        if (EmptyCheckUtils.isNotEmpty(status)) {
            QFilter qFilter = new QFilter("paytype", "=", "1").and("paystatus", "in", status).and("paydate", ">=", startTime)
                    .and("paydate", "<", endTime).and("declarestatus", "=", "declared");
            DynamicObject[] load = BusinessDataServiceHelper.load("tcvat_nsrxx", "id", new QFilter[]{qFilter});
            return load;
        }
        return null;
    }

}
