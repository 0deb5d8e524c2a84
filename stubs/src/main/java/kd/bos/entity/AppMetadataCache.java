package kd.bos.entity;

/**
 * 替身：苍穹平台应用元数据缓存。替身中应用 id 即应用编码。
 */
public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
