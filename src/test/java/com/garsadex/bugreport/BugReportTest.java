/*
 * Checks BugReport.initAll in two settings. In the first, Robolectric runs the test with a
 * temporary folder mounted as external storage, and initAll must create the process log and crash
 * folder and install a SIGABRT handler. In the second, a child JVM runs this class's main with no
 * loadable native libraries, and initAll must still return. The signal check reads
 * /proc/self/status, so the first test relies on a Linux host.
 */
package com.garsadex.bugreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	@Test
	public void initAllOpensTheLogsAndInstallsNativeCapture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Must come before initAll so that its folders are created under the temporary root.
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
		Context context = RuntimeEnvironment.getApplication();
		// Baseline for the final check: the handler must be absent before initAll runs.
		assertFalse(catchesSigabrt());

		BugReport.initAll(context);

		File root = new File(sdcard.getRoot(), "garsadex/sdklog/" + context.getPackageName());
		File crash = new File(root, "crash");
		assertTrue(new File(root, "process/" + context.getPackageName() + ".log").isFile());
		assertTrue(crash.isDirectory());
		// The JVM turns null dereferences in compiled code into NullPointerExceptions through its own
		// SIGSEGV handler: with signal chaining these are neither dumped nor end the native capture.
		int nulls = 0;
		// The loop calls length often enough that it may run compiled. Each 1000th call (i % 1000
		// == 999) passes null, which makes 200 nulls in all.
		for (int i = 0; i < 200_000; i++) {
			try {
				length(i % 1000 == 999 ? null : "x");
			} catch (NullPointerException e) {
				nulls++;
			}
		}
		// Every null must surface as a Java exception, with none lost to the native handler.
		assertEquals(200, nulls);
		// An empty crash folder means no dump was written for those faults.
		assertArrayEquals(new String[0], crash.list());
		// The handler is still installed after the faults.
		assertTrue(catchesSigabrt());
	}

	/** The child JVM: a device whose ABI the app ships no native libraries for. */
	public static void main(String[] args) {
		// This runs under plain java, not the Robolectric runner, and only needs to return without
		// throwing.
		BugReport.initAll(new Application());
		System.out.println("initAll returned");
	}

	@Test
	public void initAllReturnsWhenTheNativeLibrariesCannotLoad() throws Exception {
		// The library path is a freshly made empty folder, so no native library can be found
		// there.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + sdcard.newFolder().getPath(),
				"-cp", System.getProperty("java.class.path"), BugReportTest.class.getName())
				.redirectErrorStream(true).start();
		// Merging stderr puts any stack trace into the assertion messages. Reading to the end
		// before waitFor keeps the child from blocking on a full pipe.
		String output = new String(child.getInputStream().readAllBytes());

		assertEquals(output, 0, child.waitFor());
		// The line must come last, so nothing was printed after initAll returned.
		assertTrue(output, output.endsWith("initAll returned\n"));
	}

	/**
	 * The null dereference happens inside this method rather than in the test loop.
	 */
	private static int length(String text) {
		return text.length();
	}

	// Whether this process has a handler for SIGABRT (signal 6), from the SigCgt mask.
	private static boolean catchesSigabrt() throws Exception {
		for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
			if (line.startsWith("SigCgt:")) {
				// Dropping the 7 characters of "SigCgt:" leaves a hex mask in which signal n sets
				// bit n-1, so SIGABRT (6) is bit 5.
				return (Long.parseLong(line.substring(7).trim(), 16) & (1L << 5)) != 0;
			}
		}
		throw new AssertionError("no SigCgt in /proc/self/status");
	}
}
