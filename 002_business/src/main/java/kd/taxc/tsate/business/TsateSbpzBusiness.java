/*
 * Loads declaration batch records from tsate_sbpz_admin for one organisation, narrowed by period,
 * batch name, declare type, tax type and data source. Every argument except orgId is optional: a
 * null or empty value adds no condition. For declare type and tax type, a null entry in the list
 * also lets through records whose field is empty.
 */
package kd.taxc.tsate.business;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 处理申报批次数据交互
 * 
 */
public class TsateSbpzBusiness {
    /**
     * 根据企业纳税人信息查询申报批次数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param datasource
     * @param pzTypeNameList
     * @param declaretypeList
     * @param taxtypeidList
     * @return
     */
    public static  DynamicObjectCollection getRecord(Long orgId, Date skssqq, Date skssqz,String datasource,Collection<String> pzTypeNameList,Collection<String>declaretypeList,Collection<Long> taxtypeidList) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        if (skssqq != null) {
            // The lower bound is the DateUtils.getDayFirst value of skssqq and the upper bound the
            // DateUtils.getDayLast value of skssqz, and both ends are inclusive.
            filter.and("skssqq", QCP.large_equals, DateUtils.getDayFirst(skssqq));
        }
        if (skssqz != null) {
            filter.and("skssqz", QCP.less_equals, DateUtils.getDayLast(skssqz));
        }
        if (CollectionUtils.isNotEmpty(pzTypeNameList)) {
            // Batch names must match one of the given names exactly.
            filter.and("name", QFilter.in, pzTypeNameList);
        }
        QFilter declaretypeFilter = null;
        if(CollectionUtils.isNotEmpty(declaretypeList)){
            // Nulls are dropped and duplicates merged. The size check below compares this set
            // against the original list.
            Set<String> decareTypes = declaretypeList.stream().filter(item -> item != null).collect(Collectors.toSet());
            if(decareTypes.size()>0){
                declaretypeFilter = new QFilter("declaretype", QCP.in, decareTypes);
                // A set smaller than the list means the list held a null or a repeated value, and
                // then records with declaretype null or a single space also match. Example: ["A",
                // null] gives declaretype in {A} or null or " ", and ["A", "A"] widens the filter
                // the same way.
                if(declaretypeList.size()!= decareTypes.size()){
                    declaretypeFilter.or(new QFilter("declaretype", QCP.is_null,null).or("declaretype", QFilter.equals," "));
                }

            }else{
                // A list holding only nulls matches just the records whose declaretype is null or
                // a single space.
                declaretypeFilter = new QFilter("declaretype", QCP.is_null,null).or("declaretype", QFilter.equals," ");
            }
        }
        if(declaretypeFilter!=null){
            filter.and(declaretypeFilter);
        }
        QFilter taxtypeFilter = null;
        if (CollectionUtils.isNotEmpty(taxtypeidList)){
            Set<Long> taxTypes = taxtypeidList.stream().filter(item -> item != null).collect(Collectors.toSet());
            if (taxTypes.size() > 0) {
                taxtypeFilter = new QFilter("taxtype", QCP.in, taxTypes);
                if(taxtypeidList.size() != taxTypes.size()){
                    // Same rule as for declare type, except an empty tax type is null or 0.
                    // Example: [5L, null] gives taxtype in {5} or null or 0.
                    taxtypeFilter.or(new QFilter("taxtype", QCP.is_null, null).or( "taxtype",QCP.equals, 0L));
                }

            } else {
                taxtypeFilter = new QFilter("taxtype", QCP.is_null, null).or( "taxtype",QCP.equals, 0L);
            }
        }
        if(taxtypeFilter!=null){
            filter.and(taxtypeFilter);
        }
        // The data source condition is added only when datasource is given, and then it must match
        // exactly.
        if(datasource!=null) filter.and("datasource",QCP.equals,datasource);

        return QueryServiceHelper.query("tsate_sbpz_admin", MetadataUtil.getAllFieldString("tsate_sbpz_admin"), new QFilter[] {filter});
    }


}
