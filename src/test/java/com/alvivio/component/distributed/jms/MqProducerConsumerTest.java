/*
 * Starts a real RocketMQ name server and broker on loopback, pre-creates the topics and retry
 * topics the tests need, and builds one shared MqProducer. Each test builds its own MqConsumer
 * whose instance name doubles as the consumer group. The consumer feeds message bodies to a
 * Recorder and is destroyed at the end, with a check that it reached SHUTDOWN_ALREADY. The retry
 * tests use Recorder's return value to show that a failed message comes back only when isRetry is
 * on.
 */
package com.alvivio.component.distributed.jms;

import static com.alvivio.component.TestSupport.await;
import static com.alvivio.component.TestSupport.errorOf;
import static com.alvivio.component.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvivio.component.distributed.job.DealMessageInteface;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against a real RocketMQ name server and broker started in-process on loopback ports.
 */
public class MqProducerConsumerTest {

	private static NamesrvController namesrv;
	private static BrokerController broker;
	private static String nameSrvAddress;
	/**
	 * One producer is shared by every test; MqProducer.getProducer() exposes the underlying client
	 * statically, which stop() uses.
	 */
	private static MqProducer producer;

	/**
	 * The broker also listens on its port minus 2, so both must be free.
	 */
	private static int freeBrokerPort() throws IOException {
		// Loops until it finds a port whose neighbour two below is free too; a port whose
		// neighbour is taken is simply skipped.
		while (true) {
			int port = freePort();
			// The probe socket is closed on return, which leaves port - 2 free for the broker to
			// bind.
			try (ServerSocket fastPort = new ServerSocket(port - 2)) {
				return port;
			} catch (IOException taken) {
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// The remoting client and server read this property to decide which protocol version they
		// announce.
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		String dir = Files.createTempDirectory("rocketmq").toString();
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(dir + "/kvConfig.json");
		namesrvConfig.setConfigStorePath(dir + "/namesrv.properties");
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(freePort());
		namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();
		nameSrvAddress = "127.0.0.1:" + namesrvNetty.getListenPort();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setNamesrvAddr(nameSrvAddress);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(freeBrokerPort());
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(dir + "/store");
		storeConfig.setStorePathCommitLog(dir + "/store/commitlog");
		// Sets a 16 MiB size for each mapped commit-log file.
		storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		storeConfig.setHaListenPort(freePort());
		// A single delay level of 1 s makes consumer redeliveries return about one second after a
		// failure; deliveriesOfFailure relies on this.
		storeConfig.setMessageDelayLevel("1s");
		broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
		assertTrue(broker.initialize());
		broker.start();
		// Retry topics are named "%RETRY%" plus the consumer group, so these names must match the
		// groups used by consumer() calls below.
		for (String topic : new String[] { "loan-plain", "loan-order", "loan-retry", "%RETRY%plain-group",
				"%RETRY%retry-true-false", "%RETRY%retry-false-false" }) {
			// 4 read queues, 4 write queues and permission 6, which in RocketMQ means readable and
			// writable.
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
		}
		// Registers the topics with the name server at once, so the producer and consumers find
		// routes without waiting for the next heartbeat.
		broker.registerBrokerAll(true, false, true);

		producer = new MqProducer();
		producer.setInstanceName("loan-producer");
		producer.setNameSrvAddress(nameSrvAddress);
		producer.init();
	}

	@AfterClass
	public static void stop() {
		producer.destroy();
		// destroy must really shut down the client; checking its service state proves it.
		assertEquals(ServiceState.SHUTDOWN_ALREADY, MqProducer.getProducer().getDefaultMQProducerImpl().getServiceState());
		broker.shutdown();
		namesrv.shutdown();
	}

	/**
	 * Records every body; answers false the first time it sees a body that starts with "fail".
	 */
	private static class Recorder implements DealMessageInteface {
		final List<String> received = Collections.synchronizedList(new ArrayList<>());

		@Override
		public Boolean dealMsg(String msg) {
			received.add(msg);
			// Returns false only on the first sight of a body starting with "fail". For example,
			// "fail-x" arriving once gives frequency 1 and false; on redelivery the frequency is 2
			// and the result is true.
			return !(msg.startsWith("fail") && Collections.frequency(received, msg) == 1);
		}
	}

	/**
	 * The group name is also set as the instance name, so each consumer joins its own consumer
	 * group.
	 */
	private static MqConsumer consumer(String group, String topic, boolean order, boolean retry, Recorder deal)
			throws Exception {
		MqConsumer consumer = new MqConsumer();
		consumer.setInstanceName(group);
		consumer.setNameSrvAddress(nameSrvAddress);
		consumer.setTopicName(topic);
		consumer.setIsOrder(order);
		consumer.setIsRetry(retry);
		consumer.setDeal(deal);
		consumer.init();
		return consumer;
	}

	private static void destroy(MqConsumer consumer) {
		consumer.destroy();
		assertEquals(ServiceState.SHUTDOWN_ALREADY, consumer.getConsumer().getDefaultMQPushConsumerImpl().getServiceState());
	}

	@Test
	public void unorderedMessagesReachConcurrentConsumer() throws Exception {
		Recorder deal = new Recorder();
		MqConsumer consumer = consumer("plain-group", "loan-plain", false, false, deal);
		for (String msg : new String[] { "还款计划1", "还款计划2", "还款计划3" }) {
			assertTrue(producer.sendWithOutOrder("loan-plain", msg));
		}
		// Unordered consumption may reorder messages, so the test checks only that all three
		// arrived.
		await(() -> deal.received.containsAll(Arrays.asList("还款计划1", "还款计划2", "还款计划3")), "three messages");
		destroy(consumer);
	}

	@Test
	public void orderedMessagesArriveInSendOrder() throws Exception {
		Recorder deal = new Recorder();
		MqConsumer consumer = consumer("order-group", "loan-order", true, false, deal);
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			sent.add("期数" + i);
			// All eight messages use the same order key 7L, which strict arrival in send order
			// relies on.
			assertTrue(producer.sendOrder("loan-order", "期数" + i, 7L));
		}
		await(() -> deal.received.size() >= sent.size(), "eight messages");
		// Equality with the sent list checks both the count and the exact order.
		assertEquals(sent, deal.received);
		destroy(consumer);
	}

	/**
	 * Sends a failing message and a good one; gives the delivery count of the failing one.
	 */
	private static int deliveriesOfFailure(boolean order, boolean retry) throws Exception {
		Recorder deal = new Recorder();
		// For example order=false and retry=true give "retry-true-false", matching the retry
		// topics created in start().
		String group = "retry-" + retry + "-" + order;
		MqConsumer consumer = consumer(group, "loan-retry", order, retry, deal);
		String failing = "fail-" + group;
		// The failing message is sent before the good one, with the same order key, so both go the
		// same way.
		assertTrue(producer.sendOrder("loan-retry", failing, 1L));
		assertTrue(producer.sendOrder("loan-retry", "ok-" + group, 1L));
		if (retry) {
			// With retry on, a second delivery of the failing body proves the redelivery.
			await(() -> Collections.frequency(deal.received, failing) >= 2, "redelivery of " + failing);
		} else {
			// Without retry, the good message's arrival shows the failing one was already handled
			// and not blocking the queue.
			await(() -> deal.received.contains("ok-" + group), "ok-" + group);
			// A redelivery would come back after the 1 s delay level.
			Thread.sleep(3000);
		}
		destroy(consumer);
		// The count is taken after destroy, so no delivery can arrive later and change it.
		return Collections.frequency(deal.received, failing);
	}

	@Test
	public void failedMessageIsRedeliveredOnlyWithRetry() throws Exception {
		assertTrue(deliveriesOfFailure(false, true) >= 2);
		assertTrue(deliveriesOfFailure(true, true) >= 2);
		// Without retry, the false result is not followed by a redelivery, so the failing body is
		// seen exactly once.
		assertEquals(1, deliveriesOfFailure(false, false));
		assertEquals(1, deliveriesOfFailure(true, false));
	}

	@Test
	public void initRefusesNameServerThatAcceptsNoConnection() throws Exception {
		// Nothing listens on a free port, so both init calls fail the connectivity check with the
		// same "IP:...连接异常" message.
		String dead = "127.0.0.1:" + freePort();
		MqProducer deadProducer = new MqProducer();
		deadProducer.setNameSrvAddress(dead);
		MqConsumer deadConsumer = new MqConsumer();
		deadConsumer.setNameSrvAddress(dead);
		assertEquals("IP:" + dead + "连接异常", errorOf(deadProducer::init));
		assertEquals("IP:" + dead + "连接异常", errorOf(deadConsumer::init));
	}
}
