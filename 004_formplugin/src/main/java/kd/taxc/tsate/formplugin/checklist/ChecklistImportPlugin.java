/*
 * Validates imported declare checklist rows, works out which rows match records already in the
 * database, then inserts or updates them. beforeSave runs a fixed chain of validators. Each
 * validator writes temp_* keys into the row's data map, and any failed check puts TEMPKEY_VALIDATE
 * into the row so every later step skips it. checkDbExist then builds a unique code for each
 * surviving row, loads candidate records and marks exact matches with TEMPKEY_DBEXIST and
 * TEMPKEY_DBID. save drops flagged rows, splits the rest into add and update lists by those marks
 * and the "importtype" option, and returns per-row result maps built from the temp keys filled in
 * beforeSave.
 */
package kd.taxc.tsate.formplugin.checklist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

public class ChecklistImportPlugin extends BatchImportPlugin {

	/**
	 * Comma-joined field list. It is the default key field setting, and getOverrideFieldsConfig
	 * uses it to decide which fields stay selectable; checks against it are substring tests on
	 * this one string.
	 */
	private static final String UNIQUEGROUPKEY = "org,zsxm,zspm,skssqq,skssqz";
	/**
	 * Permission item passed to PermissionUtils in getPerOrg to find the organisations the current
	 * user may import for.
	 */
	private static final String SBSX_IMPORT_PER = "4730fc9f000003ae";

	// 导入校验用的临时key
	private static final String TEMPKEY_ORGID = "temp_orgid";// 组织
	private static final String TEMPKEY_TAXORGID = "temp_taxorgid";// 税务机关id
	private static final String TEMPKEY_ZSXMID = "temp_zsxmid";// 征收项目id
	private static final String TEMPKEY_ZSPMID = "temp_zspmid";// 征收品目id
	/**
	 * Every failing check writes false here, but only the key's presence is ever tested
	 * (containsKey), so once any validator rejects a row it stays rejected.
	 */
	private static final String TEMPKEY_VALIDATE = "temp_validate";// 校验标记(存在即代表校验失败，正确数据不增加）
	private static final String TEMPKEY_DBEXIST = "temp_dbexist";// 数据库已存在标记(导入的数据是否是数据库更新的情形)
	/**
	 * getDynobjByImportdata reads this as the record id; rows without a database match never get
	 * it, so their id is null.
	 */
	private static final String TEMPKEY_DBID = "temp_dbid";// 数据库存在的单据ID(若存在的话)
	private static final String TEMPKEY_UNIQUECODE = "temp_uniquecode";// 唯一键code

	/**
	 * Order matters. validateOrg runs first and is the only validator that does not skip flagged
	 * rows; it fills TEMPKEY_ORGID and TEMPKEY_TAXORGID. checkDbExist must follow every field
	 * check because it parses the period dates with no guard and needs the stored ids.
	 * validateOptionType must come last because it reads the TEMPKEY_DBEXIST mark that
	 * checkDbExist sets.
	 */
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		// 组织校验
		validateOrg(billdatas, logger);
		// 征收项目
		validateZsxm(billdatas, logger);
		// 征收品目
		validateZspm(billdatas, logger);
		// 所属期
		validateSkssq(billdatas, logger);
		// 申报期限
		validateSbqx(billdatas, logger);
		// 申报日期
		validateSbrq(billdatas, logger);
		// 申报状态
		validateDeclareStatus(billdatas, logger);
		// 缴款状态
		validatePayStatus(billdatas, logger);
		// 数据库是否已存在
		checkDbExist(billdatas);
		// 导入方式与数据库是否存在的校验
		validateOptionType(billdatas, logger);

	}

	/**
	 * Removes rejected rows from the caller's list in place, then routes each remaining row by its
	 * TEMPKEY_DBEXIST mark. With importtype "new" only the add list is saved, with "override" only
	 * the update list, and with any other value both; validateOptionType has already rejected rows
	 * that conflict with "new" or "override".
	 */
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 过滤掉格式校验未通过的数据
		Iterator<ImportBillData> it = rowdatas.iterator();
		while (it.hasNext()) {
			ImportBillData data = it.next();
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				it.remove();
		}
		Map<String, Object> option = this.ctx.getOption();
		String optype = option.get("importtype").toString();
		List<ImportBillData> addList = new ArrayList<>();
		List<ImportBillData> updateList = new ArrayList<>();
		for (ImportBillData data : rowdatas) {
			// 格式校验未通过的跳过
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			// A row with no mark counts as not in the database and goes to the add list.
			boolean dbexist = (boolean) data.getData().getOrDefault(TEMPKEY_DBEXIST, false);
			if (dbexist)
				updateList.add(data);
			else
				addList.add(data);
		}
		List<Map<String, Object>> importResult = new ArrayList<>();
		if (!"override".equals(optype))
			importResult.addAll(addByImportData(addList, logger));
		if (!"new".equals(optype))
			importResult.addAll(updateByImportData(updateList, logger));
		// 重新排序(平台提供的属性)
		for (int i = 0; i < importResult.size(); i++) {
			importResult.get(i).put("dindex", i);
		}
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setMessage("");
		result.setData(importResult);
		return result;
	}

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// Only combo items whose value occurs in UNIQUEGROUPKEY stay enabled and visible, so
		// override keys can be picked only among org, zsxm, zspm, skssqq and skssqz, or a value
		// that is a substring of that text.
		List<ComboItem> list = super.getOverrideFieldsConfig();
		list.forEach(item -> {
			if (!UNIQUEGROUPKEY.contains(item.getValue())) {
				item.setDisable(true);
				item.setItemVisible(false);
			}
		});
		return list;
	}

	/**
	 * Returns the same five fields, so by default rows are matched on org, zsxm, zspm and both
	 * period ends.
	 */
	public String getDefaultKeyFields() {
		return UNIQUEGROUPKEY;
	}

	/**
	 * 数据库是否已存在导入数据
	 */
	private void checkDbExist(List<ImportBillData> billdatas) {
		// Collects a unique code for each valid row and widens one date window over all their
		// periods. Both window ends start at the current moment, so the window always contains
		// now; e.g. rows covering only past months give ssqqMin at the earliest start and leave
		// ssqzMax at the current time.
		List<String> uniquecodes = new ArrayList<String>(8);
		Date ssqqMin = new Date();
		Date ssqzMax = ssqqMin;
		for (ImportBillData data : billdatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Long orgid = data.getData().getLong(TEMPKEY_ORGID);
			Long zsxmid = data.getData().getLong(TEMPKEY_ZSXMID);
			Long zspmid = data.getData().getLong(TEMPKEY_ZSPMID);
			// These dates are parsed without a try because validateSkssq has already rejected rows
			// whose periods do not parse.
			Date skssqq = DateUtils.stringToDate(data.getData().getString("skssqq"));
			Date skssqz = DateUtils.stringToDate(data.getData().getString("skssqz"));
			if (ssqqMin.after(skssqq))
				ssqqMin = skssqq;
			if (ssqzMax.before(skssqz))
				ssqzMax = skssqz;
			String unicode = TsateDeclareChecklistBusiness.getUniqueCode(orgid, zsxmid, zspmid, skssqq, skssqz);
			// The code is stored on the row so the matching loop below can compare it with each
			// loaded record's uniquecode.
			data.getData().put(TEMPKEY_UNIQUECODE, unicode);
			uniquecodes.add(unicode);
		}
		// 如果涉及的唯一键对应的记录存在，再精确校验一次，只有所有唯一键一致才算是存在,否则不是同一条
		TsateDeclareChecklistBusiness.getByUniqueCodeAndSkssq(uniquecodes.toArray(new String[0]), ssqqMin, ssqzMax)
				.forEach(dyn -> {
					// Each loaded record is tried against every valid row with the same code, and
					// checkSameUnique confirms the key fields. A record matching several rows
					// marks each of them, and a later matching record overwrites TEMPKEY_DBID.
					for (ImportBillData data : billdatas) {
						if (data.getData().containsKey(TEMPKEY_VALIDATE))
							continue;
						if (!data.getData().getString(TEMPKEY_UNIQUECODE).equals(dyn.getString("uniquecode")))
							continue;
						if (checkSameUnique(dyn, data)) {
							data.getData().put(TEMPKEY_DBEXIST, true);
							data.getData().put(TEMPKEY_DBID, dyn.getLong("id"));
						}
					}
				});
	}

	/**
	 * 判断是否是同一个唯一键
	 * 
	 * @param dyn
	 * @param importData 导入数据
	 * @return
	 */
	private boolean checkSameUnique(DynamicObject dyn, ImportBillData importData) {
		// Compares org number, zsxm number, zspm number and both period ends. The record's dates
		// are formatted with DateUtils.format and compared as text with the raw imported strings.
		// This works because validateSkssq only passes period strings equal to the formatted first
		// or last day of a month.
		String orgNumber1 = dyn.getString("org.number");
		String zsxmNumber1 = dyn.getString("zsxm.number");
		String zspmNumber1 = dyn.getString("zspm.number");
		String skssqq1 = DateUtils.format(dyn.getDate("skssqq"));
		String skssqz1 = DateUtils.format(dyn.getDate("skssqz"));

		String orgNumber2 = (String) getImportValue(importData, "org.number");
		String zsxmNumber2 = (String) getImportValue(importData, "zsxm.number");
		String zspmNumber2 = (String) getImportValue(importData, "zspm.number");
		String skssqq2 = importData.getData().getString("skssqq");
		String skssqz2 = importData.getData().getString("skssqz");
		if (!orgNumber1.equals(orgNumber2))
			return false;
		if (!zsxmNumber1.equals(zsxmNumber2))
			return false;
		// Together these two checks treat two null zspm numbers as equal and reject when exactly
		// one side is null; e.g. a record without zspm never matches a row that supplies one.
		if (zspmNumber1 != null && !zspmNumber1.equals(zspmNumber2))
			return false;
		if (zspmNumber2 != null && !zspmNumber2.equals(zspmNumber1))
			return false;
		if (!skssqq1.equals(skssqq2))
			return false;
		if (!skssqz1.equals(skssqz2))
			return false;
		return true;
	}

	/**
	 * 校验组织(导入的组织必须是有权限并且有配置的组织)
	 *
	 * @param billData
	 * @param logger
	 */
	private void validateOrg(List<ImportBillData> billData, ImportLogger logger) {
		// Org numbers for all rows are gathered first, so the channel config is queried once and
		// permissions are loaded once; the returned config map is keyed by org number.
		Set<String> orgNumbers = billData.stream().map(data -> (String) getImportValue(data, "org.number"))
				.collect(Collectors.toSet());
		Set<Long> perOrgs = getPerOrg();
		// 国地税配置信息
		Map<String, Map<String, Object>> channelInfos = TsateChannelBusiness.getDeclareConfigByOrgNumber(orgNumbers,
				null, null, null);
		
		for (ImportBillData data : billData) {
			Integer index = data.getStartIndex();
			String orgnumber = (String) getImportValue(data, "org.number");
			if (StringUtils.isEmpty(orgnumber)) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("组织编码不能为空", "ChecklistImportPlugin_0", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			if (channelInfos.get(orgnumber) == null) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("该组织不存在", "ChecklistImportPlugin_1", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}

			// The org id is stored even if a later check in this loop fails; those rows are
			// flagged and skipped afterwards, so the id is only used for rows that pass.
			Long orgid = (Long) channelInfos.get(orgnumber).get("id");
			data.getData().put(TEMPKEY_ORGID, orgid);

			boolean istaxpayer = (boolean) channelInfos.get(orgnumber).getOrDefault("istaxpayer", false);
			if (!istaxpayer) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("该组织不是纳税主体", "ChecklistImportPlugin_2", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			// The tax office id from the org's config is kept for getDynobjByImportdata, which
			// passes it into the new record.
			data.getData().put(TEMPKEY_TAXORGID, channelInfos.get(orgnumber).get("taxofficeid"));
			// A config without "status" defaults to "0" and is treated as disabled; any other
			// status value passes.
			if (channelInfos.get(orgnumber).getOrDefault("status", "0").equals("0")) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("该组织被禁用", "ChecklistImportPlugin_3", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			// Permission is judged by org id against getPerOrg, so an empty permission set rejects
			// every row that reaches this check.
			if (!perOrgs.contains(orgid)) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("该组织无引入权限", "ChecklistImportPlugin_4", "taxc-tsate-formplugin", new Object[0]))
						.fail();
			}
		}
	}

	/**
	 * 校验征收项目
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateZsxm(List<ImportBillData> billDatas, ImportLogger logger) {
		Set<String> zsxmNumbers = new HashSet<String>();
		billDatas.stream().forEach(data -> zsxmNumbers.add((String) getImportValue(data, "zsxm.number")));
		DynamicObjectCollection dyns = TsateDeclareChecklistBusiness.getZsxmByNumbers(zsxmNumbers);
		// Loaded records are indexed by number, and the map serves the existence, id and validity
		// lookups for each row.
		Map<String, DynamicObject> maps = dyns.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			String number = (String) getImportValue(data, "zsxm.number");
			if (StringUtils.isEmpty(number)) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("征收项目编码不能为空", "ChecklistImportPlugin_5", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			if (!maps.containsKey(number)) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("系统不存在对应的征收项目", "ChecklistImportPlugin_6", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
			data.getData().put(TEMPKEY_ZSXMID, maps.get(number).getLong("id"));
			// A zsxm is usable only when activedate is not after now, expdate is null or not
			// before now, and enable is not "0". Its id is stored before these checks, but a
			// failing row is flagged and skipped later.
			Date now = new Date();
			Date start = maps.get(number).getDate("activedate");
			Date end = maps.get(number).getDate("expdate");
			if (start.after(now) || (end != null && end.before(now))) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("系统对应的征收项目（税种）未生效", "ChecklistImportPlugin_7", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;

			}
			if ("0".equals(maps.get(number).getString("enable"))) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("征收项目（税种）被禁用", "ChecklistImportPlugin_8", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
		}
	}

	/**
	 * 校验征收品目
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateZspm(List<ImportBillData> billDatas, ImportLogger logger) {
		Set<String> zspmNumbers = new HashSet<String>();
		billDatas.stream().forEach(data -> zspmNumbers.add((String) getImportValue(data, "zspm.number")));
		DynamicObjectCollection dyns = TsateDeclareChecklistBusiness.getZspmByNumbers(zspmNumbers);
		Map<String, DynamicObject> maps = dyns.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			String number = (String) getImportValue(data, "zspm.number");
			// zspm is optional. Only a null number skips the row, leaving TEMPKEY_ZSPMID unset so
			// the record gets a null zspm id. Any non-null value, including an empty one, must
			// exist in the loaded map.
			if (number == null)
				continue;
			if (!maps.containsKey(number)) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("系统不存在对应的征收品目", "ChecklistImportPlugin_9", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
			data.getData().put(TEMPKEY_ZSPMID, maps.get(number).getLong("id"));
			Date now = new Date();
			Date start = maps.get(number).getDate("starttime");
			Date end = maps.get(number).getDate("endtime");
			// Same validity window as zsxm, but read from starttime and endtime.
			if (start.after(now) || (end != null && end.before(now))) {// 系统品目未生效 code:10
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("系统对应的征收品目（品目）未生效", "ChecklistImportPlugin_10", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
			if ("0".equals(maps.get(number).getString("enable"))) {// 系统品目被禁用 code:11
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("系统对应的征收品目（品目）被禁用", "ChecklistImportPlugin_11", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
		}
	}

	/**
	 * 校验所属期
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateSkssq(List<ImportBillData> billDatas, ImportLogger logger) {
		// Both period ends are required and must parse, and the start must not be after the end.
		// The start must equal the formatted first day of its month and the end the formatted last
		// day of its month. A start on the 15th fails with code 16, while a start on the 1st with
		// an end on the last day of a later month passes, so multi-month periods are allowed.
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			String qqStr = data.getData().getString("skssqq");
			String qzStr = data.getData().getString("skssqz");
			if (StringUtils.isEmpty(qqStr)) {
				// 所属期起 code:12
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("税款所属期起不能为空", "ChecklistImportPlugin_12", "taxc-tsate-formplugin", new Object[0])).fail();
				;
				continue;
			}
			if (StringUtils.isEmpty(qzStr)) {
				// 所属期止 code:13
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("税款所属期止不能为空", "ChecklistImportPlugin_13", "taxc-tsate-formplugin", new Object[0])).fail();
				;
				continue;
			}
			Date qq, qz;
			try {
				qq = DateUtils.stringToDate(qqStr);
				qz = DateUtils.stringToDate(qzStr);
			} catch (Exception e) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				// 所属期日期格式不正确 code:14
				logger.log(index, ResManager.loadKDString("税款所属期日期格式不正确", "ChecklistImportPlugin_14", "taxc-tsate-formplugin", new Object[0])).fail();
				;
				continue;
			}
			// Equal dates pass; only a start strictly after the end fails.
			if (qq.after(qz)) {
				// 所属期止早于所属期起 code：15
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("税款所属期止应晚于税款所属期起", "ChecklistImportPlugin_15", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
			Date firstDay = DateUtils.getFirstDateOfMonth(qq);
			Date lastDay = DateUtils.getLastDateOfMonth(qz);
			String firstStr = DateUtils.format(firstDay);
			String lastStr = DateUtils.format(lastDay);
			// Comparing the formatted date with the raw text also rejects a string that parses to
			// the right day but is written in a layout other than the one DateUtils.format
			// produces.
			if (!firstStr.equals(qqStr)) {
				// 所属期起应该等于月初第一天 code：16
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("税款所属期起应该等于月初第一天", "ChecklistImportPlugin_16", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
			if (!lastStr.equals(qzStr)) {
				// 所属期止应该等于月末最后一天 code：17
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("税款所属期止应该等于月末最后一天", "ChecklistImportPlugin_17", "taxc-tsate-formplugin", new Object[0]))
						.fail();
				continue;
			}
		}
	}

	/**
	 * 校验申报期限
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateSbqx(List<ImportBillData> billDatas, ImportLogger logger) {
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			// sbqx is required and must parse. The parsed value is discarded here and parsed again
			// in getDynobjByImportdata.
			String sbqxStr = data.getData().getString("sbqx");
			if (StringUtils.isEmpty(sbqxStr)) {
				// 申报期限不能为空 code:18
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("申报期限不能为空", "ChecklistImportPlugin_18", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			try {
				DateUtils.stringToDate(sbqxStr);
			} catch (Exception e) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				// 申报期限日期格式不正确 code:19
				logger.log(index, ResManager.loadKDString("申报期限日期格式不正确", "ChecklistImportPlugin_19", "taxc-tsate-formplugin", new Object[0]))
						.fail();
			}
		}
	}

	/**
	 * 校验申报日期
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateSbrq(List<ImportBillData> billDatas, ImportLogger logger) {
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			// sbrq is optional. An empty value skips the row, and getDynobjByImportdata then
			// leaves the declare date null.
			String sbrqStr = data.getData().getString("sbrq");
			if (StringUtils.isEmpty(sbrqStr))
				continue;
			try {
				DateUtils.stringToDate(sbrqStr);
			} catch (Exception e) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				// 申报日期格式不正确 code:30
				logger.log(index, ResManager.loadKDString("申报日期格式不正确", "ChecklistImportPlugin_30", "taxc-tsate-formplugin", new Object[0]))
						.fail();
			}
		}
	}

	/**
	 * 校验申报状态
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateDeclareStatus(List<ImportBillData> billDatas, ImportLogger logger) {
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			String sbzt = data.getData().getString("sbzt");
			if (StringUtils.isEmpty(sbzt)) {
				// 申报状态不能为空 code:20
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("申报状态不能为空", "ChecklistImportPlugin_20", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			// The allowed values come from a localized comma-joined string, and membership is a
			// substring search in it, so the check follows the current language's text.
			// getDynobjByImportdata maps "已申报" to "1" and any other accepted text to "0".
			String zts = ResManager.loadKDString("未申报,已申报", "ChecklistImportPlugin_21", "taxc-tsate-formplugin", new Object[0]);
			if (zts.indexOf(sbzt) == -1) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				// 申报状态不正确 code:22
				logger.log(index, ResManager.loadKDString("申报状态不正确", "ChecklistImportPlugin_22", "taxc-tsate-formplugin", new Object[0])).fail();
			}
		}
	}

	/**
	 * 校验缴款状态
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validatePayStatus(List<ImportBillData> billDatas, ImportLogger logger) {
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			String jkzt = data.getData().getString("jkzt");
			if (StringUtils.isEmpty(jkzt)) {
				// 缴款状态不能为空 code:23
				data.getData().put(TEMPKEY_VALIDATE, false);
				logger.log(index, ResManager.loadKDString("缴款状态不能为空", "ChecklistImportPlugin_23", "taxc-tsate-formplugin", new Object[0])).fail();
				continue;
			}
			// Same substring check for pay status. getDynobjByImportdata maps "无需缴款" to "2", "已缴款"
			// to "1" and anything else to "0".
			String zts = ResManager.loadKDString("无需缴款,未缴款,已缴款", "ChecklistImportPlugin_24", "taxc-tsate-formplugin", new Object[0]);
			;
			if (zts.indexOf(jkzt) == -1) {
				data.getData().put(TEMPKEY_VALIDATE, false);
				// 缴款状态不正确 code:25
				logger.log(index, ResManager.loadKDString("缴款状态不正确", "ChecklistImportPlugin_25", "taxc-tsate-formplugin", new Object[0])).fail();
			}
		}
	}

	/**
	 * 校验导入方式
	 *
	 * @param billDatas
	 * @param logger
	 */
	private void validateOptionType(List<ImportBillData> billDatas, ImportLogger logger) {
		// importtype "new" rejects rows already in the database and "override" rejects rows that
		// are not. Any other import type keeps both kinds, and save then adds or updates each row
		// according to its mark.
		Map<String, Object> option = this.ctx.getOption();
		String optype = option.get("importtype").toString();
		for (ImportBillData data : billDatas) {
			if (data.getData().containsKey(TEMPKEY_VALIDATE))
				continue;
			Integer index = data.getStartIndex();
			boolean dbexist = (boolean) data.getData().getOrDefault(TEMPKEY_DBEXIST, false);
			if ("new".equals(optype)) {
				if (dbexist) {
					data.getData().put(TEMPKEY_VALIDATE, false);
					// 数据库已存在该笔记录 code:26
					logger.log(index, ResManager.loadKDString("数据库已存在记录", "ChecklistImportPlugin_26", "taxc-tsate-formplugin", new Object[0]))
							.fail();
				}
			} else if ("override".equals(optype)) {
				if (!dbexist) {
					data.getData().put(TEMPKEY_VALIDATE, false);
					// 数据库不存在该笔记录 code:27
					logger.log(index, ResManager.loadKDString("数据库不存在记录", "ChecklistImportPlugin_27", "taxc-tsate-formplugin", new Object[0]))
							.fail();
				}
			}
		}
	}

	/**
	 * 查询指定权限有权限的组织
	 *
	 * @return 组织id列表
	 */
	private Set<Long> getPerOrg() {
		// A null permission result gives an empty set. When the user has all-org permission, the
		// set is instead every bastax_taxorg marked istaxpayer with status "1", read as org ids.
		List<Long> ids = new ArrayList<Long>();
		HasPermOrgResult tsate = PermissionUtils.getAllPermOrgsByUserId("tsate",
				"tsate_declare_checklist", SBSX_IMPORT_PER, RequestContext.get().getCurrUserId());
		if (tsate != null) {
			if (!tsate.hasAllOrgPerm()) {
				ids.addAll(tsate.getHasPermOrgs());
			} else {
				QFilter qFilter = new QFilter("istaxpayer", "=", Boolean.TRUE);
				qFilter.and(new QFilter("status", "=", "1"));
				DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg",
						"org.id as id", new QFilter[] { qFilter });
				ids.addAll(taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList()));
			}
		}
		Set<Long> orgs = new HashSet<Long>();
		orgs.addAll(ids);
		return orgs;
	}

	/**
	 * 导入新增的行为
	 *
	 * @param importDatas
	 * @param logger
	 * @return
	 */
	private List<Map<String, Object>> addByImportData(List<ImportBillData> importDatas, ImportLogger logger) {
		// All rows are saved in one batch through SaveServiceHelper.save, then each row is
		// reported as a success with a null id, in the order of importDatas.
		List<Map<String, Object>> result = new ArrayList<>();
		List<DynamicObject> datas = new ArrayList<>(8);
		for (ImportBillData item : importDatas) {
			DynamicObject obj = getDynobjByImportdata(item);
			datas.add(obj);
		}
		SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
		importDatas.forEach(item -> {
			Integer index = item.getStartIndex();
			result.add(genImportResult(null, index, true, ResManager.loadKDString("新增成功", "ChecklistImportPlugin_28", "taxc-tsate-formplugin", new Object[0])));
		});
		return result;
	}

	/**
	 * 导入更新的行为
	 *
	 * @param importDatas
	 * @param logger
	 * @return
	 */
	private List<Map<String, Object>> updateByImportData(List<ImportBillData> importDatas, ImportLogger logger) {
		// Works like the add path but calls SaveServiceHelper.update, relying on each object
		// carrying the existing record id from TEMPKEY_DBID.
		List<Map<String, Object>> result = new ArrayList<>();
		List<DynamicObject> datas = new ArrayList<>(8);
		for (ImportBillData item : importDatas) {
			DynamicObject obj = getDynobjByImportdata(item);
			datas.add(obj);
		}
		SaveServiceHelper.update(datas.toArray(new DynamicObject[0]));
		importDatas.forEach(item -> {
			Integer index = item.getStartIndex();
			result.add(genImportResult(null, index, true, ResManager.loadKDString("更新成功", "ChecklistImportPlugin_29", "taxc-tsate-formplugin", new Object[0])));
		});
		return result;
	}

	/**
	 * 将导入数据转换为对应数据实体
	 * 
	 * @param item 导入数据
	 * @return 导入数据实体
	 */
	private DynamicObject getDynobjByImportdata(ImportBillData item) {
		// The id is null for rows with no database match, so newInstance builds a new record; for
		// matched rows it carries the existing id that the update path needs.
		Long id = item.getData().getLong(TEMPKEY_DBID);
		Long orgId = item.getData().getLong(TEMPKEY_ORGID);
		Long taxorgId = item.getData().getLong(TEMPKEY_TAXORGID);
		String sbsx = item.getData().getString("sbsx");
		Long zsxmId = item.getData().getLong(TEMPKEY_ZSXMID);
		Long zspmId = item.getData().getLong(TEMPKEY_ZSPMID);
		Date ssqq = DateUtils.stringToDate(item.getData().getString("skssqq"));
		Date ssqz = DateUtils.stringToDate(item.getData().getString("skssqz"));
		Date sbqx = DateUtils.stringToDate(item.getData().getString("sbqx"));
		Date sbrq = null;
		String sbrqStr = item.getData().getString("sbrq");
		if (StringUtils.isNotEmpty(sbrqStr)) {
			sbrq = DateUtils.stringToDate(sbrqStr);
		}
		String declareStatus = item.getData().getString("sbzt");
		switch (declareStatus) {
		case "已申报":
			declareStatus = "1";
			break;
		default:
			declareStatus = "0";
			break;
		}
		String payStatus = item.getData().getString("jkzt");
		switch (payStatus) {
		case "无需缴款":
			payStatus = "2";
			break;
		case "已缴款":
			payStatus = "1";
			break;
		default:
			payStatus = "0";
			break;
		}
		// Source is fixed at "2" for every imported record; the creator and operate time are the
		// current user and the current moment.
		String source = "2";
		Long createor = RequestContext.get().getCurrUserId();
		Date operateTime = new Date();
		return TsateDeclareChecklistBusiness.newInstance(id, orgId, taxorgId, sbsx, zsxmId, zspmId, ssqq, ssqz, sbqx,
				sbrq, declareStatus, payStatus, source, createor, operateTime);
	}

	/**
	 * 获取导入值
	 * 
	 * @param billData
	 * @param path 以"."分隔的字段路径
	 * @return
	 */
	private Object getImportValue(ImportBillData billData, String path) {
		// Walks the row data one path segment at a time while the current value is a JSONObject;
		// e.g. "org.number" reads data.get("org") and then .get("number"). If a value along the
		// way is not a JSONObject the walk stops and returns it, and a missing segment yields
		// null.
		String[] nodePath = path.split("\\.");
		Object temp = billData.getData();
		for (int i = 0; i < nodePath.length && temp instanceof JSONObject; i++) {
			JSONObject json = (JSONObject) temp;
			temp = json.get(nodePath[i]);
		}
		return temp;
	}

	/**
	 * 组装导入结果的数据（平台预定义）
	 * 
	 * @param id
	 * @param index
	 * @param success
	 * @param message
	 * @return
	 */
	private Map<String, Object> genImportResult(Long id, Integer index, Boolean success, String message) {
		// The keys id, dindex, success and message make up the per-row result structure; save
		// later overwrites dindex with the result's position.
		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("dindex", index);
		map.put("success", success);
		map.put("message", message);
		return map;
	}
}
