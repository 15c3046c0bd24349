package com.eldatro.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机上已安装的应用
 */
public class PackageManagerUtil {

	/**
	 * 所有已安装应用的包名，如 com.tencent.mm
	 */
	public static List<String> getAllAppsName(Context context) {
		List<String> names = new ArrayList<String>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			names.add(info.packageName);
		}
		return names;
	}
}
