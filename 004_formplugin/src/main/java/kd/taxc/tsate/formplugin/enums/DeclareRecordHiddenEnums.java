/*
 * Maps an execution-record task type to the comma-separated columns hidden on the record list.
 * Task types are grouped by what they record: per-report tasks hide period and tax type, file
 * downloads hide the report type, checklist downloads hide everything but the period range,
 * org-level tasks hide all five, and customs downloads keep only the date range.
 */
package kd.taxc.tsate.formplugin.enums;

/**
 * 执行记录列表按任务类型隐藏的列：该类任务不记录的字段
 */
public enum DeclareRecordHiddenEnums {
    /**
     * 按申报表执行的任务：不记录申报所属期、税种
     */
    ZLSB("ZLSB", DeclareRecordHiddenEnums.DECLARE),
    ZLJK("ZLJK", DeclareRecordHiddenEnums.DECLARE),
    TBZT("TBZT", DeclareRecordHiddenEnums.DECLARE),
    YYJK("YYJK", DeclareRecordHiddenEnums.DECLARE),
    SBZF("SBZF", DeclareRecordHiddenEnums.DECLARE),
    LSXZ("LSXZ", DeclareRecordHiddenEnums.DECLARE),
    QCXZ("QCXZ", DeclareRecordHiddenEnums.DECLARE),
    /**
     * 凭证、申报表文件下载：按申报所属期记录，不记录申报表类型
     */
    SBJT("SBJT", "type"),
    KKJT("KKJT", "type"),
    WSPZ("WSPZ", "type"),
    SBBFILE("SBBFILE", "type"),
    /**
     * 申报事项类下载：只记录申报所属期
     */
    SBSXXZ("SBSXXZ", DeclareRecordHiddenEnums.CHECKLIST),
    YQXX("YQXX", DeclareRecordHiddenEnums.CHECKLIST),
    SBJGXX("SBJGXX", DeclareRecordHiddenEnums.CHECKLIST),
    JKJGXX("JKJGXX", DeclareRecordHiddenEnums.CHECKLIST),
    WDTX("WDTX", DeclareRecordHiddenEnums.CHECKLIST),
    WDDB("WDDB", DeclareRecordHiddenEnums.CHECKLIST),
    DJKXX("DJKXX", DeclareRecordHiddenEnums.CHECKLIST),
    /**
     * 按组织执行、不涉及期间与申报表的任务
     */
    XYDJXZ("XYDJXZ", DeclareRecordHiddenEnums.ORG),
    SFZHDXX("SFZHDXX", DeclareRecordHiddenEnums.ORG),
    SJYZ("SJYZ", DeclareRecordHiddenEnums.ORG),
    JKPZFX("JKPZFX", DeclareRecordHiddenEnums.ORG),
    /**
     * 出口报关单下载：按日期区间记录
     */
    CKBGDXZ("CKBGDXZ", "type,sbqj,taxtype.name");

    /**
     * The constants are written with the class name because an enum constant cannot name a static
     * field declared after it by simple name. Being compile-time constant strings, they are
     * already set when the constants are built, so no entry gets null.
     */
    private static final String DECLARE = "sbqj,taxtype.name";
    private static final String CHECKLIST = "skssqq,skssqz,type,taxtype.name";
    private static final String ORG = "skssqq,skssqz,type,sbqj,taxtype.name";

    private final String taskType;
    private final String hiddenColumns;

    DeclareRecordHiddenEnums(String taskType, String hiddenColumns) {
        this.taskType = taskType;
        this.hiddenColumns = hiddenColumns;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getHiddenColumns() {
        return hiddenColumns;
    }

    /**
     * 任务类型要隐藏的列，逗号分隔；未选任务类型或未知类型返回空串（不隐藏）
     */
    public static String getHiddenColumnsByTaskType(String taskType) {
        for (DeclareRecordHiddenEnums value : values()) {
            // Exact, case-sensitive match. For example, SBSXXZ gives
            // "skssqq,skssqz,type,taxtype.name", and null or blank gives "".
            if (value.taskType.equals(taskType)) {
                return value.hiddenColumns;
            }
        }
        return "";
    }
}
