/*
 * Runs a child JVM that installs native capture through BreakpadUtils.initBreakpad, with a crash
 * folder and the process name "com.example:remote". It then kills the child with SIGABRT and
 * checks that exactly one dump appears. The dump's name must carry the process name and a
 * local-time stamp. The child prints "ready" only after initBreakpad returns, so the parent waits
 * for that line before it sends the signal.
 */
package com.garsadex.bugreport.breakpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeCrashTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The child JVM: installs native capture, says so, then waits for its signal. */
	public static void main(String[] args) throws Exception {
		// args[0] is the crash folder path passed by the parent.
		BreakpadUtils.initBreakpad(args[0], "com.example:remote");
		System.out.println("ready");
		// Keeps the child alive until the signal arrives. If no signal comes, the child exits
		// normally and the exit-code check fails.
		Thread.sleep(60_000);
	}

	@Test
	public void nativeCrashLeavesOneDumpNamedForPruning() throws Exception {
		File dir = new File(folder.getRoot(), "crash");
		// Passes the parent's own library path so the child can load the native library.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), NativeCrashTest.class.getName(), dir.getPath());
		// Local time at UTC+05:30 (POSIX writes the offset's sign the other way), which the stamp must use.
		builder.environment().put("TZ", "IST-05:30");
		// Matches the child's TZ, so the parent's clock reads the same wall time whatever its own
		// zone.
		ZoneOffset zone = ZoneOffset.ofHoursMinutes(5, 30);
		Process child = builder.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		assertEquals("ready", out.readLine());
		// The stamp has second precision, so nanos are dropped; otherwise a crash in the same
		// second would compare as earlier.
		LocalDateTime before = LocalDateTime.now(zone).withNano(0);

		new ProcessBuilder("sh", "-c", "kill -ABRT " + child.pid()).start().waitFor();

		// Java reports a process killed by signal n as 128 + n. An exit of 134 shows the capture
		// let SIGABRT end the process.
		assertEquals("ended by SIGABRT", 128 + 6, child.waitFor());
		String[] dumps = dir.list();
		assertEquals(1, dumps.length);
		// The colon in the process name becomes a dash, followed by "--" and a yyyyMMdd-HHmmss
		// stamp.
		assertTrue(dumps[0], dumps[0].matches("crash-com\\.example-remote--\\d{8}-\\d{6}\\.dmp"));
		// Strips the prefix and the 4 characters of ".dmp", leaving only the stamp.
		String stamp = dumps[0].substring("crash-com.example-remote--".length(), dumps[0].length() - 4);
		LocalDateTime crashed = LocalDateTime.parse(stamp, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		// The stamp must fall between the "ready" line and now, both read at +05:30.
		assertFalse(crashed.isBefore(before) || crashed.isAfter(LocalDateTime.now(zone)));
	}
}
