package kd.bos.entity.operate.result;

/**
 * 替身：苍穹平台操作的一条错误或校验信息。
 */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
