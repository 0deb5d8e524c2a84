package kd.bos.form;

/**
 * 替身：苍穹平台前端指令代理接口（向浏览器发指令，如下载）。
 */
public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
