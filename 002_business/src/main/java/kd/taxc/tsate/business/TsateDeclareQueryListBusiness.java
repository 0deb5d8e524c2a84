/*
 * Reads and updates rows of tsate_declare_query_list, located either by row id (passed as sbbid)
 * or by organisation, tax period and type. The loadSingle-based methods return objects that can be
 * changed and saved back, as updateDeclarePayerByDeclarer does. The QueryServiceHelper-based
 * methods return query rows carrying every field named by MetadataUtil.getAllFieldString.
 */
package kd.taxc.tsate.business;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

public class TsateDeclareQueryListBusiness {
    private static final String ENTITITY_NUMBER = "tsate_declare_query_list";

    /**
     * 申报列表数据缓表[tsate_declare_query_list]-根据sbbid更新payer为申报人
     *
     * @param sbbId
     */
    public static void updateDeclarePayerByDeclarer(String sbbId) {
        // sbbId must be a numeric string, because Long.parseLong throws NumberFormatException
        // otherwise. The loaded row's payer is then overwritten with its declarer and saved.
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbId), "tsate_declare_query_list");
        declare.set("payer", declare.getDynamicObject("declarer"));
        SaveServiceHelper.update(declare);
    }

    /**
     * 申报列表数据缓表[tsate_declare_query_list]-根据id查询数据
     *
     * @param sbbId
     */
    public static DynamicObjectCollection queryMainDataBySbbId(List<Long> sbbId) {
        // Matches rows whose id is in the list, so each value here is the row's primary id.
        return QueryServiceHelper.query("tsate_declare_query_list", MetadataUtil.getAllFieldString(ENTITITY_NUMBER), new QFilter("id", QCP.in, sbbId).toArray());
    }

    public static DynamicObject queryOneDeclareById(String sbbid) {
        // A null or empty string returns null without querying; a non-numeric string makes
        // Long.valueOf throw.
        if (StringUtils.isNotEmpty(sbbid)) {
            return TsateDeclareQueryListBusiness.queryOneDeclareById(Long.valueOf(sbbid));
        }
        return null;
    }

    public static DynamicObject queryOneDeclareById(Long sbbid) {
        if (sbbid != null) {
            QFilter filter = new QFilter("id", QFilter.equals, sbbid);
            // Loads a fixed field list rather than the full metadata field string, so only the
            // fields named here are requested.
            return BusinessDataServiceHelper.loadSingle(ENTITITY_NUMBER,
                    "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus",
                    new QFilter[]{filter});
        }
        return null;
    }

    public static DynamicObjectCollection queryMainDataByBusinessData(Long orgId, Date skssqq, Date skssqz, String type) {
        // All four conditions must match exactly. skssqq and skssqz are compared for equality, not
        // used as a date range.
        QFilter filter = new QFilter("org", QCP.equals, orgId).and(new QFilter("skssqq", QCP.equals, skssqq)).and(new QFilter("skssqz", "=", skssqz)).and(new QFilter("type", "=", type));
        return QueryServiceHelper.query(ENTITITY_NUMBER, MetadataUtil.getAllFieldString(ENTITITY_NUMBER), filter.toArray());
    }
}
