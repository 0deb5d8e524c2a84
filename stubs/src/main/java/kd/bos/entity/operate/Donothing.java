package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

/**
 * 替身：苍穹平台“空操作”：本身不做事，只触发插件的操作前后事件。
 */
public class Donothing extends AbstractOperate {
}
