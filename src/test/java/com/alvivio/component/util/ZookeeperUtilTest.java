/*
 * Starts a real ZooKeeper server on loopback and tests ZookeeperUtil's static znode operations
 * through one create, read, update and recursive delete sequence. startZookeeper is public so
 * other tests, such as the disconf test, can reuse it. It sets zookeeper.address before
 * ZookeeperUtil is constructed, and that property points the utility at this server. The shared
 * ZooKeeper handle is closed before the server stops.
 */
package com.alvivio.component.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZookeeperUtilTest {

	private static ServerCnxnFactory zookeeperServer;

	private static ZookeeperUtil zookeeperUtil;

	/**
	 * Starts a real ZooKeeper server on a free loopback port and points zookeeper.address at it.
	 */
	public static ServerCnxnFactory startZookeeper() throws Exception {
		File dir = Files.createTempDirectory("zookeeper").toFile();
		// Port 0 picks a free port; at most 60 client connections are allowed.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		// Snapshots and logs share one temp folder; 2000 ms is the tick time.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		System.setProperty("zookeeper.address", "127.0.0.1:" + factory.getLocalPort());
		return factory;
	}

	@BeforeClass
	public static void start() throws Exception {
		zookeeperServer = startZookeeper();
		// Built after the address property is set and before any static method is called.
		zookeeperUtil = new ZookeeperUtil();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The client closes before the server, so it does not keep retrying a stopped server.
		zookeeperUtil.getZK().close();
		zookeeperServer.shutdown();
	}

	@Test
	public void znodesAreCreatedReadUpdatedAndDeletedRecursively() {
		assertTrue(ZookeeperUtil.addZnode("/loan", "v1"));
		// Adding an existing node returns false and keeps the old data, so "v1" is still read
		// next.
		assertFalse(ZookeeperUtil.addZnode("/loan", "v2"));
		assertEquals("v1", ZookeeperUtil.getZNodeData("/loan"));
		// A missing node reads as null rather than throwing.
		assertNull(ZookeeperUtil.getZNodeData("/missing"));

		assertTrue(ZookeeperUtil.updateZnode("/loan", "v3"));
		assertEquals("v3", ZookeeperUtil.getZNodeData("/loan"));
		// Updating a missing node returns false instead of creating it.
		assertFalse(ZookeeperUtil.updateZnode("/missing", "v3"));

		assertTrue(ZookeeperUtil.addZnode("/loan/plan", "p"));
		assertTrue(ZookeeperUtil.addZnode("/loan/plan/month", "m"));
		// Deleting "/loan" removes its children first; both "/loan" and "/loan/plan/month" are
		// gone afterwards.
		assertTrue(ZookeeperUtil.delZNode("/loan"));
		assertNull(ZookeeperUtil.getZNodeData("/loan"));
		assertNull(ZookeeperUtil.getZNodeData("/loan/plan/month"));
		// A second delete of the same path returns false.
		assertFalse(ZookeeperUtil.delZNode("/loan"));
	}
}
