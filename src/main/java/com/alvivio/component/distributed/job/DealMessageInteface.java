package com.alvivio.component.distributed.job;

/**
 * 消息处理回调，由使用者实现
 */
public interface DealMessageInteface {

	/**
	 * 处理一条消息
	 * @param msg 消息内容
	 * @return false表示处理失败
	 */
	Boolean dealMsg(String msg);
}
