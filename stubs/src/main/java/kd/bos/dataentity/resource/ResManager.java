/*
 * Returns the description unchanged and ignores the other arguments, where the platform looks the
 * text up per language.
 */
package kd.bos.dataentity.resource;

/**
 * 替身：苍穹平台的多语言资源管理。单语言运行，直接返回中文原文。
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return description;
    }
}
