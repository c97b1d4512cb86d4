/*
 * Starts a RocketMQ push consumer on one topic and passes each message body, as a String, to the
 * configured DealMessageInteface. The setters must be called before init, which probes the
 * name-server addresses, builds the consumer, subscribes to every tag of topicName, registers an
 * orderly or a concurrent listener according to isOrder, and starts it. In both listeners, a false
 * result or an exception from dealMsg is logged. With isRetry set, the batch is then handed back
 * for redelivery, and otherwise it is acknowledged as consumed. destroy shuts the consumer down.
 */
package com.alvivio.component.distributed.jms;

import com.alvivio.component.constant.SymbolConstant;
import com.alvivio.component.distributed.job.DealMessageInteface;
import com.alvivio.component.util.NetState;

import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqConsumer {
	private static final Logger logger = LoggerFactory.getLogger(MqConsumer.class);
	
	/**
	 * Created by init and shared by the listener and destroy.
	 */
	DefaultMQPushConsumer consumer = null;
	//唯一标识符
	private String instanceName;
	//address：端口号中间分号隔开
	private String nameSrvAddress;
	//队列名称
	private String topicName;
	//是否顺序消息
	private Boolean isOrder=false;
	//回调对象
	private DealMessageInteface deal;
	//是否重试
	private Boolean isRetry = false;
	public String getNameSrvAddress() {
		return nameSrvAddress;
	}
	public void setNameSrvAddress(String nameSrvAddress) {
		this.nameSrvAddress = nameSrvAddress;
	}	
	public Boolean getIsRetry() {
		return isRetry;
	}
	public void setIsRetry(Boolean isRetry) {
		this.isRetry = isRetry;
	}
	public Boolean getIsOrder() {
		return isOrder;
	}
	public void setIsOrder(Boolean isOrder) {
		this.isOrder = isOrder;
	}
	public DealMessageInteface getDeal() {
		return deal;
	}
	public void setDeal(DealMessageInteface deal) {
		this.deal = deal;
	}
	
	public String getTopicName() {
		return topicName;
	}
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	public DefaultMQPushConsumer getConsumer() {
		return consumer;
	}
	public void setConsumer(DefaultMQPushConsumer consumer) {
		this.consumer = consumer;
	}
	public String getInstanceName() {
		return instanceName;
	}
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	public void init() throws Exception {
		try {
			// 检查地址是否可访问
			NetState.testTcpConnect(nameSrvAddress, SymbolConstant.SEMICOLON);
			consumer = new DefaultMQPushConsumer();
			// The consumer group and the client instance name are both set from instanceName.
			consumer.setConsumerGroup(instanceName);
			consumer.setInstanceName(instanceName);
			consumer.setNamesrvAddr(nameSrvAddress);
			// Applies when the group has no stored offset: the consumer then starts from the
			// earliest message the broker still keeps, not just new ones.
			consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
			// 批量消费最大条数
			consumer.setConsumeMessageBatchMaxSize(1);
			consumer.subscribe(topicName, "*");
			if(isOrder) {
				//顺序消息
				consumer.registerMessageListener(new MessageListenerOrderly() {
					@Override
					public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
						// With auto-commit, the offset is committed after a SUCCESS return.
						context.setAutoCommit(true);
						for (MessageExt msg : msgs) {
							try {
								// The body is decoded with the platform default charset, matching
								// MqProducer's getBytes only when both sides share that default.
								Boolean dealResult = deal.dealMsg(new String(msg.getBody()));
								// A null result counts as success, and only an explicit false is
								// treated as a failure.
								if (null != dealResult && !dealResult) {
									logger.error("MQ客户端消费错误,topic={},message={}", topicName, new String(msg.getBody()));
									if (isRetry) {
										// Pauses this queue and redelivers the same message later,
										// which keeps the order within the queue.
										return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
									}
								}
							} catch (Exception e) {
								logger.error("MQ客户端消费错误,topic={},{}", topicName, e);
								if (isRetry) {
									return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
								}
							}
						}
						return ConsumeOrderlyStatus.SUCCESS;
					}
				});				
			}else{
				//非顺序消息
				consumer.registerMessageListener(new MessageListenerConcurrently() {
					@Override
					public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
							ConsumeConcurrentlyContext context) {
						for (MessageExt msg : msgs) {
							try {
								Boolean dealResult = deal.dealMsg(new String(msg.getBody()));
								if (null != dealResult && !dealResult) {
									logger.error("MQ客户端消费错误,topic={},message={}", topicName, new String(msg.getBody()));
									if (isRetry) {
										// The message is sent back for later redelivery. Without
										// isRetry, failures fall through to CONSUME_SUCCESS and
										// the message is not redelivered.
										return ConsumeConcurrentlyStatus.RECONSUME_LATER;
									}
								}
							} catch (Exception e) {
								logger.error("MQ客户端消费错误,topic={},{}", topicName, e);
								if (isRetry) {
									return ConsumeConcurrentlyStatus.RECONSUME_LATER;
								}
							}
						}
						return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
					}
				});				
			}
			consumer.start();
		} catch (Exception e) {
			logger.error("mq消费者启动失败", e);
			throw e;
		}
		logger.info("mq消费者启动成功...请使用DealMessageInteface接口实现类处理消息~");
			
	}
	public void destroy() {
		logger.info("mq消费者已关闭...");
		consumer.shutdown();
	}	
}
