package com.eldatro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.eldatro.R;

/**
 * 百度地图工具
 */
public class BaiduMapUtils {

	/**
	 * 调起百度地图导航，从起点（本机位置）到终点；未安装百度地图时提示下载
	 */
	public static void baiduNavi(final Activity activity, float startLatitude, float startLongitude,
			float endLatitude, float endLongitude) {
		GeoPoint pt1 = new GeoPoint((int) (startLatitude * 1E6), (int) (startLongitude * 1E6));
		GeoPoint pt2 = new GeoPoint((int) (endLatitude * 1E6), (int) (endLongitude * 1E6));
		NaviPara para = new NaviPara();
		para.startPoint = pt1;
		para.startName = "从这里开始";
		para.endPoint = pt2;
		para.endName = "到这里结束";
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, activity);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.not_install_baidu_map));
			builder.setTitle(activity.getString(R.string.hint_alert));
			builder.setPositiveButton(activity.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaiduMapNavigation.GetLatestBaiduMapApp(activity);
						}
					});
			builder.setNegativeButton(activity.getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}
}
