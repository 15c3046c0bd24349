/*
 * Shows one organisation's log entries as markers on a Baidu map. onCreate reads "orguid" and
 * "Username" from the intent extras and the user key from shared preferences, then sets up the map
 * and a text overlay, shows a progress dialog and starts a background request for the first page.
 * The worker thread parses the JSON reply into LogInfo objects and posts a message to myHandler.
 * On the UI thread, myHandler replaces the marker overlay, centres the map on the first entry and
 * dismisses the dialog. Tapping a marker opens the detail screen for that entry, and the refresh
 * button runs the same request again.
 */
package com.eldatro.activity.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.LogInfo;
import com.garrivik.http.data.HttpRequestLogClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.mylog.MyLogDetailActivity;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowLogMapActivity extends Activity implements
		android.view.View.OnClickListener, BDLocationListener {

	int iZoom = 0;

	MapView mMapView = null;
	public OverItemY overitem = null;
	private ArrayList<LogInfo> m_obj = null;
	TextView m_nickname;
	TextView m_address;

	private MapController mapController;
	public GeoPoint m_personal = null;
	private TextItem textItem;
	private TextOverlay textOverlay;
	private Handler handler = new Handler();
	private Runnable m_runable;
	private ProgressDialog dialog;

	private WeiZhiTongApp app;
	private String orgid = "";
	private String Username = "";
	private Button m_fresh;
	private Button m_back;

	private String userKey = "";

	/**
	 * Fills userKey, or leaves it "" if the key was never stored. onCreate calls this before
	 * getShareInfoData because the worker thread sends userKey with the request.
	 */
	private void getLocalInfo() {

		SharedPreferences settings = getSharedPreferences(
				"www.weizhitong.com", 0);
		userKey = settings.getString("userKey", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = WeiZhiTongApp.getInstance();
		// One BMapManager is kept on the application object and initialised only the first time.
		// It is created before setContentView inflates the layout that holds the MapView.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
		}

		setContentView(R.layout.mylogview);

		m_back = (Button) findViewById(R.id.zbxx_back);
		m_fresh = (Button) findViewById(R.id.zbxx_fresh);

		m_back.setOnClickListener(this);
		m_fresh.setOnClickListener(this);

		Bundle myBundle = this.getIntent().getExtras();
		// With no extras, orgid and Username keep their "" defaults, so the title reads only the
		// track string.
		if (myBundle != null) {
			orgid = myBundle.getString("orguid");
			Username = myBundle.getString("Username");
		}
		m_zj_text = (TextView) findViewById(R.id.dis_zj_text);
		m_zj_text.setText(Username + getString(R.string.log_track));
		getLocalInfo();
		mMapView = (MapView) findViewById(R.id.bmapView);

		mMapView.setBuiltInZoomControls(true);

		mapController = mMapView.getController();
		mMapView.refresh();
		pop = new PopupOverlay(mMapView, null);

		// The text overlay has to exist before any OverItemY is built, because that constructor
		// clears it and adds a label for each entry.
		textOverlay = new TextOverlay(mMapView);
		mMapView.getOverlays().add(textOverlay);
		mapController.enableClick(true);
		mapController.setZoom(14);

		m_nickname = (TextView) findViewById(R.id.popview_nickname_txt);
		m_address = (TextView) findViewById(R.id.popview_address_txt);

		// The dialog shown here is dismissed by myHandler on every success, failure or no-network
		// message.
		getProgressDialog();

		getShareInfoData(pageNum);

	}

	private int totalCount = 0;
	/**
	 * pageNum is set only here, so every request, including refresh, asks for page 1 with 20 rows.
	 * The parameter of getShareInfoData shadows this field.
	 */
	private final int ROW_COUNT = 20;
	private int pageNum = 1;

	/**
	 * Offline, this posts message 500 straight to myHandler and sends no request. Online, the HTTP
	 * call and parsing run on a new thread, and each outcome comes back as a single Message.
	 */
	private void getShareInfoData(final int pageNum) {
		// 检查网络是否连接
		if (SystemUtils.isNetworkConnected(ShowLogMapActivity.this)) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					String result = HttpRequestLogClient.requestMyLog(orgid,
							pageNum, ROW_COUNT, userKey);
					// A new list is built before the response is parsed and handed to the success
					// handler with the message.
					ArrayList<LogInfo> list = new ArrayList<LogInfo>();
					System.out.println("log history " + result);
					// A null reply is reported as a failure carrying the no_data text.
					if (result == null) {
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc",
								ShowLogMapActivity.this.getString(R.string.no_data));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
					} else {
						JSONObject obj;
						try {
							obj = new JSONObject(result);
							// If "code" or any field read below is missing, getInt or getString
							// throws JSONException. The catch then reports the whole page as
							// no_data, so one bad entry drops every marker.
							int code = obj.getInt("code");
							Message msg = null;
							// Codes other than 2 and 4, and JSON errors below, are reported as
							// failures to the handler.
							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("list");
								// totalCount is written from this worker thread.
								totalCount = obj.getJSONObject("result")
										.getInt("totalCount");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									LogInfo info = new LogInfo();
									info.setAddress(resObj.getString("address"));
									info.setContent(resObj.getString("content"));
									info.setId(resObj.getInt("id"));
									// Coordinates are kept as degrees and turned into integer
									// microdegrees only when markers are built.
									info.setLatitude(resObj
											.getDouble("latitude"));
									info.setLongitude(resObj
											.getDouble("longitude"));
									info.setOrgUID(resObj.getString("orgUID"));
									info.setPhoto_url_1(resObj
											.getString("photo_url_1"));
									info.setSource_channel(resObj
											.getString("source_channel"));
									info.setTitle(resObj.getString("title"));
									info.setUpdate_datetime(resObj
											.getString("update_datetime"));
									info.setUsername(resObj
											.getString("username"));
									list.add(info);
								}
								msg.what = CODE_SUCCESS;
								msg.obj = list;

								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							default:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle defBundle = new Bundle();
								// For an unknown code, the server's "desc" is shown if present,
								// otherwise the no_data text.
								defBundle.putString("desc", obj.optString("desc",
										ShowLogMapActivity.this.getString(R.string.no_data)));
								msg.setData(defBundle);
								break;

							}
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = CODE_FAILURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc",
									ShowLogMapActivity.this.getString(R.string.no_data));
							msg.setData(bundle);
							myHandler.sendMessage(msg);
						}
					}
				}
			};
			thread.start();
		} else {
			// 500 is this class's own code for no network, handled in the first case of myHandler.
			myHandler.sendEmptyMessage(500);
		}
	}

	/**
	 * These values match the "code" field in the server reply as well as Message.what, so the same
	 * switch labels serve both.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private PopupOverlay pop = null;
	/**
	 * The handler is created during activity construction, so it is bound to the main looper and
	 * its switch runs on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			Drawable marker;
			switch (msg.what) {
			case 500:
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case CODE_SUCCESS:

				// mMapView is null after onDestroy, so a reply that arrives after the screen
				// closes is dropped.
				if (mMapView == null) {
					break;
				}
				m_obj = (ArrayList<LogInfo>) msg.obj;
				marker = getResources().getDrawable(R.drawable.zl);
				// The previous marker overlay is removed before the new one is added, so a refresh
				// does not stack duplicate markers. On the first load overitem is null and nothing
				// is removed.
				mMapView.getOverlays().remove(overitem);
				overitem = new OverItemY(marker, ShowLogMapActivity.this,
						m_obj, mMapView);
				mMapView.getOverlays().add(overitem);
				if (!m_obj.isEmpty()) {
					// Degrees become microdegrees for GeoPoint: a latitude of 39.5 becomes
					// 39500000.
					GeoPoint pt = new GeoPoint((int) (m_obj.get(0).getLatitude() * 1e6),
							(int) (m_obj.get(0).getLongitude() * 1e6));
					mMapView.getController().animateTo(pt);
				}
				mMapView.refresh();
				// The progress dialog is dismissed on success, failure and no-network
				// messages.
				if (dialog != null) {
					dialog.dismiss();
				}

				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Divides a microdegree integer back into degrees as text. For example, 1500000 becomes 1.5
	 * and returns "1.5".
	 */
	public String round(int value) {
		int i = Math.round(value);
		double f = (i / 1E6);
		String m_f = String.valueOf(f);
		return m_f;
	}

	public class FreshThread implements Runnable {

		@Override
		public void run() {

		}

	}

	// 覆盖物
	class OverItemY extends ItemizedOverlay<OverlayItem> {

		/**
		 * Items are added in the same order as m_obj, so index i in createItem, size and onTap
		 * always refers to the same LogInfo.
		 */
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private ArrayList<LogInfo> m_obj = null;
		private Context mContext;
		private Drawable marker;

		/**
		 * Builds one marker and one name label per log entry, using the activity's textOverlay and
		 * mapController.
		 */
		public OverItemY(Drawable marker, Context context,
				ArrayList<LogInfo> obj, MapView mapView) {
			super(marker, mapView);
			m_obj = obj;
			this.marker = marker;
			this.mContext = context;
			// The text overlay is cleared on the first pass and every entry gets a label. The map
			// pans to the first entry, and the success handler recentres on it as well.
			for (int i = 0; i < obj.size(); i++) {
				LogInfo m_reslut = obj.get(i);
				double mLat = m_reslut.getLatitude();
				double mLon = m_reslut.getLongitude();

				int mlat = (int) (mLat * 1E6);
				int mlon = (int) (mLon * 1E6);
				GeoPoint p1 = new GeoPoint(mlat, mlon);
				OverlayItem item1 = new OverlayItem(p1, m_reslut.getUsername(),
						m_reslut.getAddress());
				item1.setAnchor(2);
				mGeoList.add(item1);
				this.addItem(item1);

				// Earlier labels are cleared only when the loop runs. With an empty list, labels
				// from a previous load stay on the map.
				if (i == 0) {
					textOverlay.removeAll();
				}
				
					textItem = drawText(p1, m_reslut
							.getUsername());
				
				textOverlay.addText(textItem);
				if (i == 0) {
					mapController.animateTo(p1);
				}
			}

		}

		/**
		 * Builds a size-20 label at the point: opaque blue text on a green background with alpha
		 * 50 out of 255.
		 */
		public TextItem drawText(GeoPoint point, String remark_name) {
			TextItem item = new TextItem();
			item.pt = point;
			item.text = remark_name;
			item.fontSize = 20;
			Symbol symbol = new Symbol();
			Symbol.Color bgColor = symbol.new Color();
			// ARGB
			bgColor.red = 0;
			bgColor.blue = 0;
			bgColor.green = 255;
			bgColor.alpha = 50;
			Symbol.Color fontColor = symbol.new Color();
			fontColor.alpha = 255;
			fontColor.red = 0;
			fontColor.green = 0;
			fontColor.blue = 255;
			item.align = 1;
			item.fontColor = fontColor;
			item.bgColor = bgColor;
			return item;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		/**
		 * Opens MyLogDetailActivity with the tapped LogInfo. putSerializable requires LogInfo to
		 * be Serializable. Returning true marks the tap as handled.
		 */
		@Override
		protected boolean onTap(int i) {

			Bundle bundle = new Bundle();
			bundle.putSerializable("logInfo", m_obj.get(i));
			Intent intent = new Intent(mContext, MyLogDetailActivity.class);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint arg0, MapView arg1) {
			return super.onTap(arg0, arg1);
		}

	}

	private void toastInfo(String str) {
		Toast.makeText(ShowLogMapActivity.this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each call builds and shows a fresh dialog and stores it in dialog. The back key can cancel
	 * it, but a touch outside cannot. Cancelling does not stop a request already running, and its
	 * reply is still handled.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(getString(R.string.status));
		dialog.setMessage(getString(R.string.processing));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				handler.removeCallbacks(m_runable);
			}
		});
		dialog.show();
	}

	@Override
	protected void onPause() {
		/**
		 * MapView的生命周期与Activity同步，当activity暂停时应同时暂停地图的绘制
		 */
		mMapView.onPause();
		super.onPause();
		// Umeng analytics page tracking is paired with the onResume call below.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		/**
		 * MapView的生命周期与Activity同步，当activity恢复时应同时恢复地图的绘制
		 */
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// After this, mMapView is null, which is what the success branch of myHandler checks
		// before touching the map.
		mMapView.destroy();
		mMapView = null;
		m_nickname = null;
		m_address = null;
		m_zj_text = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map's own state is saved and restored together with the activity bundle.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.zbxx_back:
			finish();
			break;
		// Refresh shows a new dialog and repeats the page-1 request. The success branch then swaps
		// in fresh markers.
		case R.id.zbxx_fresh:
			getProgressDialog();
			getShareInfoData(pageNum);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity on the first press only, and auto-repeat key events are
		// ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

	}

	@Override
	public void onReceivePoi(BDLocation poi) {

	}

	private boolean isRequest = false;
	private boolean isFirstLoc = true;// 是否首次定位
	/**
	 * Title label: onCreate sets it to Username followed by the track string, and onDestroy clears
	 * it.
	 */
	TextView m_zj_text;
}
