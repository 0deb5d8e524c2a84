/*
 * Builds, matches and stores tax declaration checklist data. It works with two entity shapes: flat
 * checklist rows (tsate_declare_checklist) and group headers (tsate_checklist_group) whose
 * "checklist" entry collection holds the rows. Each flat row gets an MD5 unique code from its org,
 * tax-period dates, levy item and levy sub-item. compareAddOrUpdate uses that code and uniqueCheck
 * to split incoming rows into new and existing ones, and batchUpdateOrSave persists the split. For
 * groups, rows are appended through newInstanceBody or createBodyByObject, and
 * savaGroupByCurrentMonth deletes the matching downloaded group before saving the new one. The
 * remaining methods are query helpers for tax categories, levy sub-items and task records.
 */
package kd.taxc.tsate.business;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;

public class TsateDeclareChecklistBusiness  extends AbstractBaseBusiness {

    private static final String META_ENTITYID = "tsate_declare_checklist";
    private static final String NEW_META_ENTITYID = "tsate_checklist_group";
    private static final String COPY_FIELDS ="taxorg,sbsx,zsxm,zspm,skssqz,skssqq,sbqx,sbrq,sbzt,jkzt";
    private static final String DOWNLOAD_SOURCE = "1";
    private static final String HANDWORK_SOURCE = "2";

    public static DynamicObject newInstance(Long orgId, Long taxorgId, String sbsx, Long zsxmId, Long zspmId,
                                            Date ssqq, Date ssqz, Date sbqx, Date sbrq,
                                            String declareStatus, String payStatus, String source, Long createor, Date operateTime) {
        // Passes a null id, so the full overload leaves "id" unset on the new object.
        return newInstance(null, orgId, taxorgId, sbsx, zsxmId, zspmId, ssqq, ssqz, sbqx, sbrq,
                declareStatus, payStatus, source, createor, operateTime);
    }

    /**
     * Sets a single arbitrary property, for fields that newInstance does not cover.
     */
    public static void newInstanceExtFill(DynamicObject dyn, String key, String value) {
        dyn.set(key, value);
    }

    /**
     * 新实例化申报清单
     * @param id 主键，为空时不设置
     * @param orgId 申报组织
     * @param taxorgId 征管机关
     * @param sbsx 申报属性
     * @param zsxmId 征收项目
     * @param zspmId 征收品目
     * @param ssqq 税款开始时间
     * @param ssqz 税款结束时间
     * @param sbqx 申报期限
     * @param sbrq 申报日期
     * @param declareStatus 申报状态
     * @param payStatus 缴款状态
     * @param source 来源
     * @param createor 创建者
     * @param operateTime 创建时间
     * @return 申报清单
     */
    public static DynamicObject newInstance(Long id, Long orgId, Long taxorgId, String sbsx, Long zsxmId, Long zspmId,
                                            Date ssqq, Date ssqz, Date sbqx, Date sbrq,
                                            String declareStatus, String payStatus, String source, Long createor, Date operateTime) {
        // A null zspmId leaves "zspm" unset here, but getUniqueCode still receives null and
        // encodes it as 0, so the code matches that of a row whose sub-item id is 0.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(META_ENTITYID);
        if (id != null) {
            obj.set("id", id);
        }
        obj.set("org", orgId);
        obj.set("taxorg", taxorgId);
        obj.set("sbsx", sbsx);
        obj.set("zsxm", zsxmId);
        if (zspmId != null) {
            obj.set("zspm", zspmId);
        }
        obj.set("skssqz", ssqz);
        obj.set("skssqq", ssqq);
        obj.set("sbqx", sbqx);
        obj.set("sbrq", sbrq);
        obj.set("sbzt", declareStatus);
        obj.set("jkzt", payStatus);
        obj.set("gxsj", new Date());
        obj.set("creator", createor);
        obj.set("createtime", operateTime);
        obj.set("datasource", source);
        // The unique code is computed from the arguments rather than from the object, so it uses
        // exactly the ids and dates passed in.
        String uniqueCode = getUniqueCode(orgId, zsxmId, zspmId, ssqq, ssqz);
        obj.set("uniquecode", uniqueCode);
        obj.set("gxsj", new Date());
        obj.set("billstatus", "A");
        return obj;
    }


    /**
     * 查询本判断逻辑应用情况， getByOrg 方法与 getByUniqueCode 方法公用该条件
     * 过滤条件： 组织  申报期限
     */
    public static DynamicObjectCollection getByOrg(Long[] orgids, Date sbqxStart, Date sbqxEnd) {
        // Both bounds on sbqx are inclusive, so a row whose deadline equals sbqxStart or sbqxEnd
        // is returned.
        QFilter orgFilter = new QFilter("org.id", "in", orgids);
        QFilter sbqxFilter = new QFilter("sbqx", ">=", sbqxStart)
                .and(new QFilter("sbqx", "<=", sbqxEnd));
        return QueryServiceHelper.query(META_ENTITYID, MetadataUtil.getAllFieldString(META_ENTITYID),
                new QFilter[]{orgFilter, sbqxFilter});
    }
    
    public static DynamicObject[] getByOrgAndSkssq(Long[] orgids, Date ssqqMin, Date ssqzMax) {
    	// Selects rows whose whole tax period lies inside [ssqqMin, ssqzMax], with skssqq at or
    	// after the minimum and skssqz at or before the maximum. Returns full loaded objects
    	// rather than query rows because compareAddOrUpdate modifies and saves them.
    	QFilter orgFilter = new QFilter("org.id", "in", orgids);
    	QFilter sbqxFilter = new QFilter("skssqq", ">=", ssqqMin)
    			.and(new QFilter("skssqz", "<=", ssqzMax));
    	return BusinessDataServiceHelper.load(META_ENTITYID, MetadataUtil.getAllFieldString(META_ENTITYID),
    			new QFilter[]{orgFilter, sbqxFilter});
    }

    /**
     * 根据唯一键 获得携带 org zsxm zspm 专业信息的值， 可以用于进行后续比对，获得一个清单集合的对比
     * @param uniqueCodes  唯一码
     * @param sbqxStart  申报期限 开始 
     * @param sbqxEnd  申报期限结束日期
     * @return 需求的领域对象集合
     */
    public static DynamicObjectCollection getByUniqueCode(String[] uniqueCodes, Date sbqxStart, Date sbqxEnd) {
        QFilter orgFilter = new QFilter("uniquecode", "in", uniqueCodes);
        QFilter sbqxFilter = new QFilter("sbqx", ">=", sbqxStart)
                .and(new QFilter("sbqx", "<=", sbqxEnd));
        // The extra org, zsxm and zspm numbers are appended to the full field list so callers can
        // compare rows by business number without further lookups.
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString(META_ENTITYID));
        filds.append(",org.number");
        filds.append(",zsxm.number");
        filds.append(",zspm.number");
        return QueryServiceHelper.query(META_ENTITYID, filds.toString(),
                new QFilter[]{orgFilter, sbqxFilter});
    }
    
    /**
     * 根据唯一键 获得携带 org zsxm zspm 专业信息的值， 可以用于进行后续比对，获得一个清单集合的对比（根据税款属期保持一致）
     * 其实就是根据uniquecode和所属期获取已有清单
     * @param uniqueCodes  唯一码
     */
    public static DynamicObjectCollection getByUniqueCodeAndSkssq(String[] uniqueCodes, Date skssqq, Date skssqz) {
    	QFilter orgFilter = new QFilter("uniquecode", "in", uniqueCodes);
    	// Same period containment test as getByOrgAndSkssq, here combined with a match on unique
    	// code instead of org.
    	QFilter sbqxFilter = new QFilter("skssqq", ">=", skssqq)
    			.and(new QFilter("skssqz", "<=", skssqz));
    	StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString(META_ENTITYID));
    	filds.append(",org.number");
    	filds.append(",zsxm.number");
    	filds.append(",zspm.number");
    	return QueryServiceHelper.query(META_ENTITYID, filds.toString(),
    			new QFilter[]{orgFilter, sbqxFilter});
    }
    
    public static String getUniqueCode(DynamicObject obj) {
        // getIdParam accepts either a loaded reference or a raw Long id, so this overload works
        // both on freshly built objects and on objects loaded from the database.
        Long orgId = getIdParam(obj, "org");
        Long xmid = getIdParam(obj, "zsxm");
        Long pmid = getIdParam(obj, "zspm");
        Date qq = obj.getDate("skssqq");
        Date qz = obj.getDate("skssqz");
        return getUniqueCode(orgId, xmid, pmid, qq, qz);
    }

    /**
     * 对关键信息字段进行拼接后进行 md5计算 得到唯一的字符串
     */
    public static String getUniqueCode(Long orgId, Long zsxmId, Long zspmId, Date skssqq, Date skssqz) {
        // A missing sub-item becomes 0 so the concatenated text is stable. A null orgId or zsxmId
        // is appended by StringBuilder as the text "null".
        if (zspmId == null) {
            zspmId = 0l;
        }
        StringBuilder sb = new StringBuilder();
        // The parts are joined without separators. For example, org 100, dates formatted as A and
        // B, item 5 and no sub-item give "100" + A + B + "5" + "0" before hashing.
        sb.append(orgId).append(DateUtils.format(skssqq)).append(DateUtils.format(skssqz)).append(zsxmId)
                .append(zspmId);
        try {
            return Md5Utils.getEncode(sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * return data will be {total, create, update, -1}
     */
    public static int[] batchUpdateOrSave(List<DynamicObject> sources, Date ssqqMin, Date ssqzMax) {
        // Queries the database once through compareAddOrUpdate, then saves new rows before
        // updating the matched ones.
        Map<String, List<DynamicObject>> comparemap = compareAddOrUpdate(sources, ssqqMin, ssqzMax);
        List<DynamicObject> addList = comparemap.get("add");
        List<DynamicObject> updateList = comparemap.get("update");
        SaveServiceHelper.save(addList.toArray(new DynamicObject[addList.size()]));
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        // Result layout is {source count, added count, updated count, -1}. For example, 10 sources
        // of which 3 match existing rows give {10, 7, 3, -1}.
        int[] count = new int[4];
        count[0] = sources.size();
        count[1] = addList.size();
        count[2] = updateList.size();
        count[3] = -1;
        return count;
    }

    /**
     * 对比待新增，修改的清单
     * @return item: add, update
     */
    public static Map<String, List<DynamicObject>> compareAddOrUpdate(List<DynamicObject> sources, Date ssqqMin, Date ssqzMax) {
        // Both lists are created up front, so callers always get non-null "add" and "update"
        // entries even when sources is empty.
        Map<String, List<DynamicObject>> target = new HashMap<>(4);
        List<DynamicObject> add = target.computeIfAbsent("add", (k) -> new ArrayList<>());
        List<DynamicObject> update = target.computeIfAbsent("update", (k) -> new ArrayList<>());
        Map<String, List<DynamicObject>> uniqueCodeSourceMaps = new HashMap<>();
        // Groups sources by unique code so each one is compared only against existing rows with
        // the same code.
        sources.forEach((dyn) -> {
            String key = getUniqueCode(dyn);
            List<DynamicObject> list = uniqueCodeSourceMaps.computeIfAbsent(key, (k) -> new ArrayList<>());
            list.add(dyn);
        });
        // 按组织和税款所属期查询已有清单
        Set<Long> orgIds = sources.parallelStream().map((obj) -> {
            return obj.getLong("org");
        }).collect(Collectors.toSet());
        DynamicObject[] records = getByOrgAndSkssq(orgIds.toArray(new Long[0]), ssqqMin, ssqzMax);
        Map<String, List<DynamicObject>> uniqueCodeRecordMaps = new HashMap<>();
        for (DynamicObject dyn : records) {
            String key = getUniqueCode(dyn);
            List<DynamicObject> list = uniqueCodeRecordMaps.computeIfAbsent(key, (k) -> new ArrayList<>());
            list.add(dyn);
        }
        // A source is compared with each existing row of its code, and uniqueCheck confirms the
        // match field by field beyond the hash.
        uniqueCodeSourceMaps.entrySet().forEach((kv) -> {
            String uniqueCode = kv.getKey();
            List<DynamicObject> sourcelist = kv.getValue();
            for (DynamicObject objSource : sourcelist) {
                boolean dbExist = false;
                boolean dbSame = false;
                List<DynamicObject> recordList = uniqueCodeRecordMaps.get(uniqueCode);
                if (recordList != null) {
                    for (DynamicObject objRecord : recordList) {
                        // On a match, the source takes the existing row's id and its non-key
                        // fields are copied onto the existing row. The loaded row then replaces
                        // the source, so the object queued for update is the loaded one carrying
                        // the new values.
                        if (uniqueCheck(objSource, objRecord)) {
                            dbExist = true;
                            objSource.set("id", objRecord.get("id"));
                            copyParams(objSource, objRecord);
                            objSource = objRecord;
                        }
                    }
                }
                // Sources with no matching existing row go to "add". dbSame is never set to true
                // here, so every matched source goes to "update".
                if (!dbExist) {
                    add.add(objSource);
                } else if (!dbSame) {
                    update.add(objSource);
                }
            }
        });
        return target;
    }

    /**
     * 判断是否是唯一键的对象 更新则更新其他属性全部
     */
    public static boolean uniqueCheck(DynamicObject o1, DynamicObject o2) {
        // Compares org, levy item and sub-item ids, where two nulls count as equal, and then the
        // two tax-period dates. It returns false at the first difference.
        Long orgId1 = getIdParam(o1, "org");
        Long orgId2 = getIdParam(o2, "org");
        if (!equelLong(orgId1, orgId2)) {
            return false;
        }

        Long zsxm1 = getIdParam(o1, "zsxm");
        Long zsxm2 = getIdParam(o2, "zsxm");
        if (!equelLong(zsxm1, zsxm2)) {
            return false;
        }

        Long zspm1 = getIdParam(o1, "zspm");
        Long zspm2 = getIdParam(o2, "zspm");
        if (!equelLong(zspm1, zspm2)) {
            return false;
        }

        Date skssqq1 = o1.getDate("skssqq");
        Date skssqq2 = o2.getDate("skssqq");
        // Dates are compared through their DateUtils.format text, so two dates that format the
        // same are treated as equal even if their Date values differ.
        if (!DateUtils.format(skssqq1).equals(DateUtils.format(skssqq2))) {
            return false;
        }

        Date skssqz1 = o1.getDate("skssqz");
        Date skssqz2 = o2.getDate("skssqz");
        if (!DateUtils.format(skssqz1).equals(DateUtils.format(skssqz2))) {
            return false;
        }

        return true;
    }

    /**
     * 第三方数据与 old数据库情况做对比， 判断是否更新还是新增，还是无需处理
     */
    public static boolean sameCheck(DynamicObject o1, DynamicObject o2) {
        // Rows with different key fields are never "the same". Otherwise only payment status
        // (jkzt) and declaration status (sbzt) decide.
        if (!uniqueCheck(o1, o2)) {
            return false;
        }
        String pay1 = o1.getString("jkzt");
        String pay2 = o2.getString("jkzt");
        String declare1 = o1.getString("sbzt");
        String declare2 = o2.getString("sbzt");
        boolean payflag = false;
        // Each status matches when both are null or both are equal strings. For example, jkzt "1"
        // against null gives false.
        if (pay1 == null && pay2 == null) {
            payflag = true;
        } else if (pay1 != null && pay2 != null && pay1.equals(pay2)) {
            payflag = true;
        }
        boolean declareflag = false;
        if (declare1 == null && declare2 == null) {
            declareflag = true;
        } else if (declare1 != null && declare2 != null && declare1.equals(declare2)) {
            declareflag = true;
        }
        return payflag && declareflag;
    }

    /**
     * 通过征收项目名字进行获得征收项目
     */
    public static DynamicObject getZsxmByName(String name) {
        QFilter filter = new QFilter("name", "=", name);
        // queryOne returns a single matching category, and only id, number and name are loaded.
        return QueryServiceHelper.queryOne("bd_taxcategory", "id,number,name",
                new QFilter[] {filter});
    }

    /**
     * 通过征收项目名字集合进行获得征收项目
     */
    public static DynamicObjectCollection getZsxmByNames(List<String> names) {
        // One "in" query for all names. The result has no guaranteed order relative to the input
        // list.
        QFilter filter = new QFilter("name", "in", names);
        return QueryServiceHelper.query("bd_taxcategory", "id,number,name",
                new QFilter[] {filter});
    }

    public static DynamicObject getZsxmByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("bd_taxcategory", "id,number,name",
                new QFilter[] {filter});
    }

    /**
     * 通过征收品目名字进行获得征收品目
     */
    public static DynamicObject getZspmByName(String name) {
        QFilter filter = new QFilter("name", "=", name);
        return QueryServiceHelper.queryOne("tpo_zspm", "id,number,name",
                new QFilter[] {filter});
    }

    public static DynamicObjectCollection getZspmByNames(List<String> names) {
        QFilter filter = new QFilter("name", "in", names);
        return QueryServiceHelper.query("tpo_zspm", "id,number,name", new QFilter[] {filter});
    }
    
    public static DynamicObject getZspmByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Unlike the name lookups, the number lookups load every field of the entity.
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("tpo_zspm"));
        return QueryServiceHelper.queryOne("tpo_zspm", filds.toString(), new QFilter[] {filter});
    }

    public static DynamicObjectCollection getZsxmByNumbers(Collection<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("bd_taxcategory"));
        return QueryServiceHelper.query("bd_taxcategory", filds.toString(), new QFilter[] {filter});
    }

    public static DynamicObjectCollection getZspmByNumbers(Collection<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("tpo_zspm"));
        return QueryServiceHelper.query("tpo_zspm", filds.toString(), new QFilter[] {filter});
    }

    /**
    * @description 查询组织下任务类型为 SBSXXZ 且执行状态为 1 的任务记录
    * @params [orgids]
    * @return kd.bos.dataentity.entity.DynamicObjectCollection
    */
    public static DynamicObjectCollection checkIfExistTask(Collection<Long> orgids) {
        // Finds download tasks still in execution status "1" for the given orgs, with org.name
        // added for messages that name the organisation.
        QFilter filter = new QFilter("org", "in", orgids)
                .and(new QFilter("tasktype.number", "=", "SBSXXZ"))
                .and(new QFilter("executestatus", "=", "1"));
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("tsate_declare_record"));
        filds.append(",org.name");
        return QueryServiceHelper.query("tsate_declare_record", filds.toString(),
                new QFilter[]{filter});
    }

    /**
     * 查询组织下指定任务类型且执行状态为 1 的任务记录，无结果时返回空数组
     */
    public static DynamicObject[] getExistTask(Collection<Long> orgids, List<DynamicObject> taskType) {
        // Each taskType element must carry an "fbasedataid" reference, and its id is used as a
        // task type id in the "in" filter.
        List<Long> typeIds = taskType.stream().map((type)-> type.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("org", "in", orgids)
                .and(new QFilter("tasktype", "in", typeIds))
                .and(new QFilter("executestatus", "=", "1"));
        StringBuilder filds = new StringBuilder(MetadataUtil.getAllFieldString("tsate_declare_record"));
        filds.append(",org.name");
        DynamicObject[] target = BusinessDataServiceHelper.load("tsate_declare_record", filds.toString(),
                new QFilter[]{filter});
        // Replaces a null result with an empty array so callers can iterate without a null check.
        if (target == null) {
            target = new DynamicObject[0];
        }
        return target;
    }


    /**
     * 字段属性赋值， 比较依据的字段不进行赋值
     * 按固定字段从源领域类赋值到目标领域类
     */
    public static void copyParams(DynamicObject source, DynamicObject target) {
        // The key fields org, zsxm, zspm, skssqq and skssqz are not copied, because they define
        // the identity used by uniqueCheck and getUniqueCode.
        copyParam(source, target, "sbsx");
        copyParam(source, target, "sbqx");
        copyParam(source, target, "sbrq");
        copyParam(source, target, "sbzt");
        copyParam(source, target, "jkzt");
        copyParam(source, target, "gxsj");
        copyParam(source, target, "creator");
        copyParam(source, target, "createtime");
        copyParam(source, target, "datasource");
        copyParam(source, target, "gxsj");
        copyParam(source, target, "swjgmc");
    }

    /**
     * 删除指定组织、任务类型、日期分组下来源为下载的清单组
     */
    public static void deleteByModifyDate(Long orgId, Date downLoadTime, Long taskId) {
        // Works on the group entity, not the flat checklist entity. The conditions are org, task
        // type, the download source value and an exact match of rqfz with downLoadTime.
        QFilter filter = new QFilter("org", "=", orgId).and("tasktype", "=",taskId);
        filter.and("datasource", "=", DOWNLOAD_SOURCE).and("rqfz", "=", downLoadTime);
        DeleteServiceHelper.delete(NEW_META_ENTITYID, new QFilter[] {filter});
    }

    /**
     * 同 deleteByModifyDate
     */
    public static void deleteByCurrentMonth(Long orgId, Date downLoadTime, Long taskId) {
        // Delegates directly, so both names delete with the same conditions.
        deleteByModifyDate(orgId, downLoadTime, taskId);
    }

    private static void copyParam(DynamicObject source, DynamicObject target, String paramKey) {
        target.set(paramKey, source.get(paramKey));
    }

    /**
     * 获取 paramKey 领域类型的 id
     */
    private static Long getIdParam(DynamicObject obj, String paramKey) {
        // Returns the id from a loaded reference through the "key.id" path, returns a raw Long as
        // it is, and returns null for any other value, including an unset field.
        Object value = obj.get(paramKey);
        if (value instanceof DynamicObject) {
            String realKey = paramKey + ".id";
            return obj.getLong(realKey);
        }
        if (value instanceof Long) {
            return (Long)value;
        }
        return null;
    }

    /**
     * 两个类型相等 即全部为null 或 id值相同
     */
    private static boolean equelLong(Long l1, Long l2) {
        // Two nulls are equal. A null against any non-null id is not, because equals(null) is
        // false.
        if (l1 != null) {
            return l1.equals(l2);
        }
        if (l2 != null) {
            return l2.equals(l1);
        }
        return true;
    }

    /**
     *
     * @param orgId        申报组织
     * @param source       数据来源
     * @param createor     创建者
     * @param operateTime  操作时间
     * @param downLoadTime 下载时间
     * @param type         任务类型，为空时取 SBSXXZ 任务类型
     * @param xqzs         申请总数
     */
    public static DynamicObject newGroupInstance(Long orgId, String source, Long createor, Date operateTime, Date downLoadTime, Long type, String xqzs) {
        // New groups start with billstatus "A" and historyflag "0". getHistoryData only reads
        // groups whose flag is "1".
        DynamicObject checklistGroup = BusinessDataServiceHelper.newDynamicObject(NEW_META_ENTITYID);
        checklistGroup.set("billstatus", "A");
        checklistGroup.set("org", orgId);
        checklistGroup.set("gxsj", operateTime);
        checklistGroup.set("datasource", source);
        checklistGroup.set("xqzs", xqzs);
        checklistGroup.set("creator", createor);
        checklistGroup.set("rqfz", downLoadTime);
        checklistGroup.set("historyflag", "0");
        // With no type given, the first task type whose number is "SBSXXZ" is used. If that lookup
        // returns no rows, get(0) throws.
        if (type == null) {
            DynamicObjectCollection byTakeNumber = TsateTaskTypeBusiness.getByTakeNumber("SBSXXZ",null);
            type = byTakeNumber.get(0).getLong("id");
        }
        checklistGroup.set("tasktype", type);
        return checklistGroup;
    }
    /**
     *  为申报清单更新组 set 以子entry 实体 塞入一条数据并且赋值
     * @param taxorgId  征管机关
     * @param sbsx  申报属性
     * @param zsxmId  征收项目
     * @param zspmId  征收品目
     * @param ssqq  所属期开始日期
     * @param ssqz  所属期结束日期
     * @param sbqx  申报期限
     * @param sbrq  申报日期
     * @param declareStatus  申报状态
     * @param payStatus  缴款状态
     */
    public static DynamicObject newInstanceBody(DynamicObjectCollection checklist, Long taxorgId, String sbsx, long zsxmId, Long zspmId,
                                                Date ssqq, Date ssqz, Date sbqx, Date sbrq,
                                                String declareStatus, String payStatus) {
        // The row is built from the entry collection's own type so it fits that group's
        // "checklist" entry. compareresult starts at "0".
        DynamicObject abody = new DynamicObject(checklist.getDynamicObjectType());
        abody.set("taxorg", taxorgId);
        abody.set("sbsx", sbsx);
        abody.set("zsxm", zsxmId);
        if (zspmId != null) {
            abody.set("zspm", zspmId);
        }
        abody.set("skssqz", ssqz);
        abody.set("skssqq", ssqq);
        abody.set("sbqx", sbqx);
        abody.set("sbrq", sbrq);
        abody.set("sbzt", declareStatus);
        abody.set("jkzt", payStatus);
        abody.set("compareresult","0");
        checklist.add(abody);
        return abody;
    }

    public static DynamicObject newInstanceBody(DynamicObjectCollection checklist,Map<String, Object> dataMap) {
        // Each map key must be a property of the entry type. Unlike the other overload, the row is
        // only returned and not added to checklist.
        DynamicObject abody = new DynamicObject(checklist.getDynamicObjectType());

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            abody.set(entry.getKey(), entry.getValue());
        }

        return abody;
    }

    public static void savaGroupByCurrentMonth(DynamicObject checklistGroup, Date downLoadTime, Long taskId) {
        // Deleting before saving keeps one downloaded group per org, task and date. Saving first
        // would let the delete remove the new group when it carries the download source and the
        // same rqfz.
        deleteByCurrentMonth(checklistGroup.getLong("org"), downLoadTime, taskId);
        SaveServiceHelper.save(new DynamicObject[] {checklistGroup});
    }
    public static DynamicObjectCollection newBodyByChecklisHead(DynamicObject checklistGroup) {
        // Returns the group's live entry collection, so rows added to it are saved with the group.
        return checklistGroup.getDynamicObjectCollection("checklist");
    }

    public static void createBodyByObject(DynamicObjectCollection checklist, DynamicObject object, String fields, String regx) {
        DynamicObject abody = new DynamicObject(checklist.getDynamicObjectType());
        // The fields list and regx are passed unchanged to copyFieldsByString from the base class.
        // The new row is then appended to checklist.
        copyFieldsByString(object, abody, fields, regx);
        checklist.add(abody);
    }

    public static DynamicObject[] getHistoryData() {
        QFilter filter = new QFilter("historyflag", "=", "1");
        // Loads only the "checklist" entries of groups flagged as history.
        DynamicObject[] load = BusinessDataServiceHelper.load(NEW_META_ENTITYID, "checklist", filter.toArray());
        return load;
    }

    public static DynamicObject getById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        // The explicit field list loads the group header together with every entry field used on
        // the checklist, and returns null when no group has this id.
        DynamicObject groupData = BusinessDataServiceHelper.loadSingle(NEW_META_ENTITYID, "id,org.name,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,gxsj,datasource,checklist,xqzs,rqfz,swjgmc,tasktype,historyflag" +
                        ",checklist.seq,checklist.bodymodifier,checklist.bodymodifydatefied" +
                        ",checklist.taxorg,checklist.sbsx,checklist.zsxm,checklist.zspm,checklist.skssqq,checklist.skssqz,checklist.sbqx,checklist.jkqx" +
                        ",checklist.sbzt,checklist.jkzt,checklist.ybtse,checklist.ynse,checklist.skzt,checklist.sbrq,checklist.jkrq,checklist.znj,checklist.yjse,checklist.sjje,checklist.yzpzxh,checklist.sksx,checklist.dzsph,checklist.sbjg,checklist.compareresult,checklist.releasedate,checklist.yzpzzlmc",
                filter.toArray());
        if (groupData == null) {
            return null;
        }
        return groupData;
    }

}
