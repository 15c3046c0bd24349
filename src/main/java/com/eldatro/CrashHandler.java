package com.eldatro;

import android.content.Context;
import android.os.Build;

import com.eldatro.util.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 程序崩溃时把异常信息写入报告文件，下次启动时发送以前的报告
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final String REPORT_DIR = "crash";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfoToFile(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfoToFile(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
		ex.printStackTrace(pw);
		pw.close();
		try {
			File dir = new File(mContext.getFilesDir(), REPORT_DIR);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "crash-"
					+ System.currentTimeMillis() + ".txt"));
			out.write(sw.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "save crash report: " + e.getMessage());
		}
	}

	/**
	 * 把以前保存的报告交给统计服务，发送后删除
	 */
	public void sendPreviousReportsToServer() {
		File[] reports = new File(mContext.getFilesDir(), REPORT_DIR).listFiles();
		if (reports == null) {
			return;
		}
		for (File report : reports) {
			try {
				byte[] data = new byte[(int) report.length()];
				FileInputStream in = new FileInputStream(report);
				in.read(data);
				in.close();
				MobclickAgent.reportError(mContext, new String(data, "UTF-8"));
				report.delete();
			} catch (Exception e) {
				Log.e(TAG, "send crash report: " + e.getMessage());
			}
		}
	}
}
