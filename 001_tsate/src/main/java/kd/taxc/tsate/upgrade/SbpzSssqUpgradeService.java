/*
 * Backfills the tax-period start and end columns (fskssqq, fskssqz) on declaration voucher rows
 * that have a declaration period (fsbqj) but no start date. afterExecuteSqlWithResult runs
 * queryNeedUpgrade, then updateSssq, then batchSave, in that order, and reports failure through
 * the returned result rather than by throwing. upgrade(taskId) runs the same path and stores the
 * resulting log text in a static concurrent map keyed by task id, which getResult reads back.
 * Downloaded rows whose channel resolves to CLOUDCC, SZYH or GXSJ get the month before the
 * declaration period, and the other rows get the declaration period's own month.
 */
package kd.taxc.tsate.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tsate.business.TsateChannelDbBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class SbpzSssqUpgradeService implements IUpgradeService, ITsateUpgradService {
    private static Log LOGGER = LogFactory.getLog(SbpzSssqUpgradeService.class);
    private static final String ALGOKEY = "SbpzSssqUpgradeService";
    private static final String DBKEY_TAX = "taxc";

    /**
     * Only rows whose fdatasource equals this value are looked up in the channel configuration and
     * may be shifted back a month.
     */
    private static final String DATASOURCE_DOWNLOAD = "1";
    /** 升级页面发起的任务：任务编号 -> 升级日志 */
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();

    @Override
    public String getExplain() {
        return "申报凭证升级所属税期：按申报期间补填税款所属期起止（神州云合、广西电子税局下载的前移一个月），是否继续？";
    }

    @Override
    public void upgrade(String taskId) {
        // The entry is put only after the whole run returns, so it is absent while the upgrade is
        // still in progress.
        RESULTS.put(taskId, afterExecuteSqlWithResult(null, null, DBKEY_TAX, null).getLog());
    }

    @Override
    public kd.taxc.tsate.common.upgrade.UpgradeResult getResult(String taskId) {
        // For a task id that was never run or has not finished, RESULTS.get returns null and the
        // result carries a null log.
        return new kd.taxc.tsate.common.upgrade.UpgradeResult(RESULTS.get(taskId));
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult up = new UpgradeResult();
        // The result starts as a success, and the catch block overwrites both the flag and the log
        // if any step throws.
        up.setSuccess(true);
        up.setLog("申报凭证所属税期属性升级成功");

        LOGGER.info("SbpzSssqUpgradeService申报凭证升级所属税期字段，开始升级");
        try {
            // 查询  所属税期不为空，税款所属期起 为空的
            List<Map<String, Object>> list = queryNeedUpgrade();
            LOGGER.info("需要升级的数量" + list.size());
            // 下载的数据若属于指定渠道，则所属税期向前挪一个月
            // 根据渠道，组织，申报类型 找到配置项，确定当前单量的 渠道信息
            List<Map<String, Object>> info = updateSssq(list);
            LOGGER.info("实际升级数量" + info.size());
            // 处理 税款所属期起和税款所属期止
            batchSave(info);
            LOGGER.info("升级结束");
        } catch (Exception e) {
            up.setSuccess(false);
            up.setLog("申报凭证所属税期属性升级失败：" + ExceptionUtil.toString(e));
            LOGGER.error("申报凭证所属税期属性升级失败：" + ExceptionUtil.toString(e));
        }

        return up;
    }

    /**
     * The filter on a null fskssqq means rows that were already backfilled are not selected again,
     * so a rerun touches only rows still missing a start date. The left join leaves fnumber null
     * when the declare type has no template type row.
     */
    private List<Map<String, Object>> queryNeedUpgrade(){
      List<Map<String, Object>> target = new ArrayList<>(8);
      StringBuilder sql = new StringBuilder( "select t1.fid,t1.fdatasource ,t1.fsbqj,t1.forgid,t1.fdeclaretype,t2.fnumber");
      sql.append(" from t_tsate_sbpz_admin t1");
      sql.append(" left join t_tctb_template_type t2 on t1.fdeclaretype=t2.fid");
      sql.append(" where t1.fsbqj is not null and t1.fskssqq is null");

      DataSet datas = DB.queryDataSet(ALGOKEY, DBRoute.of(DBKEY_TAX), sql.toString());
        while (datas.hasNext()) {
            Row row = datas.next();
            Date sbqj = row.getDate("fsbqj");
            Long id = row.getLong("fid");
            Long orgId = row.getLong("forgid");
            String declareTypeId = row.getString("fdeclaretype");
            String declaretypenumber = row.getString("fnumber");
            String  datasource= row.getString("fdatasource");
            Map<String, Object> sbpz = new HashMap<>(8);
            sbpz.put("sbqj", sbqj);
            sbpz.put("id", id);
            sbpz.put("orgid", orgId);
            sbpz.put("declaretypeid", declareTypeId);
            sbpz.put("declaretypenumber", declaretypenumber);
            sbpz.put("datasource", datasource);
            target.add(sbpz);
        }
      datas.close();
        return target;
    }

    private List<Map<String, Object>> updateSssq(List<Map<String, Object>> sbpzs) {
        List<Map<String, Object>> list = new ArrayList<>(20);
        // Org ids are collected with duplicates so that the channel configuration is fetched once
        // for the whole batch rather than once per row.
        List<Long> orgIds = sbpzs.stream().map(item -> (Long) item.get("orgid")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> config = TsateChannelDbBusiness.getChannelConfigByOrgId(orgIds);
        sbpzs.forEach(sbpz -> {
            Map<String, Object> info = new HashMap<>();
            info.put("id", sbpz.get("id"));
            Long orgId = (Long) sbpz.get("orgid");
            Date sbqj = (Date) sbpz.get("sbqj");
            if (sbqj == null) {
                // Returning from the lambda skips only this row, which is then left out of the
                // update list.
                return;
            }
            String datasource = (String) sbpz.get("datasource");
            String declaretype = (String) sbpz.get("declaretypenumber");
            if(DATASOURCE_DOWNLOAD.equals(datasource)){
                String channelCode = TsateChannelDbBusiness.getChannelNumberFromConfig(orgId, declaretype, config);
                SupplierEnum Supplier = SupplierEnum.valueOfCode(channelCode);
                if ( Supplier == null) {
                    // A downloaded row whose channel code maps to no supplier is skipped entirely
                    // and does not receive the unshifted default. It stays null and is selected
                    // again on the next run.
                    return;
                }
                if (Supplier== SupplierEnum.CLOUDCC ||  Supplier== SupplierEnum.SZYH || Supplier == SupplierEnum.GXSJ) {
                    // A declaration period in March becomes February, so the start is the first of
                    // February and the end is the last day of February.
                    Date date = DateUtils.addMonth(sbqj,-1);
                    info.put("skssqq", DateUtils.getFirstDateOfMonth(date));
                    info.put("skssqz", DateUtils.getLastDateOfMonth(date));
                    list.add(info);
                    return;
                }
            }
            // Non-downloaded rows, and downloaded rows from any other supplier, take the first and
            // last day of the declaration period's own month.
            info.put("skssqq", DateUtils.getFirstDateOfMonth(sbqj));
            info.put("skssqz", DateUtils.getLastDateOfMonth(sbqj));
            list.add(info);
        });
        return list;
    }

    private void batchSave( List<Map<String, Object>> list) {
        // A null or empty list makes no database call.
        if (list != null && list.size() > 0) {
            List<Object[]> params = new ArrayList<>(4);
            for (Map<String, Object> item : list) {
                // The array order must match the placeholders: start, end, then id.
                Object[] objs = new Object[3];
                objs[0] = item.get("skssqq");
                objs[1] = item.get("skssqz");
                objs[2] = item.get("id");
                params.add(objs);
            }
            StringBuilder sql = new StringBuilder();
            sql.append("update t_tsate_sbpz_admin set fskssqq = ? , fskssqz= ? where fid= ?");
            DBUtils.executeBatch(DBKEY_TAX, sql.toString(), params);
        }
    }
}
