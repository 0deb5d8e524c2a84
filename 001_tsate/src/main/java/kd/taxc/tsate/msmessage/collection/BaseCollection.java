package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 申报报文数据采集：按消息选项采集模板数据
 */
public interface BaseCollection {

    /**
     * 采集数据
     *
     * @param message 消息选项
     * @return 模板数据
     */
    Map<Object, Object> doBusiness(MessageSend message);
}
