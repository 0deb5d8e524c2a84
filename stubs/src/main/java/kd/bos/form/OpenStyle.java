package kd.bos.form;

/**
 * 替身：苍穹平台界面打开样式（打开方式）。
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
