package kd.taxc.bdtaxr.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的微服务 taxc/bdtaxr/DeferPayApplyService（缴纳单接口，该应用无法获得，按调用方写出）。
 * 申报表（tcvat_nsrxx）确认申报、取消申报、确认缴款、取消缴款时维护其缴纳单 bdtaxr_pay_bill。
 * 调用方自己改写并保存申报表的申报、缴款状态，本服务不改申报表。
 */
public class DeferPayApplyService {

    private static final String PAY_BILL = "bdtaxr_pay_bill";

    /**
     * 确认申报：按申报表生成或刷新缴纳单，应补（退）税额大于 0 为未缴款，否则无需缴款
     *
     * @return 缴纳单主键
     */
    public List<Long> manualDeclare(List<Long> declareIds) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Long declareId : declareIds) {
            DynamicObject bill = getOrCreate(declareId);
            if (bill != null) {
                BigDecimal ybtse = bill.getBigDecimal("ybtse");
                bill.set("paystatus", ybtse != null && ybtse.signum() > 0 ? "unpaid" : "nopay");
                bill.set("paydate", null);
                bills.add(bill);
            }
        }
        return save(bills);
    }

    /**
     * 取消申报：删除申报表的缴纳单
     *
     * @return 删除的条数
     */
    public int cancelDeclare(List<Long> declareIds) {
        QFilter[] filters = new QFilter[]{new QFilter("sbbid", "in", declareIds)};
        int count = QueryServiceHelper.query(PAY_BILL, "id", filters).size();
        DeleteServiceHelper.delete(PAY_BILL, filters);
        return count;
    }

    /**
     * 确认缴款：缴纳单置为已缴款
     *
     * @return 缴纳单主键
     */
    public List<Long> manualPay(List<Long> declareIds) {
        return setPayStatus(declareIds, "paid", new Date());
    }

    /**
     * 取消缴款：缴纳单回到未缴款
     *
     * @return 缴纳单主键
     */
    public List<Long> cancelPay(List<Long> declareIds) {
        return setPayStatus(declareIds, "unpaid", null);
    }

    private List<Long> setPayStatus(List<Long> declareIds, String status, Date payDate) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Long declareId : declareIds) {
            DynamicObject bill = getOrCreate(declareId);
            if (bill != null) {
                bill.set("paystatus", status);
                bill.set("paydate", payDate);
                bills.add(bill);
            }
        }
        return save(bills);
    }

    /**
     * 取申报表的缴纳单，没有时按申报表新建；申报表不存在时返回 null
     */
    private DynamicObject getOrCreate(Long declareId) {
        DynamicObject declare = TaxcStore.loadFirst("tcvat_nsrxx", new QFilter[]{new QFilter("id", "=", declareId)});
        if (declare == null) {
            return null;
        }
        DynamicObject bill = TaxcStore.loadFirst(PAY_BILL, new QFilter[]{new QFilter("sbbid", "=", declareId)});
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(PAY_BILL);
            bill.set("sbbid", declareId);
        }
        bill.set("org", declare.getDynamicObject("org") == null ? 0L : declare.getDynamicObject("org").getPkValue());
        bill.set("type", declare.getString("type"));
        bill.set("skssqq", declare.getDate("skssqq"));
        bill.set("skssqz", declare.getDate("skssqz"));
        bill.set("ybtse", declare.getBigDecimal("bqybtse"));
        bill.set("modifytime", new Date());
        return bill;
    }

    private static List<Long> save(List<DynamicObject> bills) {
        List<Long> ids = new ArrayList<>();
        if (!bills.isEmpty()) {
            for (Object saved : SaveServiceHelper.save(bills.toArray(new DynamicObject[0]))) {
                ids.add(((DynamicObject) saved).getLong("id"));
            }
        }
        return ids;
    }
}
