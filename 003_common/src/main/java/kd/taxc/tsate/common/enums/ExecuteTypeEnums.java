/*
 * Lists execution task types, each with an upper-case executeType code, a lower-case key and a
 * Long id, and resolves any of the three back to a constant. The two string getters wrap the
 * constant lookups and turn a miss into an empty string, while the valuesOf methods return null on
 * a miss.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ExecuteTypeEnums {

	ZLSB("ZLSB", "directdeclare", 1474509058752231424L),
	ZLJK("ZLJK", "fastpay", 1474509156135334912L),
	SJYZ("SJYZ", "verify", 1478158897171891200L),
	SBJT("SBJT", "sbjt", 1474509899735349248L),
	KKJT("KKJT", "kkjt", 1474510147610327040L),
	WSPZ("WSPZ", "wspz", 1474510267038692352L),
	TBZT("TBZT", "tbzt", 1474510385603524608L),
	SBZF("SBZF", "undo", 1515311838211127296L),
	YYJK("YYJK", "yyjk", 1478127666417688576L),
	LSXZ("LSXZ", "lsxz", 1489098237402113024L),
	QCXZ("QCXZ", "qcxz", 1820373599975259136L),
	SBBFILE("SBBFILE","sbbfile",1624546066894566400L),
    SFZHDXX("SFZHDXX", "sfzhdxx", 1544252917123394560L),
	JKPZFX("JKPZFX", "jkpzfx", 1837815063420201984L),
	CKBGDXZ("CKBGDXZ", "ckbgdxz", 1923265198383559680L),
	/**
	 * This constant's executeType is "SBSXXZ", not its own name, so valuesOfExecuteType("SBQC")
	 * returns null and "SBSXXZ" must be passed instead.
	 */
	SBQC("SBSXXZ", "sbsxxz", 1513647653735701504L),

  ;
	
	private String executeType;
	
	private String key;

	private Long id;
	
	ExecuteTypeEnums(String executeType, String key,Long id) {
		this.executeType = executeType;
		this.key = key;
		this.id = id;
	}

	public String getExecuteType() {
		return executeType;
	}

	public String getKey() {
		return key;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Converts an executeType to its key; for example "ZLSB" gives "directdeclare", and an unknown
	 * or null input gives "".
	 */
	public static String getKeyByExecuteType(String executeType) {
		ExecuteTypeEnums type = valuesOfExecuteType(executeType);
		return type == null ? "" : type.getKey();
	}

	public static String getExcuteTypeByKey(String key) {
		ExecuteTypeEnums type = valuesOfKey(key);
		return type == null ? "" : type.getExecuteType();
	}

	/**
	 * Calls equals on each constant's key, so a null key matches nothing and returns null.
	 */
	public static ExecuteTypeEnums valuesOfKey(String key) {
		for (ExecuteTypeEnums value : values()) {
			if (value.getKey().equals(key)) {
				return value;
			}
		}
		return null;
	}

	public static ExecuteTypeEnums valuesOfExecuteType(String executeType) {
		for (ExecuteTypeEnums value : values()) {
			if (value.getExecuteType().equals(executeType)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * A null id returns null before the scan. Long.equals compares values, so an id boxed
	 * separately from the stored constant still matches.
	 */
	public static ExecuteTypeEnums valuesOfId(Long id) {
		if(id == null){
			return null;
		}
		Optional<ExecuteTypeEnums>  op = Arrays.stream(ExecuteTypeEnums.values()).filter(e -> e.getId().equals(id)).findFirst();
		return op.isPresent() ? op.get() : null;
	}
}
