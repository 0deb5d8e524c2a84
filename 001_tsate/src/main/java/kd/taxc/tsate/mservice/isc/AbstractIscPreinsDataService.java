/*
 * Imports a preset integration resource while an upgrade runs. A subclass supplies name() and a
 * list of classpath paths, and afterExecuteSqlWithResult runs doPreinit. doPreinit reads the first
 * path as UTF-8 text and passes it to the remote "importResource" service of the "isc"/"iscb" app.
 * Each failure is gathered into a message prefixed with name(), and the outcome is copied into an
 * UpgradeResult. The getSuccess, getFail and getResult helpers build an UpgradeResult directly
 * from given fields.
 */
package kd.taxc.tsate.mservice.isc;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 将预实例资源导入抽象到此类中，告知子类 只需要实现name() 返回服务名称，dtsPath() 存放dts的相对路径
 * 父类会帮助 保证执行完dts资源包的导入，并打印导入日志
 */
public abstract  class AbstractIscPreinsDataService implements IUpgradeService {

    /**
     * Shared by every subclass; entries use this abstract class as the logger name.
     */
    private static Log LOGGER = LogFactory.getLog(AbstractIscPreinsDataService.class);

    /**
     * 服务名称
     * @return
     */
    public abstract String name();

    /**
     * dts文件存放的路径，从classes目录开始的 相对路径
     *  =======例子（ear程序包中的保存如下：）=========
     *  ---- tsate-ear.ear
     *      ---- plugin-lib
     *      ---- taxc-tsate-mservice.jar
     *      ---- classes
     *              ---- dts
     *                  ------ 资源.dts
     *  现在要设置的是从 classes目录开始的路径，注意前面不要加/   【dts/资源.dts】
     * @return
     */
    public abstract List<String> dtsPath();

    /**
     * The result starts as failed and becomes successful only when the remote import returns
     * without throwing. The error text begins as name() plus a space, so a service named "A" that
     * fails reads "A " followed by the reason.
     */
    public ApiResult doPreinit(){
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        StringBuilder error = new StringBuilder(name());
        error.append(" ");

        LOGGER.info(name() + ResManager.loadKDString(" step1 获取dts资源","AbstractIscPreinsDataService_0", "taxc-tsate-mservice", new Object[0]));

        // A null or empty list fails the import. Otherwise only element 0 is read and any further
        // paths are ignored.
        if (dtsPath() == null || dtsPath().size() < 1) {
            error.append(ResManager.loadKDString("dts文件路径不存在,服务名：","AbstractIscPreinsDataService_1", "taxc-tsate-mservice", new Object[0])).append(name());
        }else {
            String dtsPath = dtsPath().get(0);
            LOGGER.info(ResManager.loadKDString("资源路径：","AbstractIscPreinsDataService_2", "taxc-tsate-mservice", new Object[0])+dtsPath);
            // readTextResource returns an empty string when the resource is missing, so a wrong
            // path lands in the empty-content branch below rather than throwing.
            String dtsContent = readTextResource(dtsPath);
            if(StringUtils.isEmpty(dtsContent)) {
                error.append(ResManager.loadKDString("tsate 预置集成云数据 dts文件为空,服务名：","AbstractIscPreinsDataService_3", "taxc-tsate-mservice", new Object[0])).append(name());
            }else {
                LOGGER.info(ResManager.loadKDString("资源读取成功（文本长度：","AbstractIscPreinsDataService_4", "taxc-tsate-mservice", new Object[0])+dtsContent.length()+")");

                try {
                    LOGGER.info(name() + ResManager.loadKDString(" step2 调用集成云微服务导入资源","AbstractIscPreinsDataService_5", "taxc-tsate-mservice", new Object[0]));
                    // The service's return value is ignored; success means only that no exception
                    // reached this method.
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResource",
                            new Object[]{dtsContent});

                    result.setSuccess(true);
                    LOGGER.info(ResManager.loadKDString("导入完成","AbstractIscPreinsDataService_6", "taxc-tsate-mservice", new Object[0]));

                } catch (Exception e) {
                    // Appends the exception message, which may be null, to the error text that
                    // becomes the result message.
                    error.append(e.getMessage());
                    LOGGER.error(e.getMessage());
                }
            }

        }

        // A failure returns the collected error text; a success returns name() plus the localized
        // success note.
        if (!result.getSuccess()) {
            result.setMessage(error.toString());
        }else {
            result.setMessage(name() + ResManager.loadKDString(" 执行成功","AbstractIscPreinsDataService_10", "taxc-tsate-mservice", new Object[0]));
        }

        return result;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult up=new UpgradeResult();
        ApiResult doResult = doPreinit();

        // The message is copied to the log in both branches; only the success flag differs.
        if(!doResult.getSuccess()) {
            up.setSuccess(false);
            up.setLog(doResult.getMessage());
        }else {
            up.setSuccess(true);
            up.setLog(doResult.getMessage());
        }

        LOGGER.info(ResManager.loadKDString("输出结果","AbstractIscPreinsDataService_11", "taxc-tsate-mservice", new Object[0])+ JSON.toJSONString(up));

        return up;
    }

    /**
     * 安全读取资源文本文件（自动关闭流）
     * 通过当前类的类加载器获取资源
     *
     * @param resourcePath 资源路径
     * @return 文件完整内容的字符串，异常时会有打印日志并返回已读取的内容
     */
    public String readTextResource(String resourcePath) {
        StringBuilder content = new StringBuilder();

        // Loads the resource through the class loader, so the path is relative to the classes root
        // without a leading slash. requireNonNull throws when the resource is absent, and the
        // catch below handles that.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(this.getClass().getClassLoader().getResource(resourcePath)).openStream(), StandardCharsets.UTF_8))) {
            String str = null;
            while ((str = br.readLine()) != null) {

                // readLine strips line terminators and a "\n" is added after each line, so CRLF
                // files come out with LF and the text always ends in a newline.
                content.append(str).append("\n");
            }
        } catch (Exception e) {
            // The error is logged, not rethrown, so callers get whatever was read before the
            // failure, which is often empty.
            StringBuilder erro=new StringBuilder();
            erro.append(ResManager.loadKDString("tsate集成云dts预置服务-读取资源失败，","AbstractIscPreinsDataService_8", "taxc-tsate-mservice", new Object[0]))
                    .append(ResManager.loadKDString("资源路径：","AbstractIscPreinsDataService_2", "taxc-tsate-mservice", new Object[0]))
                    .append(resourcePath).append("；")
                    .append(ResManager.loadKDString("异常原因：","AbstractIscPreinsDataService_9", "taxc-tsate-mservice", new Object[0]))
                    .append(e.getMessage());
            LOGGER.error(erro.toString());

        }
        return content.toString();
    }

    /**
     * Leaves the error info null.
     */
    public UpgradeResult getSuccess(String log, String el) {
        return getResult(true, log, null, el);
    }

    public UpgradeResult getSuccess(String log, String erroInfo, String el) {
        return getResult(true, log, erroInfo, el);
    }

    public UpgradeResult getFail(String log, String erroInfo, String el) {
        return getResult(false, log, erroInfo, el);
    }

    /**
     * Copies all four arguments into a new UpgradeResult without checking any of them.
     */
    public UpgradeResult getResult(Boolean success, String log, String erroInfo, String el) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setLog(log);
        upgradeResult.setSuccess(success);
        upgradeResult.setErrorInfo(erroInfo);
        upgradeResult.setEl(el);
        return upgradeResult;
    }
}
