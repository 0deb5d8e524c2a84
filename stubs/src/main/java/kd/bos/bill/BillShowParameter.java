package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * 替身：苍穹平台单据界面打开参数：在表单参数之上带单据主键。
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString() + ", pkId=" + pkId;
    }
}
