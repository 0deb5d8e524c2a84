package kd.bos.bill;

/**
 * 替身：苍穹平台界面状态（新增、修改、查看）。
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
