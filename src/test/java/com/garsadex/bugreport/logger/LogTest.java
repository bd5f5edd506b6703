/*
 * Exercises Log under Robolectric, with external storage pointed at one temporary sdcard shared by
 * every test in the JVM. The first @Before seeds old crash files, installs a default handler that
 * throws HandedOn, and calls Log.init once. The tests then check the folders, level filtering, the
 * crash handler, pruning, packLogs, zipLogs and vpn records. The other tests log only through
 * Log.error, which passes whatever level levelFiltersLinesAndIsClampedAndSaved leaves saved.
 * flushNativeBuffer calls packLogs so that buffered lines reach the file before a test reads it.
 */
package com.garsadex.bugreport.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	/**
	 * Appears as the tag field in the expected log lines.
	 */
	private static final String TAG = "LogTest";

	// Log inits once per process and keeps its folders, so the tests of this JVM share one sdcard.
	private static File sdcard;

	/**
	 * Set again in initOnce before each test.
	 */
	private Context context;
	private String process;
	private File root;
	private File crash;

	/** Stands for the runtime's default handler, which never returns. */
	private static class HandedOn extends Error {
		HandedOn(Throwable crash) {
			super(crash);
		}
	}

	@Before
	public void initOnce() throws IOException {
		// sdcard is static, so only the first test in the JVM seeds files and calls init.
		boolean first = sdcard == null;
		if (first) {
			sdcard = Files.createTempDirectory(Paths.get("target"), "sdcard").toFile();
		}
		// Runs before every test so that each one sees storage mounted at the shared folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		context = RuntimeEnvironment.getApplication();
		// Under Robolectric the process name is the package name.
		process = context.getPackageName();
		root = new File(sdcard, "garsadex/sdklog/" + process);
		crash = new File(root, "crash");
		if (first) {
			// Old crash files for init to prune, and a default handler for CrashHandler to hand on to.
			crash.mkdirs();
			// Seeds 12 logs and 7 dumps stamped at seconds 01 to 12 and 01 to 07. The pruning test
			// expects only seconds 01 and 02 of each kind to go.
			for (int i = 1; i <= 12; i++) {
				new File(crash, seeded(i, "log")).createNewFile();
			}
			for (int i = 1; i <= 7; i++) {
				new File(crash, seeded(i, "dmp")).createNewFile();
			}
			// Belongs to another process, so pruning must leave it.
			new File(crash, "crash-other--20200101-000000.log").createNewFile();
			// Installed before Log.init, so it is the default in place when init runs.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				throw new HandedOn(e);
			});
			Log.init(context);
		}
	}

	/**
	 * For example, seeded(7, "dmp") gives "crash-<process>--20200101-000007.dmp".
	 */
	private String seeded(int second, String extension) {
		return String.format("crash-%s--20200101-0000%02d.%s", process, second, extension);
	}

	@Test
	public void initMakesFoldersLogsAndDeviceInfo() throws IOException {
		assertTrue(new File(root, "process/" + process + ".log").isFile());
		assertTrue(crash.isDirectory());
		assertEquals(Log.getDeviceInfo(), read(new File(root, "process/deviceinfo.txt")));
		assertTrue(new File(sdcard, "garsadex/sdklog/vpninfo.txt").isFile());
		assertTrue(new File(sdcard, "garsadex/sdklog/vpnflux.txt").isFile());
	}

	@Test
	public void levelFiltersLinesAndIsClampedAndSaved() throws Exception {
		// WARN is the saved level before any update in this JVM.
		assertEquals(Log.WARN, Log.getLogLevel(context));
		Log.info(TAG, "info at warn");
		Log.warn(TAG, "warn at %s", "warn");

		// An input of 1 gives VERBOSE, and 9 is clamped to ERROR.
		Log.updateLogLevel(context, 1);
		assertEquals(Log.VERBOSE, Log.getLogLevel(context));
		Log.debug(TAG, "debug at verbose");

		Log.updateLogLevel(context, 9);
		assertEquals(Log.ERROR, Log.getLogLevel(context));
		Log.warn(TAG, "warn at error");
		Log.error(TAG, "error at error ", new IllegalStateException("the cause"));

		flushNativeBuffer();
		String log = read(new File(root, "process/" + process + ".log"));
		assertFalse(log.contains("info at warn"));
		// The expected line holds the date and time, a number, the level, the tag,
		// [class:method:line] and then the message.
		assertTrue(log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d+ WARN LogTest "
				+ "\\[LogTest:levelFiltersLinesAndIsClampedAndSaved:\\d+\\] warn at warn\n.*"));
		assertTrue(log.contains(" DEBUG LogTest [LogTest:levelFiltersLinesAndIsClampedAndSaved:"));
		assertFalse(log.contains("warn at error"));
		// The throwable's text follows the message directly, hence the trailing space in the
		// message.
		assertTrue(log.contains("error at error java.lang.IllegalStateException: the cause"));
	}

	@Test
	public void crashHandlerWritesCroppedTraceAndHandsOn() throws Exception {
		// Fetched after init, so this is the handler Log installed.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A 30000-character message makes the written trace larger than 25 KB, so cropping must
		// happen.
		RuntimeException boom = new RuntimeException(new String(new char[30000]).replace('\0', 'x'));

		HandedOn handedOn = assertThrows(HandedOn.class,
				() -> handler.uncaughtException(Thread.currentThread(), boom));

		assertSame(boom, handedOn.getCause());
		// Excludes the seeded 2020 files and keeps only the log this crash wrote.
		File[] logs = crash.listFiles((dir, name) -> name.startsWith("crash-" + process + "--")
				&& name.endsWith(".log") && !name.contains("--2020"));
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches(".*--\\d{8}-\\d{6}\\.log"));
		// Logcat is the device's; off a device the trace stands in, cropped to its last 25 KB.
		assertEquals(25 * 1024, logs[0].length());
		// The crop keeps the tail, which still holds this method's frame.
		assertTrue(read(logs[0]).contains("at " + LogTest.class.getName() + ".crashHandlerWritesCroppedTraceAndHandsOn("));
	}

	@Test
	public void initPrunesTheOldestCrashFilesOfItsProcess() throws Exception {
		// init runs rm without waiting for it.
		long deadline = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < deadline && (new File(crash, seeded(1, "log")).exists()
				|| new File(crash, seeded(2, "log")).exists() || new File(crash, seeded(1, "dmp")).exists()
				|| new File(crash, seeded(2, "dmp")).exists())) {
			Thread.sleep(50);
		}
		for (int i = 1; i <= 12; i++) {
			// A file must exist exactly when i > 2.
			assertEquals(seeded(i, "log"), i > 2, new File(crash, seeded(i, "log")).exists());
		}
		for (int i = 1; i <= 7; i++) {
			assertEquals(seeded(i, "dmp"), i > 2, new File(crash, seeded(i, "dmp")).exists());
		}
		assertTrue(new File(crash, "crash-other--20200101-000000.log").exists());
	}

	@Test
	public void packLogsZipsCrashProcessLogsAndDeviceInfo() throws Exception {
		Log.error(TAG, "packed line");
		File zip = new File(sdcard, "pack.zip");

		Log.packLogs(zip);

		Map<String, String> entries = unzip(zip);
		assertTrue(entries.get("process/" + process + ".log").contains("packed line"));
		assertEquals(Log.getDeviceInfo(), entries.get("process/deviceinfo.txt"));
		// Seeded dumps are packed under crash/.
		assertTrue(entries.containsKey("crash/" + seeded(7, "dmp")));
		assertEquals(Log.getDeviceInfo(), entries.get("DeviceInfo.log"));
	}

	@Test
	public void zipLogsTakesTheTailsOfTheProcessLogsWithoutLogcat() throws Exception {
		Log.error(TAG, "first zipped line");
		// 3000 filler lines push the log past 256 KB, so the first line falls outside the tail
		// that is zipped.
		for (int i = 0; i < 3000; i++) {
			Log.error(TAG, "filler line %d of a process log over 256 KB", i);
		}
		Log.error(TAG, "last zipped line");
		// zipLogs reads the files as they stand.
		flushNativeBuffer();
		File zip = new File(sdcard, "zip.zip");

		Log.zipLogs(zip);

		Map<String, String> entries = unzip(zip);
		String logcat = entries.get("logcat.log");
		// Each file in logcat.log is headed by its name between CRLFs.
		assertTrue(logcat.contains("\r\n" + process + ".log\r\n"));
		assertTrue(logcat.contains("last zipped line"));
		assertFalse(logcat.contains("first zipped line"));
		assertTrue(logcat.length() <= 256 * 1024);
		// Second 12 is the newest seeded log, so it survives pruning.
		assertTrue(entries.containsKey("crash/" + seeded(12, "log")));
		assertEquals(Log.getDeviceInfo(), entries.get("DeviceInfo.log"));
	}

	@Test
	public void saveVpnInfoAppendsARecord() throws IOException {
		Log.saveVpnInfo("tunnel up", "com.example.vpn");

		String records = read(new File(sdcard, "garsadex/sdklog/vpninfo.txt"));
		assertTrue(records.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d com\\.example\\.vpn tunnel up\n"));
	}

	// packLogs flushes the native buffer before it packs.
	private static void flushNativeBuffer() throws Exception {
		// The zip it writes is not used.
		Log.packLogs(new File(sdcard, "flush.zip"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> unzip(File zip) throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// readAllBytes stops at the end of the current entry.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
