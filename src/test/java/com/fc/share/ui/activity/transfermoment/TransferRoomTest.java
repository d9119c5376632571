package com.fc.share.ui.activity.transfermoment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Two phones in the transfer room as two runs of the app: each is a JVM under Robolectric playing one
 * phone's steps (TwoPhones) in a network namespace of its own, since both listen on the same fixed
 * ports. The namespaces are joined by a veth pair, the sender 10.77.0.1 and the receiver 10.77.0.2,
 * its sending side held to 8 Mbit/s as a slow Wi-Fi link would be. Needs root and iproute2.
 */
public class TransferRoomTest {

	private static final String[] PHONES = {"fcphoneA", "fcphoneB"};

	@BeforeClass
	public static void setUpLink() throws Exception {
		tearDownLink();
		ip("ip netns add fcphoneA", "ip netns add fcphoneB", "ip link add fcvA type veth peer name fcvB",
				"ip link set fcvA netns fcphoneA", "ip link set fcvB netns fcphoneB",
				"ip -n fcphoneA addr add 10.77.0.1/24 dev fcvA", "ip -n fcphoneB addr add 10.77.0.2/24 dev fcvB",
				"ip -n fcphoneA link set fcvA up", "ip -n fcphoneB link set fcvB up",
				"ip -n fcphoneA link set lo up", "ip -n fcphoneB link set lo up",
				"ip netns exec fcphoneA tc qdisc add dev fcvA root tbf rate 8mbit burst 32kbit latency 400ms");
	}

	@AfterClass
	public static void tearDownLink() throws Exception {
		for (String phone : PHONES) {
			new ProcessBuilder("ip", "netns", "del", phone).start().waitFor();
		}
	}

	/** Three files of three types arrive, a chat line and a shake reach the receiver, which is then kicked. */
	@Test
	public void sendsReceivesChatsShakesAndKicks() throws Exception {
		play("senderRoom", "receiverRoom");
	}

	/**
	 * The receiver cancels a file while it arrives: it is not written, and the sender stops. The
	 * receiver then goes out of range and the sender drops it after six silent seconds.
	 */
	@Test
	public void cancelledFileIsNotWrittenAndSilentPeerIsDropped() throws Exception {
		play("senderCancel", "receiverCancel");
	}

	private void play(String sender, String receiver) throws Exception {
		File meet = Files.createTempDirectory("fcmeet").toFile();
		Process[] phones = {phone(PHONES[0], sender, meet), phone(PHONES[1], receiver, meet)};
		String[] steps = {sender, receiver};
		try {
			for (int i = 0; i < 2; i++) {
				if (!phones[i].waitFor(6, TimeUnit.MINUTES)) {
					phones[i].destroyForcibly();
				}
				// One phone failed: the other would only wait for it.
				if (phones[i].exitValue() != 0) {
					phones[1 - i].destroyForcibly();
				}
			}
			for (int i = 0; i < 2; i++) {
				phones[i].waitFor();
				if (phones[i].exitValue() != 0) {
					// The end of its log, which holds the failure.
					try (RandomAccessFile log = new RandomAccessFile(new File(meet, steps[i] + ".log"), "r")) {
						byte[] tail = new byte[(int) Math.min(log.length(), 64 * 1024)];
						log.seek(log.length() - tail.length);
						log.readFully(tail);
						System.out.println(new String(tail, StandardCharsets.UTF_8));
					}
				}
			}
			assertEquals(sender, 0, phones[0].exitValue());
			assertEquals(receiver, 0, phones[1].exitValue());
			for (File file : meet.listFiles()) {
				file.delete();
			}
			meet.delete();
		} finally {
			for (Process phone : phones) {
				phone.destroyForcibly();
			}
		}
	}

	/** A run of the app in the given namespace, with this JVM's class path and settings, playing one step list. */
	private Process phone(String namespace, String steps, File meet) throws Exception {
		List<String> command = Arrays.asList("ip", "netns", "exec", namespace,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"-Dfc.api.base=" + System.getProperty("fc.api.base"), "-Dfc.meet=" + meet,
				TransferRoomTest.class.getName(), TwoPhones.class.getName(), steps);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(meet, steps + ".log")).start();
	}

	private static void ip(String... commands) throws Exception {
		for (String command : commands) {
			Process process = new ProcessBuilder(command.split(" ")).inheritIO().start();
			assertEquals(command, 0, process.waitFor());
		}
	}

	/** A phone's run: one test method of a class, exit code 0 when it passes. */
	public static void main(String[] args) throws Exception {
		Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
