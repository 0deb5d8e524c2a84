package kd.bos.service.upgrade;

/**
 * 替身：苍穹平台升级服务接口 kd.bos.service.upgrade.IUpgradeService。
 * 平台在执行完升级 SQL 后调用 afterExecuteSqlWithResult(版本, 迭代, 数据库路由, SQL 文件名)。
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
