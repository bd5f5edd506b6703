/*
 * A static logging facade: it stamps each message with the caller's class, method and line and
 * passes it to a native library, which writes per-process log files under external storage. init
 * must run first. It records the pid, process name and package, and wraps any existing default
 * uncaught-exception handler in a crash handler. It then builds the process, crash and vpn paths,
 * restores the saved level into Java and native code, and prunes old crash files through shell
 * ls/rm. On a crash the handler saves a logcat dump or stack trace, calls the previous handler and
 * exits. packLogs and zipLogs bundle these files and device info into one zip, serialized by a
 * lock on the class.
 */
package com.garsadex.bugreport.logger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Log {
	private static final String TAG = "Log";

	private static final String ACTION_UPDATE_LOG_LEVEL = "com.garsadex.logger.action.UpdateLevel";
	
	// 日志level
	public static final int VERBOSE = 2;
	public static final String LOG_VERBOS_STR = "VERBOS";
	/**
	 * Levels 2 to 6 are the same numbers android.util.Log uses for its priorities; a call is
	 * written only when its level is at least LEVEL, so raising LEVEL hides more.
	 */
	public static final int DEBUG = 3;
	public static final String LOG_DEBUG_STR = "DEBUG";
	public static final int INFO = 4;
	public static final String LOG_INFO_STR = "INFO";
	public static final int WARN = 5;
	public static final String LOG_WARN_STR = "WARN";
	public static final int ERROR = 6;
	public static final String LOG_ERROR_STR = "ERROR";

	// garsadex/sdklog/ 该目录以外部存储的根目录为父
	public static final String ALLPROCESS_LOG_ROOT_DIR = "/garsadex/sdklog/";
	/**
	 * These are appended to mLogRootDir, which has no trailing slash, so the leading slash
	 * supplies the separator and the trailing one lets a file name be appended directly.
	 */
	public static final String CRASH_LOG_DIR = "/crash/";
	public static final String PROCESS_LOG_DIR = "/process/";

	/**
	 * deviceinfo.txt sits in the process directory, while the two vpn files sit directly under the
	 * shared sdklog root, outside any package directory.
	 */
	private static final String DEVICE_INFO_FILE_NAME = "deviceinfo.txt";
	private static final String VPN_INFO_FILE_NAME = "vpninfo.txt";
	private static final String VPN_FLUX_FILE_NAME = "vpnflux.txt";

	/**
	 * Per process, deleteExtraCrashLogOrDmp keeps only the newest 10 crash .log files and the
	 * newest 5 .dmp files that carry this process's crash prefix.
	 */
	private static final int MAX_JAVA_CRASH_FILES = 10;
	private static final int MAX_NATIVE_CRASH_FILES = 5;

	/**
	 * 1024 * 25 = 25600 bytes, the tail that cropFileSize keeps of each Java crash file; the
	 * logcat limit of 262144 bytes is used by zipLogs, both as its crop size and as the budget
	 * that copyProcessInfo2Logcat shares out.
	 */
	private static final int MAX_CRASH_FILE_LENGTH = 1024 * 25;  // max crash file size 25K
	private static final int MAX_LOGCAT_LENGTH = 262144;    // max logcat file size 256K
	private static final long MAX_FILE_LENGTH = 1024 * 1024 * 5; // max normal log file 5M

	// 默认Log level
	private static int LEVEL = INFO;

	/**
	 * Set only at the very end of init; an early return for missing storage leaves it false, so
	 * init can run again and packLogs/zipLogs throw until it succeeds.
	 */
	private static boolean mIsInit = false;

	/**
	 * The level chosen through updateLogLevel is persisted under this preferences file and key,
	 * and getLogLevel reads it back on the next start.
	 */
	private static final String PREF_SHARED_LOG = "Log.Level";
	private static final String PREF_LOG_LEVEL = "Log.last.Level";
	public static final String NOTIFY_LOG_LEVEL = "Log.Notify.Level";
	/**
	 * init replaces this with the line.separator system property.
	 */
	private static String LINE_SEPARATOR = "\n"; //手机系统默认行分隔符

	// 进程名称
	private static String mProcessName = null;
	private static String mPackageName = null;
	private static int mProcessPid = -1;

	// 格式化日期
	private static SimpleDateFormat mDateFormatForFileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);

	/**
	 * Both end with '/', so file names are appended directly; they stay null until init reaches
	 * the mounted-storage branch.
	 */
	private static String mProcessLogDir = null;
	private static String mCrashLogDir = null;

	/**
	 * Holds <external storage>/garsadex/sdklog/<package> with no trailing slash, which is why
	 * packLogs appends "/logcat.log".
	 */
	private static String mLogRootDir = null;

	// 载入外部依赖库，必须先加载，否则可能会出现java.lang.UnsatisfiedLinkError
	static {
		System.loadLibrary("garsadex_logger");
	}

	/**
	 * Calling this empty method forces class initialization, which runs the static block and loads
	 * the native library before any native method is used.
	 */
	public static void loadLibrary() {}

	// 初始化打开日志文件
	private native static boolean initLogFile(String pzPrefixName, int nLevel);
	// 初始化vpn信息文件
	private native static boolean initVpnInfoFile(String vpnInfoFileName);
	// 初始化vpn流量文件
	private native static boolean initVpnFluxFile(String vpnFluxFileName, String packageName);
	// set global LEVEL
	private native static void setLogLevel(int newlevel);
	// write log
	private native static void nativeLog(int priority, String pzTag, String pzMsg);
	// 向vpn信息日志中添加记录
	private native static void nWriteVpnInfo(String pzInfo, String pzSrcName);
	// flush buffer into file
	private native static void flushLog();

	// 处理Java Crash: 写crash日志后交给原有的处理器
	private static class CrashHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * The order matters: the crash is logged, then the native buffer is flushed into the file.
		 * Logcat is dumped into a timestamped crash file, or the stack trace is written instead if
		 * that dump is empty. The file is cropped to its last 25600 bytes, the previous handler
		 * runs, the buffer is flushed again and the process exits. With no mounted storage, only
		 * the previous handler is called and there is no exit here.
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			assert mProcessName != null;
			error(TAG, mProcessName + "has crashed. \n", ex);

			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				execOriginalCrashHandler(thread, ex);
				return;
			}

			// flush to file
			flushLog();

			BufferedWriter output = null;
			try {
				// A process such as "com.x:push" becomes "com.x-push"; deleteExtraCrashLog builds
				// its prefix the same way, so the names must keep matching.
				String logfileName = mProcessName.replace(':', '-');
				String path = mCrashLogDir;

				String timeStamp = mDateFormatForFileName.format(new Date());
				// Gives crash-com.x-push--<yyyyMMdd-HHmmss>.log; the fixed-width timestamp makes a
				// plain name sort chronological, which the pruning step relies on.
				String fileName = String.format("crash-%s--%s.log", logfileName, timeStamp);

				// True only when logcat left a non-empty file; otherwise the stack trace alone is
				// written below.
				boolean logcatWritten = writeCrashLog(path, fileName);
				if (!logcatWritten) {
					warn(TAG, "writeCrashLog failed.");
					File file = new File(path + fileName);
					if (!file.exists()) {
						// If even an empty file cannot be created, the handler chains and exits at
						// once, skipping the crop.
						boolean created = file.createNewFile();
						if (!created) {
							error(TAG, "file " + file.getAbsolutePath() + " create failed.");
							execOriginalCrashHandler(thread, ex);
							flushLog();
							System.exit(-1);
							return;
						}
					}

					try {
						// FileWriter truncates, so an empty file left behind by the failed logcat
						// run is overwritten with the stack trace.
						output = new BufferedWriter(new FileWriter(file));
						String logstr = getExceptionContent(ex);
						output.write(logstr);
						output.flush();
						info(TAG, "output.write");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// crop file size. 防止crash日志太大的情况, 只保留最后25k
				cropFileSize(path, fileName, MAX_CRASH_FILE_LENGTH);
				// The second flush captures anything logged while the crash file was being
				// written, before System.exit(-1) ends the process.
				execOriginalCrashHandler(thread, ex);
				flushLog();
				System.exit(-1);
			} catch (Exception e) {
				error(TAG, "uncaughtException. ", e);
				execOriginalCrashHandler(thread, ex);
				flushLog();
				System.exit(-1);
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Set only by init, and only when a default handler already existed that was not a
	 * CrashHandler.
	 */
	private static Thread.UncaughtExceptionHandler mOriHandler = null;

	private static void execOriginalCrashHandler(Thread thread, Throwable ex) {
		if (mOriHandler != null) {
			mOriHandler.uncaughtException(thread, ex);
		}
	}

	// 创建目录
	public static boolean createDir(String path) {
		// Returns true when the path is already a directory or mkdirs creates it; returns false
		// when a plain file occupies the path or mkdirs fails. The "not exist" error is logged
		// even on a normal first creation.
		info(TAG, "createdir path:" + path);
		assert path != null;
		// 路径不存在则进行创建
		File file = new File(path);
		try {
			boolean isSuccess = false;
			if (!file.exists()) {
				error(TAG, "file " + path + " not exist.");
				isSuccess = file.mkdirs();
				if (!isSuccess) {
					// Uses the varargs overload, so %s is filled with the path.
					error(TAG, "mkdirs %s failed.", path);
				}
			} else if (!file.isDirectory()) {
				error(TAG, "file already exist.but not directory.");
				isSuccess = false;
			} else {
				isSuccess = true;
			}
			return isSuccess;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 提供init初始化函数
	 */
	public static void init(Context context) {
		// Once init has finished, later calls return here; an earlier call that stopped for
		// missing storage did not set the flag, so the setup repeats.
		if (mIsInit) {
			return;
		}
		
		mProcessPid = android.os.Process.myPid();
		
		// 进程名称通过调用getProcessName()获得
		mProcessName = getProcessName(context);
		
		// 包名
		mPackageName = context.getPackageName();

		// 进程崩溃则会调用uncaughtException方法
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof test keeps a repeated init from wrapping its own handler; if no default
		// handler exists at all, no crash handler is installed.
		if (handler != null && !(handler instanceof CrashHandler)) {
			mOriHandler = handler;
			
			android.util.Log.i(TAG, "handler:" + handler + " " + handler.getClass().getName());
			
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}
		
		LINE_SEPARATOR = System.getProperty("line.separator");

		// 没有sdcard直接返回
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Returns before the flag is set, so the native files are never opened in this case.
			error(TAG, "no sdcard.");
			return;
		}

		try {
			String logfileName = mProcessName.replace(':', '-');

			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();  // sdcard path

			// For package "com.x" this gives .../garsadex/sdklog/com.x, with process/ and crash/
			// beneath it.
			mLogRootDir = SDPath + ALLPROCESS_LOG_ROOT_DIR + mPackageName;
			
			mProcessLogDir = mLogRootDir + PROCESS_LOG_DIR;
			mCrashLogDir = mLogRootDir + CRASH_LOG_DIR;

			String processLogName = mProcessLogDir + logfileName + ".log";
			String vpnInfoFileName = SDPath + ALLPROCESS_LOG_ROOT_DIR + VPN_INFO_FILE_NAME;
			String vpnFluxFileName = SDPath + ALLPROCESS_LOG_ROOT_DIR + VPN_FLUX_FILE_NAME;

			createDir(mProcessLogDir);
			createDir(mCrashLogDir);

			// The file-name part already had its colons turned into '-', so this only changes a
			// colon found elsewhere in the path.
			processLogName = processLogName.replace(':', '_');

			// 静态类，只要进程重启一次，log Level就会还原为Log.INFO，这里设定该static值
			LEVEL = getLogLevel(context);

			// The native file is opened with level 0, then setLogLevel brings the native filter in
			// line with the Java LEVEL just loaded.
			initLogFile(processLogName, 0);
			initVpnFluxFile(vpnFluxFileName, mPackageName);
			initVpnInfoFile(vpnInfoFileName);
			setLogLevel(LEVEL);

			// 清理多余的crash日志和dmp文件
			deleteExtraCrashLog();
			// Pruning runs after the crash directory has been created and before this start's own
			// files exist.
			deleteExtraCrashDmp();
			saveDeviceInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}

		info(TAG, "log init finish");
		mIsInit = true;
	}
	
	public static String getmProcessName() {
		return mProcessName;
	}
	
	/**
	 * Writes the device info only when the file is absent, so the file keeps the first values
	 * recorded; the zips add a fresh DeviceInfo.log instead.
	 */
	private static void saveDeviceInfo() {
		File file = new File(mProcessLogDir + DEVICE_INFO_FILE_NAME);
		OutputStream outputStream = null;
		if (!file.exists()) {
			try {
				outputStream = new FileOutputStream(file);
				outputStream.write(getDeviceInfo().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				closeOutputStream(outputStream);
			}
		}
	}
	
	// 保存VPN信息到文本
	public static void saveVpnInfo(String info, String packagename) {
		// Relies on the vpn info file opened in init by initVpnInfoFile.
		nWriteVpnInfo(info, packagename);
	}

	/**
	 * Guards the zip methods; callers must have completed init.
	 */
	private static void checkInitStatus() throws Exception {
		if (!mIsInit) {
			throw new IllegalStateException("The Log must be init first.");
		}
	}
	/**
	 * 把crash日志、进程日志、Logcat以及设备信息压缩到packageLog中.
	 * @param packageLog
	 * @throws Exception
	 */
	public static void packLogs(final File packageLog) throws Exception {
		// Steps: check init; return quietly without storage, leaving packageLog untouched; open a
		// truncating zip; flush the native buffer so the process logs are complete. Then add
		// crash/..., process/..., a fresh logcat.log written under the root, and DeviceInfo.log.
		// The class lock serializes this with zipLogs.
		checkInitStatus();
		
		// 没sd卡直接返回
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		OutputStream outStream = null;
		ZipOutputStream zipStream = null;
		
		try {
			synchronized (Log.class) {
				outStream = new FileOutputStream(packageLog,false);
				zipStream = new ZipOutputStream(new BufferedOutputStream(outStream));

				// 写日志前先flush一次
				flushLog();

				File crashDirectory = new File(mCrashLogDir);
				
				zipFile(zipStream, crashDirectory, "");
				
				
				File processDirectory = new File(mProcessLogDir);
				zipFile(zipStream, processDirectory, "");
				
				// package logcat
				String logcatPathName = mLogRootDir + "/logcat.log";
				// The result is ignored; a failed dump leaves no logcat file, which zipFile skips,
				// or an empty one.
				writeLogcat(logcatPathName);
				File localFile = new File(logcatPathName);
				zipFile(zipStream, localFile, "");

				String deviceInfo = getDeviceInfo();
				if (deviceInfo != null) {
					// Add deviceinfo to the zip.
					zipStream.putNextEntry(new ZipEntry("DeviceInfo.log"));
					zipStream.write(deviceInfo.getBytes());
					zipStream.flush();
					zipStream.closeEntry();
				}
			}
		} catch (IOException e) {
			// Logged and rethrown; the finally block still finishes the zip and closes the
			// streams.
			android.util.Log.e(TAG, "Unable to pack logs.", e);
			throw e;
		} finally {
			closeZipStream(zipStream);
			closeOutputStream(outStream);
		}
	}

	private static void closeOutputStream(OutputStream outStream) {
		try {
			if (outStream != null) {
				outStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void closeZipStream(ZipOutputStream zipStream) {
		try {
			if (zipStream != null) {
				// finish writes the zip's central directory; close then closes the wrapped
				// buffered and file streams as well.
				zipStream.finish();
				zipStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 压缩Log (crash日志、Logcat以及设备信息; Logcat获取失败时改用各进程日志的末尾部分)
	 * 
	 * 供调用者使用，调用者获取到数据后压缩到自己的文件中即可
	 * @param packageLog
	 * @throws Exception
	 */
	public static void zipLogs(final File packageLog) throws Exception {
		checkInitStatus();

		// 没sd卡直接返回
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		OutputStream outStream = null;
		ZipOutputStream zipStream = null;

		try {
			synchronized (Log.class) {
				outStream = new FileOutputStream(packageLog,false);
				zipStream = new ZipOutputStream(new BufferedOutputStream(outStream));
				
				// Unlike packLogs, this does not flush native logs and leaves out the process
				// directory. The logcat file is written inside the process directory, filled from
				// process log tails when logcat yields nothing, and cropped to 262144 bytes.
				File crashDirectory = new File(mCrashLogDir);
				if (crashDirectory.exists()) {
					zipFile(zipStream, crashDirectory, "");
				}
				
				// package logcat
				String logcatPathName = mProcessLogDir + "/logcat.log";
				if (!writeLogcat(logcatPathName)) {
					copyProcessInfo2Logcat(logcatPathName);
				}
				// Example: two other files in the process directory get 262144 / 2 = 131072 bytes
				// each, with their header lines adding a few bytes; the crop then keeps only the
				// last 262144 bytes. A missing file has length 0, so nothing happens.
				cropFileSize(mProcessLogDir, "logcat.log", MAX_LOGCAT_LENGTH);
				File localFile = new File(logcatPathName);
				zipFile(zipStream, localFile, "");

				String deviceInfo = getDeviceInfo();
				if (deviceInfo != null) {
					// Add deviceinfo to the zip.
					zipStream.putNextEntry(new ZipEntry("DeviceInfo.log"));
					zipStream.write(deviceInfo.getBytes());
					zipStream.flush();
					zipStream.closeEntry();
				}
			}
		} catch (IOException e) {
			error(TAG, "Unable to zip logs.", e);
			throw e;
		} finally {
			closeZipStream(zipStream);
			closeOutputStream(outStream);
		}
	}
	
	/**
	 * 在Logcat失败时调用
	 * @param toFilePath
	 * @throws Exception
	 */
	private static void copyProcessInfo2Logcat(String toFilePath) throws Exception {
		checkInitStatus();
		
		File processDirFile = new File(mProcessLogDir);
		File[] files = processDirFile.listFiles();
		// The share is divided by every listed entry, including directories and the target itself,
		// so skipped entries leave their part unused.
		if (files != null && files.length > 0) {
			for (File file : files) {
				// The target lies in this folder too: copying it into itself would never reach its end.
				if (file.exists() && !file.isDirectory() && !file.equals(new File(toFilePath))) {
					copyContentFile2File(toFilePath, file, MAX_LOGCAT_LENGTH / files.length);
				}
			}
		}
	}
	
	private static void copyContentFile2File(String destFilePath, File sourceFile, int getContentSize) {
		// Appends, since the stream opens with append true, a CRLF-wrapped header naming the
		// source, then its last getContentSize bytes. Example: a 300000-byte source with a 131072
		// share seeks to 168928; a 100000-byte source gives a negative offset, clamped to 0, so
		// the whole file is copied.
		try {
			RandomAccessFile raf = new RandomAccessFile(sourceFile.getAbsolutePath(), "r");
			long length = raf.length() - getContentSize;
			if (length < 0) {
				length = 0;
			}
			raf.seek(length);

			byte[] buf = new byte[1024];
			FileOutputStream fos = new FileOutputStream(destFilePath, true);
			String title = "\r\n" + sourceFile.getName() + "\r\n";
			fos.write(title.getBytes());
			int r;
			while ((r = raf.read(buf)) != -1) {
				fos.write(buf, 0, r);
			}

			fos.flush();
			fos.close();
			raf.close();
		} catch (Exception e) {
			error(TAG, "readUpdateContentFromFile failed. ", e);
		}
	}

	private static void deleteExtraCrashLogOrDmp(String filePreStr, String filePostStr, int maxCount) {
		if (TextUtils.isEmpty(filePreStr) || TextUtils.isEmpty(filePostStr)) {
			error(TAG, "args is null.");
			return;
		}
		// The listing comes from a shell "ls" whose output is read to the end before waitFor.
		File dirFiles = new File(mCrashLogDir);
		if (!dirFiles.isDirectory()) {
			return;
		}

		int exitcode = -1;
		StringBuilder builder = new StringBuilder();
		try {
			// remote command: ls mCrashLogDir
			String[] cmd = {"ls", mCrashLogDir};
			Process p = Runtime.getRuntime().exec(cmd);

			builder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			char buf[] = new char[1024]; // 每次最多读取1024个字符
			int len = 0;     // 返回长度
			try {
				while ((len = bufferedReader.read(buf)) != -1) {    // 有数据就读
					builder.append(buf, 0, len); // 存数据
				}
			} finally {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			p.waitFor();
			exitcode = p.exitValue();
		} catch (Exception e) {
			error(TAG, "get " + filePostStr + " list failed.", e);
		}

		// exitcode stays -1 when exec or reading threw, so any failure returns here without
		// deleting.
		if (exitcode != 0) {
			error(TAG, "ls exec failed.exitcode:" + exitcode);
			return;
		}

		String[] fileNames = builder.toString().split("\n");
		if (fileNames != null && fileNames.length >= 1) {
			List<String> fitFileNames = new ArrayList<>();
			for (String fileName : fileNames) {
				// The prefix ends in "--", so "crash-com.x--" does not match files of process
				// "com.x-push", whose names continue "-p".
				if (fileName.startsWith(filePreStr) && fileName.endsWith(filePostStr)) {
					fitFileNames.add(fileName);
				}
			}

			info(TAG, filePostStr + " file list size:" + fitFileNames.size());

			// The names sort lexicographically, which is chronological for the yyyyMMdd-HHmmss
			// stamp, so the first entries are the oldest. Example: 13 logs with a limit of 10
			// delete the 3 oldest.
			if (fitFileNames.size() > maxCount) {
				Collections.sort(fitFileNames, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});

				int size = fitFileNames.size() - maxCount;
				info(TAG, "clear " + size + " " + filePostStr + " file.");

				for (int i = 0; i < size; i++) {
					try {
						// rm is started without waiting for it; only a failure to launch it is
						// reported.
						Runtime.getRuntime().exec(new String[]{"rm", mCrashLogDir + fitFileNames.get(i)}); // 删除命令
					} catch (IOException e) {
						error(TAG, "delete " + filePostStr + " file failed.", e);
					}
				}
			}
		} else {
			info(TAG, "filenames is empty.");
		}
	}

	private static void deleteExtraCrashLog() {
		String logfileName = mProcessName.replace(':', '-');
		String filePreStr = "crash-" + logfileName + "--";
		String filePostStr = ".log";
		deleteExtraCrashLogOrDmp(filePreStr, filePostStr, MAX_JAVA_CRASH_FILES);
	}

	private static void deleteExtraCrashDmp() {
		String logfileName = mProcessName.replace(':', '-');
		String filePreStr = "crash-" + logfileName + "--";
		String filePostStr = ".dmp";
		deleteExtraCrashLogOrDmp(filePreStr, filePostStr, MAX_NATIVE_CRASH_FILES);
	}

	private static boolean writeCrashLog(String fullpathDir, String logFileName) {
		// mCrashLogDir already ends with '/', so the path contains "//", which POSIX path
		// resolution treats as one separator.
		return writeLogcat(fullpathDir + "/" + logFileName);
	}
	
	private static void cropFileSize(String fullpathDir, String fileName,int cropFileLength) throws IOException {
		String filePathName = fullpathDir + "/" + fileName;
		File workfile = new File(filePathName);
		// Example: a 40000-byte crash file with a 25600 limit is renamed to tmp_<millis>,
		// recreated empty, then filled from offset 14400 of the temporary file, which is deleted
		// afterwards.
		if (workfile.length() <= cropFileLength) { // 文件还没超过cropFileLength，直接返回
			return;
		}

		// The temporary file lives in the same directory, so the rename stays within one
		// filesystem.
		String tmpName = fullpathDir + "/" + "tmp_" + System.currentTimeMillis();
		File tmpfile = new File(tmpName);
		workfile.renameTo(tmpfile); // 将原文件重命名成临时文件
		workfile = new File(filePathName);

		if (!workfile.exists()) {
			workfile.createNewFile(); // 重新创建一个文件
		}

		RandomAccessFile raf = new RandomAccessFile(tmpName, "r"); // 从临时文件中读出内容
		// 只保留文件末尾的cropFileLength个字节
		long length = raf.length() - cropFileLength;
		if (length < 0) {
			length = 0;
		}
		raf.seek(length);
		byte[] buf = new byte[1024];
		FileOutputStream fos = new FileOutputStream(workfile);
		int r = 0;
		while ((r = raf.read(buf)) != -1) {
			fos.write(buf,0, r); // 写到FileOutputStream中
		}
		fos.flush();
		fos.close();
		raf.close();

		if (tmpfile.exists()) {
			tmpfile.delete();
		}
	}

	private static long getFileSize(String path) throws Exception {
		File file = new File(path);
		// Returns 0 for a missing path; otherwise it reports available() of a freshly opened
		// stream, an int.
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			int size = fis.available();
			fis.close();
			return size;
		}

		return 0;
	}

	/**
	 * 获取系统硬件信息
	 *
	 * @return
	 */
	public static String getDeviceInfo() {
		// Produces six newline-terminated lines from android.os.Build fields: version,
		// manufacturer, model, product, build ID and board/CPU ABI.
		return String.format("Android version: %s(%s), API: %d\n" + "Manufacturer:    %s\n" + "Model:           %s\n" + "Product:         %s\n" + "ID:              %s\n" + "Board/CPU:       %s/%s\n", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, Build.MANUFACTURER,
				Build.MODEL, Build.PRODUCT, Build.ID, Build.BOARD, Build.CPU_ABI);
	}

	/**
	 * 将文件或目录(递归)写入zip
	 * @param out
	 * @param inFile
	 * @param curPath
	 * @throws IOException
	 */
	private static void zipFile(ZipOutputStream out, File inFile, String curPath) throws IOException {
		FileInputStream in = null;
		try {
			if (!inFile.exists()) {
				return;
			}
			if (!inFile.isDirectory()) {
				byte[] buffer = new byte[1024 * 8];
				int ncount = 0;
				in = new FileInputStream(inFile);
				ZipEntry entry = new ZipEntry(curPath + inFile.getName());
				out.putNextEntry(entry);
				while ((ncount = in.read(buffer)) != -1) {
					out.write(buffer, 0, ncount);
				}
				out.flush();
				out.closeEntry();
			} else {
				for (File entry : inFile.listFiles()) {
					zipFile(out, entry, curPath + inFile.getName() + "/");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 写入logcat日志文件
	 *
	 * @param path
	 */
	private static boolean writeLogcat(String path) {
		// The old file is deleted first so a stale copy cannot count as success. logcat -d dumps
		// the buffer and exits, and -f writes it straight to path in threadtime format. Success is
		// judged only by a non-empty file existing afterwards.
		try {
			File flogcat = new File(path);
			if (flogcat.exists()) {
				flogcat.delete();
			}

			// remote command: logcat -d -v threadtime -f path
			String[] cmd = {"logcat", "-d", "-v","threadtime", "-f", path};

			// 执行命令行获取logcat中的日志
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} catch (Exception e) {
			error(TAG, "writeLogcat failed.", e);
		}

		File flogcat = new File(path);
		if (flogcat.exists() && flogcat.length() > 0) {
			return true;
		}

		return false;
	}

	private static String logStringFormat(String level, String pName,String msg,StackTraceElement stack) {
		// 日志格式: [类名:方法名:行号] msg
		String fileclass = stack.getClassName();
		// lastIndexOf yields -1 when there is no dot, so +1 keeps the whole name;
		// "a.b.Log$CrashHandler" becomes "Log$CrashHandler".
		fileclass = fileclass.substring(fileclass.lastIndexOf('.') + 1);

		msg = String.format(Locale.CHINA, "[%s:%s:%d] %s",fileclass, stack.getMethodName(), stack.getLineNumber(), msg);
		return msg;
	}

	public static String getmCrashLogDir() {
		return mCrashLogDir;
	}

	/**
	 * get current process name.
	 *
	 * @param context
	 * @return current process name.
	 */
	public static String getProcessName(Context context) {
		// Scans the running processes for this pid and returns its name, or null when none
		// matches.
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}

		return null;
	}

	/**
	 * 更改日志级别
	 * @param level args must be: Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR
	 */
	public static void updateLogLevel(Context context, int level) {
		// Out-of-range values are clamped: 0 becomes VERBOSE (2) and 9 becomes ERROR (6).
		if (level < VERBOSE) {
			level = VERBOSE;
		}
		if (level > ERROR) {
			level = ERROR;
		}

		// 立即设置
		LEVEL = level;
		// Updates the native filter together with the Java field, so both drop the same calls.
		setLogLevel(level);

		SharedPreferences prefer = context.getSharedPreferences(PREF_SHARED_LOG, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefer.edit();
		prefEdit.putInt(PREF_LOG_LEVEL, level);
		// apply writes asynchronously; init reads the value back through getLogLevel on the next
		// start.
		prefEdit.apply();
	}
	
	public static int getLogLevel(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_SHARED_LOG, Context.MODE_PRIVATE);
		// With nothing saved, the level after init is WARN, although LEVEL starts as INFO before
		// init.
		if (!pref.contains(PREF_LOG_LEVEL)) {
			return WARN;
		}
		return pref.getInt(PREF_LOG_LEVEL, WARN);
	}

	public static String getExceptionContent(Throwable e) {
		if (e == null) {
			return "unknown exception";
		}
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace includes the chained causes, so the text is the full trace.
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static void error(String tag, String msg) {
		if (LEVEL > ERROR)
			return;
		
		// A fresh Throwable's stack trace has this method at index 0 and the caller at index 1, so
		// the location printed is where error was called.
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_ERROR_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(ERROR, tag, msg);
	}

	public static void error(String tag, String format, Object... args) {
		if (LEVEL > ERROR) {
			return;
		}
		
		// The message is a Formatter pattern, so a literal percent sign must be written as %%.
		String msg = String.format(format, args);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_ERROR_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(ERROR, tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		if (LEVEL > ERROR)
			return;
		
		// The trace is appended with no separator, so msg should end with its own, as the crash
		// handler's "\n" does.
		msg += getExceptionContent(e);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_ERROR_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(ERROR, tag, msg);
	}

	public static void warn(String tag, String msg) {
		// WARN is 5: with LEVEL at WARN, warn calls pass while info (4) and debug (3) are dropped.
		if (LEVEL > WARN)
			return;
		
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_WARN_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(WARN, tag, msg);
	}

	public static void warn(String tag, String format, Object... args) {
		if (LEVEL > WARN)
			return;
		
		String msg = String.format(format, args);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_WARN_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(WARN, tag, msg);
	}

	public static void warn(String tag, String msg, Throwable e) {
		if (LEVEL > WARN)
			return;
		
		msg += getExceptionContent(e);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_WARN_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(WARN, tag, msg);
	}

	public static void info(String tag, String msg) {
		// Written only when LEVEL is VERBOSE, DEBUG or INFO.
		if (LEVEL > INFO)
			return;
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_INFO_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(INFO, tag, msg);
	}

	public static void info(String tag, String format, Object... args) {
		if (LEVEL > INFO)
			return;
		
		String msg = String.format(format, args);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_INFO_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(INFO, tag, msg);
	}

	public static void info(String tag, String msg, Throwable e) {
		if (LEVEL > INFO)
			return;
		
		msg += getExceptionContent(e);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_INFO_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(INFO, tag, msg);
	}

	public static void debug(String tag, String msg) {
		// Written only when LEVEL is VERBOSE or DEBUG; at the default of WARN after init, these
		// calls return immediately.
		if (LEVEL > DEBUG)
			return;
		
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_DEBUG_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(DEBUG, tag, msg);
	}

	public static void debug(String tag, String format, Object... args) {
		if (LEVEL > DEBUG)
			return;
		
		String msg = String.format(format, args);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_DEBUG_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(DEBUG, tag, msg);
	}
	
	public static void debug(String tag, String msg, Throwable e) {
		if (LEVEL > DEBUG)
			return;
		
		// As with the other Throwable overloads, the stack trace is added before formatting, so
		// the location prefix comes first.
		msg += getExceptionContent(e);
		Throwable tr = new Throwable();
		msg = logStringFormat(LOG_DEBUG_STR, tag, msg, tr.getStackTrace()[1]);
		nativeLog(DEBUG, tag, msg);
	}
}
