/*
 * Sends String messages to RocketMQ through one static DefaultMQProducer that all instances share.
 * init probes the name-server addresses, shuts down any existing producer, configures a new one
 * from this instance's fields and starts it, so the latest init decides the settings every sender
 * uses. Both send methods block until the broker answers and return true only for SEND_OK.
 * sendOrder also routes by an id so that messages with the same id reach the same queue.
 */
package com.alvivio.component.distributed.jms;

import com.alvivio.component.constant.SymbolConstant;
import com.alvivio.component.util.NetState;

import java.util.List;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqProducer {
	private static final Logger logger = LoggerFactory.getLogger(MqProducer.class);
	
    /**
     * Static and replaced by each init, so calling destroy on any instance stops sending for all
     * of them.
     */
    private static DefaultMQProducer producer;
    //生产者名称
	private String instanceName;
	//address：端口号中间分号隔开
	private String nameSrvAddress;
	//失败后的重试次数
	private int retryWhenSendFail=0;
	
	public String getNameSrvAddress() {
		return nameSrvAddress;
	}

	public void setNameSrvAddress(String nameSrvAddress) {
		this.nameSrvAddress = nameSrvAddress;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public static DefaultMQProducer getProducer() {
		return producer;
	}

	public static void setProducer(DefaultMQProducer producer) {
		MqProducer.producer = producer;
	}

	public int getRetryWhenSendFail() {
		return retryWhenSendFail;
	}
	public void setRetryWhenSendFail(int retryWhenSendFail) {
		this.retryWhenSendFail = retryWhenSendFail;
	}

	public void init() throws Exception {
		try {
			// 检查地址是否可访问
			NetState.testTcpConnect(this.nameSrvAddress, SymbolConstant.SEMICOLON);
			if(null == producer) {
				producer = new DefaultMQProducer();
			}else {
				producer.shutdown();
				producer = new DefaultMQProducer();
			}
			producer.setProducerGroup(instanceName);
			producer.setInstanceName(instanceName);
			// 同步send方法发送失败后的重试次数
			producer.setRetryTimesWhenSendFailed(this.retryWhenSendFail);
			producer.setVipChannelEnabled(false);
			producer.setNamesrvAddr(this.nameSrvAddress);
			// When the broker answers with a non-OK store status, the send is retried on another
			// broker.
			producer.setRetryAnotherBrokerWhenNotStoreOK(true);
			// 3秒未返回结果算超时
			producer.setSendMsgTimeout(3000);
			producer.start();
			
		} catch (Exception e) {
			 logger.error("mq生产者启动失败", e);//输出到日志文件
			 throw e;
		}
		logger.info("mq生产者启动成功...");
	}
	
	public boolean sendWithOutOrder(String topicName,String msg) throws Exception {
		Message message = new Message();
		message.setTopic(topicName);
		// Encoded with the platform default charset, which MqConsumer also uses when decoding.
		message.setBody(msg.getBytes());
		SendResult result = producer.send(message);
		if (result.getSendStatus()==SendStatus.SEND_OK) {
			return true;
		}
		return false;
	}

	public boolean sendOrder(String topicName,String msg,long uniqueId) throws Exception {
		Message message = new Message();
		message.setTopic(topicName);
		message.setBody(msg.getBytes());
		SendResult result = producer.send(message, new MessageQueueSelector() {
			@Override
			public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
				// Picks a queue as uniqueId modulo the queue count, for example id 7 with 4 queues
				// gives queue 3. The id must be non-negative, since -5 % 4 is -1 and mqs.get would
				// throw.
				long tmp=Long.valueOf(String.valueOf(arg));					
				int index = (int) (tmp % mqs.size() );
				return mqs.get(index);
			}
		}, uniqueId);
		if (result.getSendStatus()==SendStatus.SEND_OK) {
			return true;
		}
		return false;
	}
	/**
	 * Stops the shared producer, and sends fail after this until init runs again.
	 */
	public void destroy(){
		producer.shutdown();
		logger.info("mq生产者已停止...");
	}
}
