/*
 * Starts the packaged jar as a child process, reads its Felix lines and UUID, opens its own broker
 * channel and runs Main on a daemon thread. Tests then talk through MASTER_Presence, MASTER_Reply
 * and each UUID's order queue by polling with next. Name order runs
 * bundleStopEndsPresenceAndOrders first and startWithoutProbeSetFails last, since both stop
 * bundles in the shared in-JVM framework.
 */
package fr.renvario.lii.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

/**
 * Needs RabbitMQ on localhost. The launcher runs twice: as a user starts it, in a child process,
 * and through Main in this JVM, whose framework the last tests reach as the host does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherIT {
	static Process launcher;
	static List<String> bundleLines = new ArrayList<>();
	static String uuid;
	/**
	 * The test's own broker channel, shared by every test and by next.
	 */
	static Channel channel;

	@BeforeClass
	public static void launch() throws Exception {
		// Error output is merged into the one stream read below.
		launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ddms.broker.host=localhost",
				"-Djava.io.tmpdir=target", "-jar", "target/launcher-1.0.jar").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(launcher.getInputStream()));
		// If the child exits before printing its UUID, readLine returns null and startsWith
		// throws, which aborts setup.
		while (uuid == null) {
			String line = out.readLine();
			if (line.startsWith("[Felix]"))
				bundleLines.add(line);
			if (line.startsWith("Income Bootstrap is running with UUID="))
				uuid = line.substring(line.indexOf('=') + 1);
		}
		// Gives this JVM the broker host that the child got on its command line, before
		// DMSShell.open and Main run here.
		System.setProperty("dms.broker.host", "localhost");
		channel = DMSShell.open("MASTER_Presence", false);
		channel.queueDeclare("MASTER_Reply", false, false, false, null);

		System.setProperty("felix.auto.deploy.dir", "target/bundle");
		Thread main = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		main.setDaemon(true);
		main.start();
	}

	@AfterClass
	public static void end() throws Exception {
		launcher.destroy();
		launcher.waitFor();
		channel.getConnection().close();
	}

	// The message of queue that starts with prefix, the others dropped, or null after millis
	static String next(String queue, String prefix, long millis) throws Exception {
		// Messages that do not match are consumed and lost, and an empty queue costs a 100 ms
		// sleep before the deadline is checked again.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			GetResponse response = channel.basicGet(queue, true);
			if (response == null)
				Thread.sleep(100);
			else if (new String(response.getBody()).startsWith(prefix))
				return new String(response.getBody());
		}
		return null;
	}

	static Bundle bundle(String symbolicName) {
		for (Bundle b : Main.m_fwk.getBundleContext().getBundles())
			if (b.getSymbolicName().equals(symbolicName))
				return b;
		return null;
	}

	@Test
	public void bundleStopEndsPresenceAndOrders() throws Exception {
		// Waits until the in-JVM launcher publishes its UUID as the dms.uuid property.
		while (System.getProperty("dms.uuid") == null)
			Thread.sleep(100);
		String inJvm = System.getProperty("dms.uuid");
		// By the second heartbeat all three have connected; an answer shows the orders' queue there
		assertEquals(inJvm, next("MASTER_Presence", inJvm, 15000));
		assertEquals(inJvm, next("MASTER_Presence", inJvm, 15000));
		channel.basicPublish("", inJvm, null, "HELLO".getBytes());
		assertEquals(inJvm + "#NOT IMPLEMENTED", next("MASTER_Reply", inJvm, 15000));

		bundle("fr.renvario.lii.bootstrap").stop();
		// Heartbeats sent before the stop are purged, so one found within 6 seconds, longer than
		// the 5-second beat, was sent after the stop.
		channel.queuePurge("MASTER_Presence");
		assertNull(next("MASTER_Presence", inJvm, 6000));
		try {
			// A fresh channel is used because the NOT_FOUND error closes the channel it happens
			// on, and the shared channel is still needed.
			channel.getConnection().createChannel().queueDeclarePassive(inJvm);
			fail("the order queue is still there");
		} catch (IOException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("NOT_FOUND"));
		}
	}

	@Test
	public void everyBundleActiveAndUuidPrinted() {
		// Bundle.ACTIVE is 32, so each line must end with a tab, a space and 32.
		assertEquals(4, bundleLines.size());
		for (String line : bundleLines)
			assertTrue(line, line.endsWith("\t " + Bundle.ACTIVE));
		assertTrue(uuid, uuid.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
	}

	@Test
	public void heartbeatsCarryTheUuid() throws Exception {
		assertEquals(uuid, next("MASTER_Presence", uuid, 15000));
		assertEquals(uuid, next("MASTER_Presence", uuid, 15000));
	}

	// After the heartbeats, so that the launcher has connected its shell
	@Test
	public void ordersAreAnswered() throws Exception {
		channel.basicPublish("", uuid, null, "STATUS".getBytes());
		// The processor count must equal this JVM's, since both run on one machine, and
		// loadAverage admits a minus sign for an unavailable load.
		assertTrue(next("MASTER_Reply", uuid, 15000).matches(uuid + "#\\{\"os\":\".+\",\"processors\":"
				+ Runtime.getRuntime().availableProcessors()
				+ ",\"loadAverage\":[-.\\dE]+,\"freeMemory\":\\d+,\"totalMemory\":\\d+,\"freeDisk\":\\d+}"));
		channel.basicPublish("", uuid, null, "HELLO".getBytes());
		assertEquals(uuid + "#NOT IMPLEMENTED", next("MASTER_Reply", uuid, 15000));
	}

	@Test
	public void startWithoutProbeSetFails() throws Exception {
		while (bundle("fr.renvario.lii.bootstrap") == null)
			Thread.sleep(100);
		// Bootstrap stops before basicprobes, so the restart below finds no ProbeSet service.
		bundle("fr.renvario.lii.bootstrap").stop();
		bundle("fr.renvario.lii.basicprobes").stop();
		try {
			bundle("fr.renvario.lii.bootstrap").start();
			fail("started without a ProbeSet");
		} catch (BundleException e) {
			// The framework wraps the activator's exception as the cause of the BundleException.
			assertEquals("BasicProbes service not found!", e.getCause().getMessage());
		}
	}
}
