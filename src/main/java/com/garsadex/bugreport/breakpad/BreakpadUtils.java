/*
 * Installs native crash capture: loading the class loads the native library, and initBreakpad
 * checks its two arguments, makes colons in the process name into hyphens, creates the dump
 * directory and calls native init. The Context overload builds per-package paths under external
 * storage and sends the crash directory through the same route.
 */
package com.garsadex.bugreport.breakpad;

import android.content.Context;
import android.os.Environment;

import com.garsadex.bugreport.logger.Log;

public class BreakpadUtils {
	private static final String TAG = "java_BreakpadUtils";

	private static String mLogRootDir;
	private static String mCrashLogDir;
	private static String mProcessLogDir;
	private static String mPackageName;
	private static String mProcessName;

	static {
		// If this load fails, the class cannot initialize and the LinkageError reaches the caller.
		System.loadLibrary("garsadex_bugreport");
	}

	// Installs the native crash handler writing dumps into the given directory.
	private static native void init(String path, String processName);

	public static void initBreakpad(String path, String processName) {
		// Null input logs an error and installs nothing.
		if (path == null) {
			Log.error(TAG, "path is null.");
			return;
		}
		if (processName == null) {
			Log.error(TAG, "processName is null.");
			return;
		}
		// For example, "com.example.app:remote" becomes "com.example.app-remote".
		if (processName.contains(":"))
			processName = processName.replace(':', '-');
		Log.createDir(path);
		init(path, processName);
	}

	public static void init(Context context) {
		mProcessName = Log.getProcessName(context);
		mPackageName = context.getPackageName();
		String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Gives roots like "<external storage>/garsadex/sdklog/com.example.app", with "crash/" and
		// "process/" under it.
		mLogRootDir = SDPath + "/garsadex/sdklog/" + mPackageName;
		mProcessLogDir = mLogRootDir + "/process/";
		mCrashLogDir = mLogRootDir + "/crash/";
		// The crash path keeps its trailing slash when passed on.
		initBreakpad(mCrashLogDir, mProcessName);
	}

}
