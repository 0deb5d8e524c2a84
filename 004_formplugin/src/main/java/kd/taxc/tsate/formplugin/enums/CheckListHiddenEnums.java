/*
 * Maps a checklist task type to the list columns that task fills. The columns to hide are COLUMNS
 * minus those, returned comma-separated in COLUMNS order.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 申报事项列表按作业（任务类型编码）隐藏的列：该作业下载时不填写的清册字段
 */
public enum CheckListHiddenEnums {
    /**
     * 作业 -> 该作业填写的清册字段
     */
    SBSXXZ("SBSXXZ", "sbsx,zsxm,zspm,skssqq,skssqz,sbqx,sbrq,sbzt,sbjg,jkzt,ybtse,compareresult"),
    YQXX("YQXX", "sbsx,zsxm,zspm,skssqq,skssqz,sbqx,sbzt,sbjg"),
    SBJGXX("SBJGXX", "sbsx,zsxm,zspm,skssqq,skssqz,sbqx,sbzt,sbjg,sbrq,ybtse,ynse,yzpzxh"),
    JKJGXX("JKJGXX", "sbsx,zsxm,zspm,skssqq,skssqz,sbqx,sbzt,sbjg,sbrq,dzsph,jkqx,jkrq,sjje,sksx,skzt,yjse,yzpzxh,znj"),
    WDTX("WDTX", "sbsx,zsxm,zspm,skssqq,skssqz,sbqx,sbzt,sbjg,releasedate"),
    WDDB("WDDB", "sbsx,zsxm,zspm,skssqq,skssqz,sbqx,sbzt,sbjg"),
    DJKXX("DJKXX", "zsxm,zspm,skssqq,skssqz,sbqx,sbzt,jkqx,skssswjgmc,yjse,yzpzzlmc,znj");

    /**
     * 按作业可隐藏的清册列
     */
    private static final List<String> COLUMNS = Arrays.asList("sbsx", "zsxm", "zspm", "skssqq", "skssqz", "sbqx", "sbrq",
            "sbzt", "sbjg", "jkzt", "jkrq", "jkqx", "ybtse", "ynse", "yjse", "sjje", "znj", "releasedate", "dzsph", "yzpzxh",
            "yzpzzlmc", "skssswjgmc", "sksx", "skzt", "compareresult");

    private final String taskType;
    private final String shownColumns;

    CheckListHiddenEnums(String taskType, String shownColumns) {
        this.taskType = taskType;
        this.shownColumns = shownColumns;
    }

    public String getTaskType() {
        return taskType;
    }

    /**
     * 作业要隐藏的列，逗号分隔；未知作业返回空串（不隐藏）
     */
    public static String getHiddenColumnsByTaskType(String taskType) {
        // Matching is exact and case-sensitive. A null or unlisted task type returns "", so no
        // column is hidden.
        for (CheckListHiddenEnums value : values()) {
            if (value.taskType.equals(taskType)) {
                // The copy is needed because removeAll on the fixed-size Arrays.asList list would
                // throw. Example: YQXX fills eight columns, so the other 17 of the 25 are hidden,
                // beginning "sbrq,jkzt,jkrq".
                List<String> hidden = new ArrayList<>(COLUMNS);
                hidden.removeAll(Arrays.asList(value.shownColumns.split(",")));
                return String.join(",", hidden);
            }
        }
        return "";
    }
}
