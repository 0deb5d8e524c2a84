/*
 * Contract for pushing an already generated message out through a transport.
 */
package kd.taxc.tsate.msmessage.out;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * 消息发送适配器：发送已生成的报文，失败时把原因写入 errormsg（成功保持 success）
 */
public interface BaseOutAdapter {

    void send(MessageSend message);
}
