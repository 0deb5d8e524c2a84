/*
 * Resolves, for a set of organizations, the enabled declare-channel configurations that apply to
 * each organization's tax office. getChannelConfigByOrgId reads each organization's tax office
 * from the taxc route, maps that office to its top-level office through the first segment of its
 * long number looked up on the sys route, and keeps only the channel configs whose tax office is
 * that top-level office. The result is keyed by organization id, and getChannelNumberFromConfig
 * reads a channel number back out of that map. Every DataSet opened here is closed in a finally
 * block.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TsateChannelDbBusiness extends AbstractBaseBusiness {

	private static Log logger = LogFactory.getLog(TsateChannelDbBusiness.class);
	/**
	 * Passed as the algo key to every DB.queryDataSet call in this class.
	 */
	private static final String ALGOKEY = "TsateChannelDbBusiness";
	/**
	 * Route keys: tax main and channel config tables are queried on the taxc route, the tax organ
	 * table on the sys route.
	 */
	private static final String DBKEY_TAX = "taxc";
	private static final String DBKEY_SYS = "sys";

	/**
	 * 获取组织的所属税局以及对应的申报渠道配置，按组织id分组
	 */
	public static Map<Long, Map<String, Object>> getChannelConfigByOrgId(Collection orgIds) {

		// A null or empty orgIds adds no forgid filter, so every tax main row is returned.
		List<Map<String, Object>> taxMainList = queryTaxmain(orgIds, true);

		// 所属税局id
		Set<Long> taxofficeIds = taxMainList.stream().map(map -> (Long) map.get("taxofficeid"))
				.collect(Collectors.toSet());
		// Maps each organization's own tax office id to the id of its top-level office, or to null
		// when no enabled top-level office is found.
		Map<Long, Long> taxofficeIdWithParent = getTaxofficIdWithParent(taxofficeIds);

		// All enabled configs are loaded once and then filtered in memory for each organization.
		List<Map<String, Object>> configList = queryChannelConfig(true);

		Map<Long, Map<String, Object>> maps = new HashMap<>(8);
		taxMainList.forEach(taxmain -> {
			Map<String, Object> orgConfig = new HashMap<>(8);
			Long id = (Long) taxmain.get("orgid");
			Long taxofficeid = (Long) taxmain.get("taxofficeid");
			// When this is null, filterConfigList returns an empty list, so the organization still
			// appears in the result but has no channel infos.
			Long parenttaxofficeid = taxofficeIdWithParent.get(taxofficeid);
			List<Map<String, Object>> taxofficeConfigList = filterConfigList(configList, parenttaxofficeid);
			orgConfig.put("orgid", id);
			orgConfig.put("taxofficeid", taxofficeid);
			orgConfig.put("channelinfos", taxofficeConfigList);
			// If one orgid has several tax main rows, the last row read overwrites the earlier
			// ones.
			maps.put(id, orgConfig);
		});
		return maps;
	}

	private static List<Map<String, Object>> queryTaxmain(Collection<Long> orgIds, Boolean enable) {
		List<Map<String, Object>> list = new ArrayList<>(8);
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>(8);
		// The "1=1" condition lets each optional filter be appended with " and".
		sql.append("select t1.forgid ,t1.ftaxoffice from t_tctb_tax_main t1 where 1=1");
		if (orgIds != null && orgIds.size() > 0) {
			sql.append(" and forgid in (");
			orgIds.forEach(orgId -> {
				sql.append("?,");
				params.add(orgId);
			});
			// Removes the trailing comma, so two ids give "in (?,?)".
			sql.deleteCharAt(sql.length() - 1);
			sql.append(")");
		}
		DataSet datas = null;
		try {
			datas = DB.queryDataSet(ALGOKEY, DBRoute.of(DBKEY_TAX), sql.toString(), params.toArray());
			while (datas.hasNext()) {
				Row row = datas.next();
				Long forgid = row.getLong("forgid");
				Long ftaxoffice = row.getLong("ftaxoffice");
				Map<String, Object> map = new HashMap<>(8);
				map.put("orgid", forgid);
				map.put("taxofficeid", ftaxoffice);
				list.add(map);
			}
		} finally {
			if (datas != null) {
				datas.close();
			}
		}
		return list;
	}

	private static List<Map<String, Object>> queryTaxoffice(Collection<Long> taxofficeIds, Collection<String> numbers,
			Boolean enable) {
		List<Map<String, Object>> list = new ArrayList<>(8);
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>(8);
		sql.append("select fid,fnumber,flongnumber  from t_bastax_taxorgan t1 where 1=1 ");

		if (taxofficeIds != null && taxofficeIds.size() > 0) {
			sql.append(" and fid in (");
			// Ids are written into the SQL as literal values, while numbers below are bound as ?
			// parameters.
			taxofficeIds.forEach(id -> sql.append(id).append(","));
			sql.deleteCharAt(sql.length() - 1);
			sql.append(")");
		}
		if (numbers != null && numbers.size() > 0) {
			sql.append(" and fnumber in (");
			numbers.forEach(num -> {
				sql.append("?,");
				params.add(num);
			});
			sql.deleteCharAt(sql.length() - 1);
			sql.append(")");
		}
		// A null enable adds no fenable filter; TRUE keeps rows with fenable '1', FALSE keeps rows
		// with '0'.
		if (enable != null) {
			if (true == enable.booleanValue()) {
				sql.append(" and t1.fenable='1'");
			} else {
				sql.append(" and t1.fenable='0'");
			}
		}
		DataSet datas = null;
		try {
			datas = DB.queryDataSet(ALGOKEY, DBRoute.of(DBKEY_SYS), sql.toString(), params.toArray());
			while (datas.hasNext()) {
				Row row = datas.next();
				Long fid = row.getLong("fid");
				String fnumber = row.getString("fnumber");
				String flongnumber = row.getString("flongnumber");
				Map<String, Object> map = new HashMap<>(8);
				map.put("id", fid);
				map.put("number", fnumber);
				map.put("longnumber", flongnumber);
				// The first dot segment is taken as the top-level number; for example,
				// "11.1101.110105" gives "11".
				String[] ns = flongnumber.split("\\.");
				if (ns.length > 0) {
					String parentnumber = ns[0];
					map.put("parentnumber", parentnumber);
				}
				list.add(map);
			}
		} finally {
			if (datas != null) {
				datas.close();
			}
		}
		return list;
	}

	private static List<Map<String, Object>> queryChannelConfig(Boolean configEnable) {
		List<Map<String, Object>> list = new ArrayList<>(8);
		StringBuilder sql = new StringBuilder();
		// The left joins produce one row per combination of a config with its tax organ and
		// declare type rows, so a config with two offices and three types yields six rows.
		sql.append(
				"select t1.fid configid,t1.fdeclarechannel channelid ,t4.fnumber channelnumber ,t4.fname channelname,t2.fbasedataid taxofficeid,t3.fbasedataid declaretypeid,t5.fnumber declaretypenumber");
		sql.append(" from t_tsate_channel_config t1");
		sql.append(" left join t_tsate_declare_taxorgan t2 on t1.fid=t2.fid");
		sql.append(" left join t_tsate_declare_taxtype t3 on t1.fid=t3.fid");
		sql.append(" left join t_tsate_channel t4 on t1.fdeclarechannel =t4.fid");
		sql.append(" left join t_tctb_template_type t5 on t3.fbasedataid =t5.fid");
		sql.append(" where 1=1 ");
		if (configEnable != null) {
			if (configEnable == true) {
				sql.append(" and t1.fenable='1'");
			} else {
				sql.append(" and t1.fenable='0'");
			}
		}
		DataSet datas = null;
		try {
			datas = DB.queryDataSet(ALGOKEY, DBRoute.of(DBKEY_TAX), sql.toString());
			while (datas.hasNext()) {
				Row row = datas.next();
				Long id = row.getLong("configid");
				Long taxofficeid = row.getLong("taxofficeid");
				String channelid = row.getString("channelid");
				String channelnumber = row.getString("channelnumber");
				String channelname = row.getString("channelname");
				String declaretypeid = row.getString("declaretypeid");
				String declaretypenumber = row.getString("declaretypenumber");
				Map<String, Object> map = new HashMap<>(8);
				map.put("id", id);
				map.put("taxofficeid", taxofficeid);
				map.put("channelid", channelid);
				map.put("channelnumber", channelnumber);
				map.put("channelname", channelname);
				map.put("declaretypeid", declaretypeid);
				map.put("declaretypenumber", declaretypenumber);
				list.add(map);
			}
		} finally {
			if (datas != null) {
				datas.close();
			}
		}
		return list;
	}

	private static Map<Long, Long> getTaxofficIdWithParent(Collection<Long> ids) {
		// 所属税局
		List<Map<String, Object>> taxOfficeList = queryTaxoffice(ids, null, true);
		
		// 一级组织编码
		Set<String> taxofficeLongparentnumbers = taxOfficeList.stream().map(map -> {
			// The top-level number is derived again from the long number and written back into the
			// same map, so the later lookup by parentnumber uses it.
			String longnumber = (String) map.get("longnumber");
			String parentnumber = null;
			if (longnumber != null) {
				String[] numbers = longnumber.split("\\.");
				if (numbers.length > 0) {
					parentnumber = numbers[0];
					map.put("parentnumber", parentnumber);
				}
			}
			// A null long number yields null, and that null also goes into the set.
			return parentnumber;
		}).collect(Collectors.toSet());

		// 一级组织
		List<Map<String, Object>> parentTaxofficeList = queryTaxoffice(null, taxofficeLongparentnumbers, Boolean.TRUE);

		// 一级组织 id 和编码
		Map<String, Long> numberWithId = new HashMap<>(8);
		parentTaxofficeList.stream().forEach(map -> {
			String number = (String) map.get("number");
			Long id =(Long) map.get("id");
			// If two offices share a number, the one read last decides the id.
			numberWithId.put(number, id);
		});

		// 所属组织 id 和一级组织id
		Map<Long, Long> taxofficeidWithParentId = new HashMap<>(8);
		taxOfficeList.forEach(map -> {
			Long officeid = (Long) map.get("id");
			String parentNumber = (String) map.get("parentnumber");
			Long parentOfficeid = numberWithId.get(parentNumber);
			// An office whose top-level number was not found is stored with a null parent id.
			taxofficeidWithParentId.put(officeid, parentOfficeid);
		});

		return taxofficeidWithParentId;
	}
	
	private static List<Map<String, Object>> filterConfigList(List<Map<String, Object>> configList,
			Long taxofficeId) {
		// A null top-level office id matches nothing, so an empty list is returned without
		// scanning.
		if (taxofficeId == null) {
			return new ArrayList<>(0);
		}
		List<Map<String, Object>> map = configList.stream().filter(config -> {
			Long configTaxofficceId = (Long) config.get("taxofficeid");
			// A config row with a null taxofficeid never matches, because equals on a non-null id
			// returns false.
			if (taxofficeId.equals(configTaxofficceId)) {
				return true;
			}
			return false;
		}).collect(Collectors.toList());
		return map;
	}

	/**
	 * Returns the channel number of the first matching entry in list order; with a null
	 * declareType the first entry wins whatever its declare type.
	 */
	public static String getChannelNumberFromConfig(Long orgId, String declareType,
			Map<Long, Map<String, Object>> config) {
		if (config.containsKey(orgId)) {
			// getOrDefault gives an empty list when the org entry has no "channelinfos" key.
			List<Map<String, Object>> list = (List) config.get(orgId).getOrDefault("channelinfos", new ArrayList<>(0));
			if (list != null) {
				Object channelNumber = null;
				for (Map<String, Object> item : list) {
					if (declareType == null) {
						channelNumber = item.get("channelnumber");
						break;
					} else if (declareType.equals(item.get("declaretypenumber"))) {
						channelNumber = item.get("channelnumber");
						break;
					}
				}
				// Null is returned when no entry matched or the matched entry's channel number is
				// null.
				if (channelNumber != null) {
					return channelNumber.toString();
				} else {
					return null;
				}
			}
		}
		return null;
	}
}
