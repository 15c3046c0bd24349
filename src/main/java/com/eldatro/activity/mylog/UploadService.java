/*
 * Sends work-log entries to a server, first uploading an attached picture over FTP when the
 * intent's "up_pic" extra is "true". After a successful picture upload the local file at "url" is
 * deleted and the log is sent with the remote path of the picture. Without a picture, the log is
 * sent directly. When the server replies with code 2, the pending copy of the entry is deleted
 * from the local UpLogAdapter store. Before each upload and send, location and account values are
 * reloaded from two preference files into shared fields.
 */
package com.eldatro.activity.mylog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.garrivik.db.UpLogAdapter;
import com.garrivik.ftp.Result;
import com.garrivik.ftp.ftp;
import com.garrivik.http.data.HttpRequestLogClient;
import com.eldatro.R;
import com.eldatro.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each intent is passed to a cached thread pool, so onHandleIntent returns at once and uploads can
 * run side by side, except that picture uploads with their logs run one at a time.
 */
public class UploadService extends IntentService {
	/**
	 * These values, along with longitude, latitude and address, are refilled by getPositionSP each
	 * time before they are used.
	 */
	private String currentOrgid, currentUserKey, currentUsername;//当前机构ID，当前用户Key
	private String longitude = "";
	private String latitude = "";
	private String address = "";
	String remotePath = null, remoteFilename = null;
	private ExecutorService pool;
	/**
	 * Compared with the "code" value in the server's JSON reply.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;

	public UploadService() {
		super("UploadService");

	}
	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("onBind");
		return super.onBind(intent);
	}
	@Override
	public void onCreate() {
		System.out.println("devlog onCreate");
		// The pool is created here and shut down in onDestroy; shutdown lets queued tasks finish
		// but accepts no new ones.
		pool = Executors.newCachedThreadPool();
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("devlog onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("devlog onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
		System.out.println("devlog setIntentRedelivery");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String up_pic = intent.getExtras().getString("up_pic");
		String url = intent.getExtras().getString("url");
		String content = intent.getExtras().getString("content");
		System.out.println("devlog the onHandleIntent");
		pool.execute(new UploadTask(up_pic, url, content));
	}
	private class UploadTask implements Runnable {
		private final String url;
		private final String up_pic;
		private final String content;
		public UploadTask(String up_pic, String url, String content) {
			this.url = url;
			this.up_pic = up_pic;
			this.content = content;
		}
		@Override
		public void run() {
			// Stays -1 when the picture upload fails: no log is sent and the local file is kept.
			// The value is only printed.
			int isSuccess = -1;
			System.out.println("devlog the run");
			if (up_pic.equals("true")) {
				//判断是否上传图片成功
				synchronized (UploadService.this) {
				Result result = uploadFTP(url);
				System.out.println("devlog the result =" + result.isSucceed());
				if (result.isSucceed()) {
					// The local file is deleted as soon as the upload succeeds, before the log is
					// sent.
					File fl = new File(url);
					fl.delete();
					isSuccess = sendLog(up_pic, content);
				}
				}
			} else {
				isSuccess = sendLog(up_pic, content);
			}
			System.out.println("devlog the isSuccess =" + isSuccess);
		}
	}
	@Override
	public void onDestroy() {
		System.out.println("devlog onDestroy");
		pool.shutdown();
		super.onDestroy();
	}
	/**
	 * Returns 0 only when the reply parses and its code is 2. It returns -1 for a null reply, code
	 * 4, any other code, or unparsable JSON. For example, {"code":2} gives 0, and {"code":3} falls
	 * through to -1.
	 */
	private int sendLog(String up_pic, String content) {
		String message = null;
		getPositionSP();
		if (up_pic.equals("true")) {
			// Uses the remote folder and file name set by the preceding uploadFTP call, as the path
			// of the uploaded file.
			message = remotePath + "/" + remoteFilename;
		}

		// With no stored position, longitude and latitude are sent as "0" and the address as the
		// unknown-string resource.
		String result = HttpRequestLogClient.sendLogData(currentOrgid,
				longitude, latitude, "", content, address, message,
				currentUserKey, currentUsername);

		if (result == null) {
			return -1;
		}
		try {
			JSONObject jsonobject = new JSONObject(result);
			int jsonCode = jsonobject.getInt("code");
			switch (jsonCode) {
			case CODE_SUCCESS:
				UpLogAdapter ldb = new UpLogAdapter(UploadService.this);
				ldb.open();
				ldb.deleteDataByContent(content);
				ldb.close();
				return 0;
			case CODE_FAILURE:
				return -1;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	private Result uploadFTP(String filename) {
		// If connecting or uploading throws IOException, this freshly made Result is returned
		// unchanged.
		Result result = new Result();
		ftp m_send = new ftp("files.example", "photos", "FTP_PASSWORD");
		// The remote file is named from the current date-time plus ".jpg" and grouped into a
		// folder by short date, then org id, which is read first.
		getPositionSP();
		remoteFilename = TimeUtils.getStringDate() + ".jpg";
		// The folder is built as "dachebao/", then the short date, then the org id read just
		// above.
		remotePath = "dachebao/" + TimeUtils.getStringDateShort() + "/"
				+ currentOrgid;
		File localFile = new File(filename);
		try {
			m_send.openConnect();
			try {
				result = m_send.uploading(localFile, remotePath, remoteFilename);
			} finally {
				// The connection is closed in finally so it is released even when uploading
				// throws.
				m_send.closeConnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Reads position from "writeposition" and account data from the second file; missing keys give
	 * "0", the unknown string, or an empty string.
	 */
	private void getPositionSP() {
		SharedPreferences sp = this.getSharedPreferences("writeposition",
				Context.MODE_PRIVATE);
		longitude = sp.getString("my_longitude", "0");
		latitude = sp.getString("my_latitude", "0");
		address = sp.getString("address", getString(R.string.unknown));
		sp = this.getSharedPreferences("www.weizhitong.com",
				Context.MODE_PRIVATE);
		currentOrgid = sp.getString("orgUID", "");
		currentUserKey = sp.getString("userKey", "");
		currentUsername = sp.getString("username", "");
	}
}
