/*
 * Maps execute types to localized voucher names and checks whether a declaration record and a
 * voucher describe the same filed return file. The String overload falls back to the generic name
 * for unknown codes and otherwise delegates to the enum overload. matchSbbfileRecord uses the
 * SBBFILE name from that overload, so a voucher matches only if its stored name equals the current
 * localized text.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

public class SbpzHelper {
	/**
	 * 根据executeType取凭证name
	 *
	 * @param executeType 执行类型编码
	 * @return 凭证name
	 */
	public static String getPznameByExecuteType(String executeType) {
		ExecuteTypeEnums type = ExecuteTypeEnums.valuesOfExecuteType(executeType);
		if (type == null) {
			// An unrecognised code returns the same generic name as the switch's default branch,
			// so the enum overload is never called with null from here.
			return ResManager.loadKDString("凭证", "SbpzHelper_3", "taxc-tsate-formplugin", new Object[0]);
		}
		return getPznameByExecuteType(ExecuteTypeEnums.valuesOfExecuteType(executeType));
	}

	/**
	 * 根据executeType取凭证name
	 *
	 * @param executeType 执行类型
	 * @return 凭证name
	 */
	public static String getPznameByExecuteType(ExecuteTypeEnums executeType) {
		// Switching on a null enum throws, so direct callers must pass a non-null type. Any
		// constant not listed, such as a new execute type, gets the generic voucher name.
		switch (executeType) {
			case WSPZ:
				return ResManager.loadKDString("申报凭证", "SbpzHelper_0", "taxc-tsate-formplugin", new Object[0]);
			case SBJT:
				return ResManager.loadKDString("申报记录", "SbpzHelper_1", "taxc-tsate-formplugin", new Object[0]);
			case KKJT:
				return ResManager.loadKDString("扣款记录", "SbpzHelper_2", "taxc-tsate-formplugin", new Object[0]);
			case SBBFILE:
				return ResManager.loadKDString("申报表文件", "SbpzHelper_4", "taxc-tsate-formplugin", new Object[0]);
			default:
				return ResManager.loadKDString("凭证", "SbpzHelper_3", "taxc-tsate-formplugin", new Object[0]);
		}
	}

	/**
	 * 判断申报表是否与凭证匹配
	 * 比较条件:
	 * 1.凭证名称为申报表文件, 纳税组织一致;
	 * 2.所属期起止, 申报类型一致, 且凭证数据来源为1
	 *
	 * @return 是否匹配
	 */
	public static boolean matchSbbfileRecord(DynamicObject declareRecord, DynamicObject sbpz) {
		//从凭证中取值
		long pzOrgId = sbpz.getLong("org");
		String pzName = sbpz.getString("name");
		Date pzSkssqq = sbpz.getDate("skssqq");
		Date pzSkssqz = sbpz.getDate("skssqz");
		// The voucher stores its declare type as an id, while the declaration record stores it as
		// a code in "type". Each is therefore resolved through its own lookup before the enum
		// identity check below.
		DeclareTypeEnum pzDeclareType = DeclareTypeEnum.valueOfId(sbpz.getString("declaretype"));
		//从申报表中取值
		long taskOrgId = declareRecord.getLong("org");
		Date taskSkssqq = declareRecord.getDate("skssqq");
		Date taskSkssqz = declareRecord.getDate("skssqz");
		DeclareTypeEnum taskDeclaretype = DeclareTypeEnum.valueOfCode(declareRecord.getString("type"));
		// The period dates are compared by their DateUtils.format text rather than by Date.equals,
		// so two dates match whenever they format the same. The checks short-circuit in order, so
		// the voucher name is tested first and the datasource flag last.
		return getPznameByExecuteType(ExecuteTypeEnums.SBBFILE).equals(pzName)
				&& taskOrgId == pzOrgId
				&& DateUtils.format(taskSkssqq).equals(DateUtils.format(pzSkssqq))
				&& DateUtils.format(taskSkssqz).equals(DateUtils.format(pzSkssqz))
				&& taskDeclaretype == pzDeclareType
				&& ("1").equals(sbpz.getString("datasource"));
	}
}
