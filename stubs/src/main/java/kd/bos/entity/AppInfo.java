package kd.bos.entity;

/**
 * 替身：苍穹平台应用信息（应用 id 与编码）。
 */
public class AppInfo {

    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }
}
