/*
 * Checks that CustomPropertyConfigurer reads its values from the disconf centre and follows later
 * changes. The setup order matters: ZooKeeper starts first and publishes zookeeper.address.
 * DisconfStandIn is then built from that address and from a temp folder holding the served
 * properties file. Its host goes into disconf.conf_server_host before the Spring context boots the
 * two disconf beans. The test rewrites the served file and then changes the file's znode, which
 * makes the client fetch the file again.
 */
package com.alvivio.component.distributed.disconf;

import static com.alvivio.component.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvivio.component.util.ZookeeperUtil;
import com.alvivio.component.util.ZookeeperUtilTest;
import com.baidu.disconf.client.DisconfMgrBean;
import com.baidu.disconf.client.DisconfMgrBeanSecond;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import stubs.DisconfStandIn;

/**
 * Runs in a JVM of its own (Surefire does not reuse forks): the disconf client keeps its state for
 * the whole JVM.
 */
public class CustomPropertyConfigurerTest {

	private static ServerCnxnFactory zookeeperServer;
	private static DisconfStandIn disconf;
	private static AnnotationConfigApplicationContext context;
	private static Path served;

	/**
	 * The Spring configuration of an application that uses this library.
	 */
	@Configuration
	static class Application {
		/**
		 * The destroy method releases the disconf client when the context closes in stop().
		 */
		@Bean(destroyMethod = "destroy")
		static DisconfMgrBean disconfMgrBean() {
			DisconfMgrBean bean = new DisconfMgrBean();
			bean.setScanPackage("com.alvivio.component.distributed.disconf");
			// Only the custom properties file is registered, so that file is the one the centre
			// serves and watches.
			bean.setFileList(Collections.singleton(CustomPropertyConfigurer.CUSTOM_PROP_FILE_NAME));
			return bean;
		}

		/**
		 * The second-phase bean needs its init to run after the first bean has scanned, which
		 * Spring does when it calls init on the created bean.
		 */
		@Bean(initMethod = "init", destroyMethod = "destroy")
		DisconfMgrBeanSecond disconfMgrBeanSecond() {
			return new DisconfMgrBeanSecond();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Must come first, because startZookeeper sets the zookeeper.address property read on the
		// next lines.
		zookeeperServer = ZookeeperUtilTest.startZookeeper();
		Path folder = Files.createTempDirectory("disconf");
		served = folder.resolve(CustomPropertyConfigurer.CUSTOM_PROP_FILE_NAME);
		// Two keys are written so that getValues can be compared with a full map, not just one
		// entry.
		Files.write(served, "loan.rate=0.05\nloan.limit=36\n".getBytes(StandardCharsets.UTF_8));
		disconf = new DisconfStandIn(folder, System.getProperty("zookeeper.address"));
		// Has to be set before the context is created; otherwise the disconf beans would not find
		// the server when they start.
		System.setProperty("disconf.conf_server_host", disconf.getHost());
		context = new AnnotationConfigApplicationContext(Application.class);
	}

	@AfterClass
	public static void stop() {
		// The context closes first so that the beans' destroy methods still reach live servers;
		// ZooKeeper shuts down last.
		context.close();
		disconf.close();
		zookeeperServer.shutdown();
	}

	@Test
	public void valuesComeFromTheCentreAndFollowItsChanges() throws Exception {
		assertEquals("0.05", CustomPropertyConfigurer.getValue("loan.rate"));
		// A key absent from the file yields null rather than an exception.
		assertNull(CustomPropertyConfigurer.getValue("loan.missing"));
		Map<String, Object> expected = new HashMap<>();
		expected.put("loan.rate", "0.05");
		expected.put("loan.limit", "36");
		assertEquals(expected, CustomPropertyConfigurer.getValues());

		// The file is rewritten before the znode changes, so the refetch triggered next already
		// sees rate 0.06.
		Files.write(served, "loan.rate=0.06\nloan.limit=36\n".getBytes(StandardCharsets.UTF_8));
		// An instance is built before the static ZookeeperUtil methods are used, as
		// ZookeeperUtilTest does as well.
		new ZookeeperUtil();
		assertTrue(ZookeeperUtil.updateZnode("/disconf/loan-service_1_0_0_local/file/custom.properties", "changed"));
		// Reloading happens asynchronously after the znode notification, so the test polls for up
		// to 30 s instead of reading at once.
		await(() -> "0.06".equals(CustomPropertyConfigurer.getValue("loan.rate")), "the changed value");
		assertEquals("0.06", CustomPropertyConfigurer.getValue("loan.rate"));
	}
}
