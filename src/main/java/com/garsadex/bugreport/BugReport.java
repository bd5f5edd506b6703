package com.garsadex.bugreport;

import android.content.Context;

import com.garsadex.bugreport.breakpad.BreakpadUtils;
import com.garsadex.bugreport.logger.Log;

public class BugReport {

	private static final String TAG = BugReport.class.getSimpleName();
	
	public static void initAll(Context context) {
		initAll(context, true);
	}
	
	/**
	 * Native crash capture is on unless the caller passes false. Any exception during setup, and a
	 * native library that cannot load, is printed and swallowed, so the caller is never interrupted.
	 */
	public static void initAll(Context context, boolean isCatchNativeCrash) {
		try {
			Log.info(TAG, "initAll");
			Log.init(context);
			String crashLogDir = Log.getmCrashLogDir();
			if (isCatchNativeCrash) {
				Log.info(TAG, "initBreakpad");
				// Colons in process names become dashes before naming the dump output.
				String processName = Log.getProcessName(context).replace(':', '-');
				BreakpadUtils.initBreakpad(crashLogDir, processName);
			}
		} catch (Exception | LinkageError e) {
			e.printStackTrace();
		}
	}
}
