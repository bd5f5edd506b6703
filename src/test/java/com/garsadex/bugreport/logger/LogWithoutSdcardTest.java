/*
 * Runs Log.init without mounting external storage, then checks that packLogs and zipLogs both
 * throw IllegalStateException.
 */
package com.garsadex.bugreport.logger;

import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogWithoutSdcardTest {
	@Test
	public void initWithoutSdcardLeavesPackingClosed() {
		// Robolectric's external storage is "removed" unless a test mounts it.
		Log.init(RuntimeEnvironment.getApplication());

		File zip = new File("target/unused.zip");
		// Both must fail the same way; zipLogs is checked separately from packLogs.
		assertThrows(IllegalStateException.class, () -> Log.packLogs(zip));
		assertThrows(IllegalStateException.class, () -> Log.zipLogs(zip));
	}
}
