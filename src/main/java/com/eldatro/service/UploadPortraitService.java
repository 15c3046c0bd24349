/*
 * Uploads a local portrait image and then registers it with the server. Each intent's "url" extra
 * (a file path) becomes an UploadTask on a cached thread pool. The task sends the file over FTP,
 * then reports the remote path through an HTTP call that also carries the org id and user key from
 * shared preferences. It shows a result toast on the main thread and deletes the local file once
 * the server confirms. uploadFTP stores remotePath and remoteFilename in fields that writeToServer
 * reads afterwards, so the two calls must run in that order under the same lock.
 */
package com.eldatro.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.garrivik.ftp.Result;
import com.garrivik.ftp.ftp;
import com.garrivik.http.data.HttpRequestUserInfoClient;
import com.eldatro.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPortraitService extends IntentService {
	private ExecutorService pool;
	public UploadPortraitService() {
		super("UploadService");
	}
	private Handler handler;
	@Override
	public IBinder onBind(Intent intent) {

		System.out.println("onBind");
		return super.onBind(intent);
	}
	
	@Override
	public void onCreate() {
		// Both the pool and the handler must exist before onHandleIntent runs, which is why they
		// are built here. The handler is bound to the main looper so the toasts posted from pool
		// threads are shown on the UI thread.
		pool = Executors.newCachedThreadPool();
		handler = new Handler(Looper.getMainLooper());
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent must carry an extras bundle, and the path under "url" is handed to the task
		// without any check.
		String url = intent.getExtras().getString("url");
		// The upload runs on the pool, so this returns at once; uploads then run one at a time
		// on the pool. shutdown() in onDestroy lets tasks that were already submitted finish.
		pool.execute(new UploadTask(url));
	}
	@Override
	public void onDestroy() {
		pool.shutdown();
		super.onDestroy();
	}
	
	/**
	 * CODE_SUCCESS is compared with the response's top-level "code", and SUCCESS with the numeric
	 * value of "result.addPhoto".
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SUCCESS = 1;
	/**
	 * Returns 0 only when the response has code 2 and addPhoto parses to 1. It returns -1 for a
	 * null response, any other code or value, or a JSONException. The path it reports is built
	 * from the fields set by the preceding uploadFTP call.
	 */
	private int writeToServer(String url) {
		int result = -1;
		getLocalInfo();
		
		String reuslt = HttpRequestUserInfoClient.uploadPortrait(
				currentOrgid, remotePath + remoteFilename, currentUserKey);
		if (null != reuslt) {
			try {
				JSONObject jo = new JSONObject(reuslt);
				int code = jo.getInt("code");
				switch (code) {
				case CODE_SUCCESS:
					JSONObject result_object = jo.getJSONObject("result");
					int num = Integer.parseInt(result_object.getString("addPhoto"));
					switch (num) {
					case SUCCESS:
						result = 0;
						break;
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	String remotePath = null;
	String remoteFilename = null;
	/**
	 * Returns the FTP library's Result. If opening or uploading throws an IOException, it returns
	 * the freshly constructed Result instead. The connection is closed in finally, even when
	 * opening it failed.
	 */
	private Result uploadFTP(String filePath) {
		Result result = new Result();
		ftp m_send = new ftp("files.example", "photos",
				"YOUR_FTP_PASSWORD");
		// The remote name is the text after the last '/', so "/sdcard/x/p.jpg" gives "p.jpg". With
		// no '/', lastIndexOf gives -1 and the whole path is kept.
		remoteFilename = filePath.substring(filePath.lastIndexOf("/")+1);
		remotePath = "dachebao/portrait/";

		File localFile = new File(filePath);
		try {
			m_send.openConnect();
			result = m_send.uploading(localFile, remotePath, remoteFilename);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				m_send.closeConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	private String currentOrgid;
	private String currentUserKey;
	private String currentUsername;

	/**
	 * Missing preference keys read as empty strings, and those empty strings are what the server
	 * then receives.
	 */
	private void getLocalInfo() {
		SharedPreferences sp = getSharedPreferences("www.weizhitong.com",
				MODE_PRIVATE);
		currentOrgid = sp.getString("orgUID", "");
		currentUserKey = sp.getString("userKey", "");
		currentUsername = sp.getString("username", "");
	}
	
	private class UploadTask implements Runnable {
		private final String url;
		
		public UploadTask(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Tasks hold the service's monitor for the whole upload-and-register sequence. This
			// stops a second task from overwriting remotePath and remoteFilename between its
			// uploadFTP and writeToServer calls.
			synchronized (UploadPortraitService.this) {
			Result result = uploadFTP(url);
			// When the FTP upload fails, nothing is shown and the local file is kept.
			if (result.isSucceed()) {
				int res = writeToServer(url);
				switch (res) {
				case 0:
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.upload_portrait_success), Toast.LENGTH_LONG).show();;
						}
					});
					// The local file is deleted only after the server has accepted the photo, so a
					// failed registration leaves it in place.
					File fl = new File(url);
					fl.delete();
					break;
				default:
					handler.post(new Runnable() {
						
						@Override
						public void run() {

							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.upload_portrait_fail), Toast.LENGTH_LONG).show();;
						}
					});
					break;
				}
				
			}
			}
		}
		
	}
}
