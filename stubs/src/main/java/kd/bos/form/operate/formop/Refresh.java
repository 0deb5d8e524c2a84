package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

/**
 * 替身：苍穹平台“刷新”操作。
 */
public class Refresh extends AbstractOperate {
}
