package kd.taxc.tsate.common.upgrade;

/**
 * 税企直连数据升级任务：由升级页面按类名加载并执行。
 */
public interface ITsateUpgradService {

    /**
     * 升级说明（执行前确认用）
     */
    String getExplain();

    /**
     * 执行升级
     *
     * @param taskId 升级任务编号
     */
    void upgrade(String taskId);

    /**
     * 查询升级结果
     *
     * @param taskId 升级任务编号
     */
    UpgradeResult getResult(String taskId);
}
