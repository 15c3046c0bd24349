package com.eldatro.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garrivik.http.HttpRequstData;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdates {
	private static String TAG = "checkupdate";

	/**
	 * get the app's versioncode
	 * 
	 * @param context
	 *            context
	 * @param appname
	 *            appPackageName
	 * @return code return the app's versioncode
	 */
	public static int getVersionCode(Context context, String appname) {
		// Stays -1 when the package is not installed.
		int code = -1;
		try {
			code = context.getPackageManager().getPackageInfo(appname, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return code;
	}

	/**
	 * get the app's versionName
	 * 
	 * @param context
	 *            context
	 * @param appname
	 *            appPackageName
	 * @return name return the app's versionName
	 */
	public static String getVersionName(Context context, String appname) {
		String name = "";
		try {
			name = context.getPackageManager().getPackageInfo(appname, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return name;
	}

	/**
	 * get the new app's Version information
	 * 
	 * @param context
	 *            context
	 * @param serverInfo
	 *            remote version information url
	 * @return the app's remote Version information, or null on failure
	 */
	public static Version getNewVersion(Context context, String serverInfo) {
		Version version = new Version();
		// No network gives null, the same as a failed request.
		if (!SystemUtils.isNetworkConnected(context)) {
			return null;
		}
		try {
			String content = HttpRequstData.getFromHttp(serverInfo);
			// The response must be a JSON array and only its first element is read; an empty array
			// returns a Version with unset fields, not null.
			JSONArray errArr = new JSONArray(content);
			if (errArr.length() > 0) {
				JSONObject errJson = (JSONObject) errArr.getJSONObject(0);
				version.setAppName(errJson.getString("appName"));
				version.setForce_update(errJson.getBoolean("force_update"));
				version.setVersionName(errJson.getString("versionName"));
				// versionCode is read as a string and parsed; a missing or non-numeric value makes
				// the whole result null through the catch below.
				version.setVersionCode(Integer.parseInt(errJson
						.getString("versionCode")));
				// 下载地址
				version.setDownloadServer(errJson.getString("downloadServer"));
				// 文件名
				version.setApkFile(errJson.getString("apkFile"));
				// 文件说明
				version.setVersiondescribed(errJson.getString("versiondescribed"));
			}
		} catch (Exception e) {
			version = null;
			e.printStackTrace();
		}
		return version;
	}

}
