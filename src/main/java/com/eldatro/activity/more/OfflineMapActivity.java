package com.eldatro.activity.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 离线地图：城市列表（热门城市、全部城市，省份可展开）中开始下载，下载管理中暂停、继续、删除
 */
public class OfflineMapActivity extends Activity implements MKOfflineMapListener,
		View.OnClickListener {
	private MKOfflineMap mOffline;
	private TextView downloadTitle, allTitle;
	private View allPage, downloadPage;
	private LinearLayout downloadContainer, hotContainer, allContainer;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_map);
		inflater = LayoutInflater.from(this);
		mOffline = new MKOfflineMap();
		mOffline.init(((WeiZhiTongApp) getApplication()).mBMapMan, this);
		initViews();
		showCities();
		showDownloads();
		// 没有下载过离线包时先显示城市列表
		showPage(mOffline.getAllUpdateInfo() == null);
	}

	private void initViews() {
		downloadTitle = (TextView) findViewById(R.id.offline_map_downloadlist_title);
		allTitle = (TextView) findViewById(R.id.offline_map_all_title);
		downloadPage = findViewById(R.id.offline_map_download_container);
		allPage = findViewById(R.id.offline_map_all);
		downloadContainer = (LinearLayout) findViewById(R.id.offline_map_download_container);
		hotContainer = (LinearLayout) findViewById(R.id.offline_map_all_container);
		allContainer = (LinearLayout) findViewById(R.id.offline_map_all_container_sub);
		downloadTitle.setOnClickListener(this);
		allTitle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.offline_map_downloadlist_title:
			showPage(false);
			break;
		case R.id.offline_map_all_title:
			showPage(true);
			break;
		}
	}

	private void showPage(boolean all) {
		allPage.setVisibility(all ? View.VISIBLE : View.GONE);
		downloadPage.setVisibility(all ? View.GONE : View.VISIBLE);
		allTitle.setSelected(all);
		downloadTitle.setSelected(!all);
	}

	/** 热门城市和全部城市（省份下的城市在点开省份后显示） */
	private void showCities() {
		hotContainer.removeAllViews();
		for (MKOLSearchRecord r : mOffline.getHotCityList()) {
			hotContainer.addView(cityItem(r));
		}
		allContainer.removeAllViews();
		for (final MKOLSearchRecord r : mOffline.getOfflineCityList()) {
			if (r.childCities == null) {
				allContainer.addView(cityItem(r));
				continue;
			}
			View item = inflater.inflate(R.layout.offline_map_list_province_item, allContainer, false);
			final TextView name = (TextView) item.findViewById(R.id.offline_province_name);
			name.setText(r.cityName + "  " + formatSize(r.size));
			name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.offline_map_expander_ic_minimized, 0, 0, 0);
			final LinearLayout cities = new LinearLayout(this);
			cities.setOrientation(LinearLayout.VERTICAL);
			cities.setVisibility(View.GONE);
			for (MKOLSearchRecord city : r.childCities) {
				cities.addView(cityItem(city));
			}
			item.findViewById(R.id.offline_province_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean open = cities.getVisibility() != View.VISIBLE;
					cities.setVisibility(open ? View.VISIBLE : View.GONE);
					name.setCompoundDrawablesWithIntrinsicBounds(open ? R.drawable.offline_map_expander_ic_maximized
							: R.drawable.offline_map_expander_ic_minimized, 0, 0, 0);
				}
			});
			// 全部下载：省内每个城市
			item.findViewById(R.id.offline_province_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (MKOLSearchRecord city : r.childCities) {
						startDownload(city.cityID, false);
					}
					showPage(false);
				}
			});
			allContainer.addView(item);
			allContainer.addView(cities);
		}
	}

	private View cityItem(final MKOLSearchRecord r) {
		View item = inflater.inflate(R.layout.offline_map_list_city_item, null);
		item.setTag(r.cityID);
		((TextView) item.findViewById(R.id.offline_city_name)).setText(r.cityName);
		((TextView) item.findViewById(R.id.offline_city_size)).setText(formatSize(r.size));
		Button button = (Button) item.findViewById(R.id.offline_city_button);
		button.setText(cityButtonText(mOffline.getUpdateInfo(r.cityID)));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (startDownload(r.cityID, true)) {
					showPage(false);
				}
			}
		});
		return item;
	}

	private int cityButtonText(MKOLUpdateElement e) {
		if (e == null) {
			return R.string.offline_map_loading;
		}
		return e.status == MKOLUpdateElement.FINISHED ? R.string.offline_map_downloaded
				: R.string.offline_map_downloading;
	}

	/** 开始或继续下载一个城市 */
	private boolean startDownload(int cityID, boolean tip) {
		if (!SystemUtils.isNetworkConnected(this)) {
			toastInfo(getString(R.string.offline_map_network_disable));
			return false;
		}
		MKOLUpdateElement e = mOffline.getUpdateInfo(cityID);
		if (e != null && e.status == MKOLUpdateElement.FINISHED) {
			if (tip) {
				toastInfo(getString(R.string.offline_map_exist_tip));
			}
			return false;
		}
		boolean started = mOffline.start(cityID);
		showDownloads();
		return started;
	}

	/** 下载管理：手机上的每个离线包 */
	private void showDownloads() {
		downloadContainer.removeAllViews();
		ArrayList<MKOLUpdateElement> list = mOffline.getAllUpdateInfo();
		if (list == null) {
			return;
		}
		for (MKOLUpdateElement e : list) {
			View item = inflater.inflate(R.layout.offline_map_list_download_item, downloadContainer, false);
			item.setTag(e.cityID);
			bindDownload(item, e);
			downloadContainer.addView(item);
		}
	}

	private void bindDownload(View item, final MKOLUpdateElement e) {
		((TextView) item.findViewById(R.id.offline_map_download_city_name)).setText(e.cityName);
		((TextView) item.findViewById(R.id.offline_map_download_percent)).setText(e.ratio + "%");
		((TextView) item.findViewById(R.id.offline_map_download_size)).setText(formatSize(e.size) + "/"
				+ formatSize(e.serversize));
		TextView status = (TextView) item.findViewById(R.id.offline_map_download_status);
		Button operation = (Button) item.findViewById(R.id.offline_map_download_operation);
		switch (e.status) {
		case MKOLUpdateElement.FINISHED:
			status.setText(R.string.offline_map_downloaded);
			operation.setVisibility(View.GONE);
			break;
		case MKOLUpdateElement.DOWNLOADING:
			status.setText(R.string.offline_map_downloading);
			operation.setVisibility(View.VISIBLE);
			operation.setText(R.string.pause);
			break;
		case MKOLUpdateElement.SUSPENDED:
			status.setText(R.string.offline_map_pause);
			operation.setVisibility(View.VISIBLE);
			operation.setText(R.string.offline_map_loading);
			break;
		default:
			status.setText(R.string.offline_map_waiting);
			operation.setVisibility(View.GONE);
			break;
		}
		operation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MKOLUpdateElement now = mOffline.getUpdateInfo(e.cityID);
				if (now != null && now.status == MKOLUpdateElement.DOWNLOADING) {
					mOffline.pause(e.cityID);
				} else {
					startDownload(e.cityID, true);
				}
				showDownloads();
			}
		});
		item.findViewById(R.id.offline_map_download_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOffline.remove(e.cityID)) {
					toastInfo(getString(R.string.offline_map_delete));
				}
				showDownloads();
				showCities();
			}
		});
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		if (type != MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			return;
		}
		MKOLUpdateElement e = mOffline.getUpdateInfo(state);
		View item = downloadContainer.findViewWithTag(state);
		if (e == null) {
			return;
		}
		if (item == null) {
			showDownloads();
		} else {
			bindDownload(item, e);
		}
		if (e.status == MKOLUpdateElement.FINISHED) {
			toastInfo(e.cityName + getString(R.string.offline_map_success_tip));
			showCities();
		}
	}

	private static String formatSize(int size) {
		return String.format(Locale.US, "%.1fM", size / (1024.0 * 1024.0));
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		mOffline.destroy();
		super.onDestroy();
	}
}
