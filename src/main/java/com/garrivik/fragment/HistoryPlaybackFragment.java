/*
 * Loads a vehicle's archived track for the time range held in VehicleMonitorActivity, drops
 * implausible points, and replays the rest on a Baidu map with a moving marker and a growing red
 * line. onCreateView shows a progress dialog and starts FindThread, which reads the org UID, finds
 * the default device, fetches up to rowCount records, stores each record's distance to the next,
 * and then calls getCenterData to build points_list and post INIT_VIEW. All view work goes through
 * handler. RefreshTimerTask advances index every 500 ms and posts REFRESH_POSITION, whose helper
 * thread posts DRAW_LINE. The host activity must implement CancelListener, which is called when
 * playback is left or no data was found.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.TrackResult;
import com.garrivik.bean.TrackResultObject;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.object.AmbutisResultSearch;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.util.JsonUtils;
import com.eldatro.util.SystemUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HistoryPlaybackFragment extends Fragment implements View.OnClickListener {
	/**
	 * Message codes for handler; timer and worker threads never touch views themselves and only
	 * post these codes.
	 */
	private static final int INIT_VIEW = 1;
	private static final int CHANGE_BUTTON = 11;
	private static final int REFRESH_POSITION = 12;
	private static final int DRAW_LINE = 13;
	private View view;
	private HistoryPoint geoPoint;// 当前播放点
	private double latitude = 30.560432;// 纬度
	private double longitude = 113.954758;// 经度
	private Button scaleUp;// 放大（小比例尺）
	private Button scaleDown;// 缩小（大比例尺）
	private Button playBtn;
	private Button backBtn;
	private TextView locationTime;// 定位时间
	private Context mContext;
	/**
	 * Position of the next point the timer task plays; it is reset to 0 only when playback reaches
	 * the end, so pausing keeps the place.
	 */
	private int index;// 历史点的索引
	/**
	 * True while the play button would start playback, false while the timer is running.
	 */
	private boolean ifPlay = true;
	private WeiZhiTongApp app;
	/**
	 * Filtered and corrected points in record order, filled by getCenterData on FindThread and
	 * read by the timer task and handler.
	 */
	public List<HistoryPoint> points_list = new ArrayList<HistoryPoint>();
	/**
	 * Non-null points already played, rebuilt on each REFRESH_POSITION and handed to drawLine.
	 */
	private HistoryPoint[] points;
	private Timer timer;
	private MyOverlay myOverlay;// 地图图标层
	private GraphicsOverlay graphicsOverlay;// 轨迹线
	private MapView mMapView;
	MapController mMapController;
	private ObdDataAdapter obdDBAdapter;
	private ObdDevice currentDevice;
	String tragetOrgUID;
	private String orgUID;
	private TrackResultObject m_obj;
	private int rowCount = 1000;// 查询出来是历史最大只有1000条归档数据
	/**
	 * Sum in meters of the gaps between consecutive raw records, computed in FindThread.
	 */
	Double dis = 0.0;

	private double correctLon = 0.0;
	private double correctLat = 0.0;
	/**
	 * Sampling step: one correction sample is taken every corretCount records.
	 */
	private int corretCount = 0;
	/**
	 * Correction offsets, one per sample; stays null when no track records came back.
	 */
	private ArrayList<CorrectResult> returndata = null;
	private int disSelect = 0;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so a result is handled once.
	 */
	private boolean isRequesting = false;
	private CancelListener cancelListener;
	private SlidingDrawer slidingDrawer;
	private TextView handlerTv;
	private ImageView handlerIv;
	private ImageView handlerIv2;
	private DefaultTask task;
	private ProgressBar handlerProgress;
	private TextView handlerState;
	private ScrollView handlerContent;

	/**
	 * Default centre; getCenterData overwrites it with the first record's coordinates.
	 */
	static double mLat1 = 22.560432; // 中心点纬度
	static double mLon1 = 113.954758;// 中心点经度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The dialog is dismissed by handler on the first message it gets, normally INIT_VIEW.
		getProgressDialog();
		// The thread gets its context from getActivity() itself and hands its result back only
		// through handler.
		new Thread(new FindThread()).start();
		view = inflater.inflate(R.layout.history_playback, container, false);
		mContext = getActivity();
		app = (WeiZhiTongApp) WeiZhiTongApp.getInstance();
		initViews();
		setListeners();
		return view;
	}

	private void initViews() {
		scaleUp = (Button) view.findViewById(R.id.scale_up);
		scaleDown = (Button) view.findViewById(R.id.scale_down);
		locationTime = (TextView) view.findViewById(R.id.date);
		backBtn = (Button) view.findViewById(R.id.back_button);
		mMapView = (MapView) view.findViewById(R.id.mapView_playback);
		playBtn = (Button) view.findViewById(R.id.play);

		// One graphics overlay is added once and reused; DRAW_LINE replaces its data instead of
		// adding overlays.
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		mMapView.refresh();

		// Of the search callbacks, only onGetAddrResult acts on its result.
		mkSearch = new MKSearch();
		mkSearch.init(app.mBMapMan, new MySearchListener());
		mMapController = mMapView.getController();
		mMapController.setZoom(16);

		// Shows the requested start time until the first point's own time replaces it.
		locationTime.setText(VehicleMonitorActivity.startTime);

		slidingDrawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer);
		handlerTv = (TextView) view.findViewById(R.id.handler_tv1);
		handlerIv = (ImageView) view.findViewById(R.id.handler_iv1);
		handlerIv2 = (ImageView) view.findViewById(R.id.handler_iv2);
		handlerProgress = (ProgressBar) view.findViewById(R.id.handler_progress);
		handlerState = (TextView) view.findViewById(R.id.handler_state);
		handlerContent = (ScrollView) view.findViewById(R.id.handler_content);
	}

	private void toastInfo(String info) {
		Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
	}

	private MKSearch mkSearch;
	private ProgressDialog dialog;
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case INIT_VIEW:
				initPosition();
				break;
			case CHANGE_BUTTON:
				playBtn.setText(getActivity().getString(R.string.play));
				break;
			case REFRESH_POSITION:
				// The old marker overlay is removed so only one marker stays on the map.
				if (myOverlay != null) {
					mMapView.getOverlays().remove(myOverlay);
				}
				Drawable marker = mContext.getResources().getDrawable(R.drawable.location_marker);

				if (geoPoint != null) {
					myOverlay = new MyOverlay(marker, mMapView);
					OverlayItem item = new OverlayItem((GeoPoint) geoPoint, "item1", "item1");
					item.setAnchor(2);
					item.setMarker(marker);
					myOverlay.addItem(item);
					mMapView.getOverlays().add(myOverlay);
				}

				// Copies the points before index, which the timer task has already taken, e.g.
				// index 5 copies entries 0 to 4; Math.min keeps the end inside the list after it
				// shrinks.
				final List<HistoryPoint> snapshot = new ArrayList<HistoryPoint>(
						points_list.subList(0, Math.min(index, points_list.size())));
				(new Thread() {
					@Override
					public void run() {
						List<HistoryPoint> array = new ArrayList<HistoryPoint>();
						for (int i = 0; i < snapshot.size(); i++) {
							HistoryPoint p = snapshot.get(i);
							if (p != null) {
								array.add(p);
							}
						}
						points = new HistoryPoint[array.size()];
						for (int i = 0; i < array.size(); i++) {
							points[i] = array.get(i);
						}
						// An empty prefix posts nothing, so the previous line stays.
						if (points != null && points.length > 0) {
							handler.sendEmptyMessage(DRAW_LINE);
						}
					}

				}).start();

				break;
			case DRAW_LINE:
				try {
					// drawLine returns null for a null or empty array, in which case nothing is
					// redrawn.
					Graphic graphic = drawLine(points);
					// 在mapView 中删除Graphics and redraw
					if (graphic != null) {
						graphicsOverlay.setData(graphic);
						mMapView.refresh();
						if (geoPoint != null) {
							locationTime.setText(geoPoint.getRecordTtime());
							mMapController.animateTo(geoPoint);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
		}

	};

	/**
	 * With points it puts the marker on the first one and shows its time; with none it clears the
	 * list, calls changeToTime, stops any timer and shows a no-data toast.
	 */
	private void initPosition() {
		if (points_list.size() > 0) {
			geoPoint = points_list.get(0);
			Drawable marker = mContext.getResources().getDrawable(R.drawable.location_marker);

			myOverlay = new MyOverlay(marker, mMapView);
			OverlayItem item = new OverlayItem(geoPoint, "item1", "item1");
			item.setAnchor(2);
			item.setMarker(marker);
			myOverlay.addItem(item);
			mMapView.getOverlays().add(myOverlay);// 添加Overlay到mapView中

			mMapView.refresh();
			mMapView.getController().animateTo(geoPoint);
			locationTime.setText(geoPoint.getRecordTtime());
		} else {
			points_list.clear();
			cancelListener.changeToTime();
			if (timer != null) {
				timer.cancel();
			}
			toastInfo(getString(R.string.no_location_data2));
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		playBtn.setOnClickListener(this);
		scaleUp.setOnClickListener(this);
		scaleDown.setOnClickListener(this);

		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				handlerTv.setText(getString(R.string.hide_realtime_data));
				handlerIv.setBackgroundResource(R.drawable.down);
				handlerIv2.setBackgroundResource(R.drawable.down);
				startTask();
			}
		});
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				handlerTv.setText(getString(R.string.show_realtime_data));
				handlerIv.setBackgroundResource(R.drawable.up);
				handlerIv2.setBackgroundResource(R.drawable.up);
				handlerProgress.setVisibility(View.VISIBLE);
				handlerState.setVisibility(View.GONE);
				handlerContent.setVisibility(View.GONE);
			}
		});
		slidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

			@Override
			public void onScrollStarted() {
			}

			@Override
			public void onScrollEnded() {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Back hands control to the host through changeToTime and stops playback.
			points_list.clear();
			cancelListener.changeToTime();
			if (timer != null) {
				timer.cancel();
			}
			break;
		case R.id.play: {
			// Play does nothing until points are loaded.
			if (points_list.size() != 0) {
				// 在播放与暂停之间切换
				if (ifPlay) {
					// A new Timer is made each time because a cancelled java.util.Timer cannot
					// schedule again; the first tick comes after 1 s, then one every 500 ms.
					timer = new Timer();
					timer.scheduleAtFixedRate(new RefreshTimerTask(), 1000, 500);
					playBtn.setText(getActivity().getString(R.string.pause));
					ifPlay = false;
				} else {
					playBtn.setText(getActivity().getString(R.string.play));
					ifPlay = true;
					timer.cancel();
				}
			}
		}
			break;
		case R.id.scale_up:// 小比例尺
			mMapController.zoomIn();
			break;
		case R.id.scale_down:// 大比例尺
			mMapController.zoomOut();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onStop() {
		mMapView.onPause();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// 在fragment销毁视图时执行mMapView.destroy()，实现地图生命周期管理
		mMapView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing here at attach time means later changeToTime calls can rely on the host
			// type.
			cancelListener = (CancelListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement CancelListener");
		}
	}

	public interface CancelListener {
		public void changeToTime();
	}

	/**
	 * Runs on the Timer thread and only posts messages. Each tick takes points_list[index], posts
	 * REFRESH_POSITION if it is not null, and advances. Once index passes the end it resets ifPlay
	 * and index, posts CHANGE_BUTTON and cancels the timer. With 3 points, ticks 1 to 3 play
	 * entries 0 to 2 and tick 4 ends playback.
	 */
	class RefreshTimerTask extends TimerTask {;

	@Override
	public void run() {
		if (index < points_list.size()) {
			geoPoint = points_list.get(index);
			if (geoPoint != null) {
				handler.sendEmptyMessage(REFRESH_POSITION);
			}
			index++;
		} else {
			ifPlay = true;
			index = 0;
			handler.sendEmptyMessage(CHANGE_BUTTON);
			timer.cancel();
		}
	}

}

	/**
	 * Runs on FindThread after each record's dis is set. The first pass samples records and
	 * fetches correction offsets. The second pass drops suspicious records, adds the offset of
	 * each record's block and builds points_list.
	 */
	private void getCenterData() {
		DateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 用于计算速度值
		if (m_obj != null) {
			if (m_obj.getResultList().size() > 0) {
				TrackResult mTr = m_obj.getResultList().get(0);
				mLat1 = mTr.getLatitude();
				mLon1 = mTr.getLongitude();
				AmbutisResultSearch as = new AmbutisResultSearch();
				// Over 20 records the step gives about 20 samples, e.g. 1000 records give step 50
				// and samples at 0, 50 to 950. Otherwise the step is half, e.g. 7 records give
				// step 3 and samples at 0, 3, 6.
				if (m_obj.getResultList().size() > 20) {
					corretCount = m_obj.getResultList().size() / 20;
				} else {
					corretCount = m_obj.getResultList().size() / 2;
				}
				// A single record gives step 0, which is raised to 1 so the sampling loop
				// advances.
				if (corretCount == 0) {
					corretCount = 1;
				}
				returndata = new ArrayList<CorrectResult>();
				CorrectResult obj;
				ArrayList<TrackResult> tmplist = m_obj.getResultList();
				for (int i = 0; i < tmplist.size(); i += corretCount) {
					obj = new CorrectResult();
					obj.setLongitude(tmplist.get(i).getLongitude());
					obj.setLatitude(tmplist.get(i).getLatitude());
					obj.setIndex(i);
					returndata.add(obj);
				}
				// The returned list's latitude and longitude are later added to raw coordinates as
				// offsets.
				returndata = as.getAllTrackCorrectObj(returndata, 0);
			}
		}
		points_list.clear();
		HistoryPoint p;
		long tmp_time;
		for (int i = 0; m_obj != null && i < m_obj.getResultList().size(); i++) {
			// The first record is always kept. tmp_dis1 is the gap from the previous record to
			// this one and tmp_dis2 the gap from this one to the next.
			if (i != 0) {
				double tmp_dis1 = m_obj.getResultList().get(i - 1).getDis();
				double tmp_dis2 = m_obj.getResultList().get(i).getDis();
				// A record reached without movement is dropped unless it is the last record, which
				// still goes through the checks below.
				if (tmp_dis1 == 0 && i != m_obj.getResultList().size() - 1) {
					System.out.println("jdoe is forward 0m -- "
							+ m_obj.getResultList().get(i).getRecord_time());
					continue;
				}
				// A record with both neighbouring gaps over 5000 m is treated as an isolated jump
				// and dropped.
				if (tmp_dis1 > 5000 && tmp_dis2 > 5000) {
					System.out.println("jdoe is more 5000m -- "
							+ m_obj.getResultList().get(i).getRecord_time());
					continue;
				}
				// For a gap over 500 m followed by a zero or large gap, the speed over that gap
				// decides, e.g. 1200 m in 20 s is 60 m/s, above 50, so the record is dropped; if a
				// time cannot be parsed the record is kept.
				if (tmp_dis1 > 500 && (tmp_dis2 == 0 || tmp_dis2 > 500)) {
					try {
						String time1 = m_obj.getResultList().get(i - 1).getRecord_time();
						String time2 = m_obj.getResultList().get(i).getRecord_time();
						Date d1, d2;
						// d1 is the later record's time, so tmp_time is positive when records
						// ascend in time; a zero gap is counted as 1 s to avoid dividing by zero.
						d1 = ft.parse(time2);
						d2 = ft.parse(time1);
						tmp_time = (d1.getTime() - d2.getTime()) / 1000;
						if (tmp_time == 0) {
							tmp_time = 1;
						}
						if (tmp_dis1 / tmp_time > 50) {
							System.out.println("jdoe more 50m/s -- "
									+ m_obj.getResultList().get(i).getRecord_time());
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (returndata != null) {
				// Records with coordinate type 4 get no offset.
				if (m_obj.getResultList().get(i).getCoordinate_type() != 4) {
					// Map each point to the sample of its block, e.g. with step 50 point 999 goes
					// to sample 19. The index is capped at the last sample so that it stays
					// within the samples taken.
					int index = i / corretCount;
					if (index >= returndata.size()) {
						index = returndata.size() - 1;
					}
					correctLat = returndata.get(index).getLatitude();
					correctLon = returndata.get(index).getLongitude();
				} else {
					correctLat = 0;
					correctLon = 0;
				}
			} else {
				correctLat = 0;
				correctLon = 0;
			}
			// Degrees plus offset are scaled to whole microdegrees for GeoPoint, e.g. 30.560432
			// becomes 30560432.
			int lat = (int) ((m_obj.getResultList().get(i).getLatitude() + correctLat) * 1E6);
			int lon = (int) ((m_obj.getResultList().get(i).getLongitude() + correctLon) * 1E6);
			p = new HistoryPoint(lat, lon);
			p.setRecordTtime(m_obj.getResultList().get(i).getRecord_time());
			p.setDistance(m_obj.getResultList().get(i).getDis());
			points_list.add(p);
		}
		// Posted even when nothing was loaded, so initPosition can report no data and the dialog
		// gets dismissed.
		handler.sendEmptyMessage(INIT_VIEW);
	}

	/**
	 * The back key cancels the dialog, which only dismisses it; loading carries on.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.loading3));
		dialog.setIndeterminate(false);// 设置进度条是否不明确 true 为不明确，false为明确
		dialog.setCancelable(true);// 设置进度条是否可以按退回键取消
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public class MySearchListener implements MKSearchListener {
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// A non-zero error code is shown in a toast and the map is not moved.
			if (error != 0) {
				String str = String.format(mContext.getString(R.string.error_code_address), error);
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
				return;
			} else {
				mMapView.getController().animateTo(res.geoPt);
			}
		}

		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		public void onGetPoiDetailSearchResult(int type, int error) {

		}

		public void onGetPoiResult(MKPoiResult res, int type, int error) {

		}

		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		}

		public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
		}
	}

	/**
	 * Builds an opaque red polyline of width 5 through the given points; returns null for null or
	 * empty input or when building it throws.
	 */
	public Graphic drawLine(GeoPoint[] gp) {
		Graphic line = null;
		try {
			if ((gp == null) || (gp.length == 0))
				return null;
			Geometry polyline = new Geometry();
			polyline.setPolyLine(gp);
			Symbol lineSymbol = new Symbol();
			Symbol.Color lineColor = lineSymbol.new Color();
			lineColor.red = 255;
			lineColor.green = 0;
			lineColor.blue = 0;
			lineColor.alpha = 255;
			lineSymbol.setLineSymbol(lineColor, 5);
			line = new Graphic(polyline, lineSymbol);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return line;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping the timer and restoring the label keep the button state right on return; index
		// is kept so play resumes there.
		ifPlay = true;
		if (timer != null) {
			timer.cancel();
		}
		playBtn.setText(getActivity().getString(R.string.play));
	}

	/**
	 * GeoPoint in microdegrees that also carries the record time and the record's distance to the
	 * next record.
	 */
	private class HistoryPoint extends GeoPoint {
		private double distance;
		private String recordTtime;

		public HistoryPoint(int arg0, int arg1) {
			super(arg0, arg1);
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		public String getRecordTtime() {
			return recordTtime;
		}

		public void setRecordTtime(String recordTtime) {
			this.recordTtime = recordTtime;
		}

	}

	/**
	 * Item taps are consumed with no action; map taps return false.
	 */
	class MyOverlay extends ItemizedOverlay<OverlayItem> {
		public MyOverlay(Drawable mark, MapView mapView) {
			super(mark, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			super.onTap(pt, mapView);
			return false;
		}

	}

	class FindThread implements Runnable {

		@Override
		public void run() {
			SharedPreferences spf = getActivity().getSharedPreferences("www.weizhitong.com",
					Context.MODE_APPEND);
			// The org UID defaults to an empty string when it was never stored.
			orgUID = spf.getString("orgUID", "");
			obdDBAdapter = new ObdDataAdapter(getActivity());
			// The default device of that org gives the target UID for the search, which uses the
			// start and end times stored on VehicleMonitorActivity.
			currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
			tragetOrgUID = currentDevice.getDeviceOrgUID();
			AmbutisResultSearch as = new AmbutisResultSearch();
			m_obj = as.searchTrackObj(orgUID, VehicleMonitorActivity.startTime,
					VehicleMonitorActivity.endTime, tragetOrgUID, rowCount, 1);
			if (m_obj != null) {
				ArrayList<TrackResult> m_list = m_obj.getResultList();
				Double tmp_dis = 0.0;
				dis = 0.0;
				// Sets each record's dis to its distance in meters from the next one; the last
				// record's dis is left as returned, e.g. 3 records set dis on entries 0 and 1.
				for (int i = 0; i < m_list.size() - 1; i++) {
					GeoPoint p1LL = new GeoPoint((int) (m_list.get(i).getLatitude() * 1e6),
							(int) (m_list.get(i).getLongitude() * 1e6));
					GeoPoint p2LL = new GeoPoint((int) (m_list.get(i + 1).getLatitude() * 1e6),
							(int) (m_list.get(i + 1).getLongitude() * 1e6));
					tmp_dis = DistanceUtil.getDistance(p1LL, p2LL);
					m_list.get(i).setDis(tmp_dis);
					System.out.println("jdoe tmp_time=" + m_list.get(i).getRecord_time()
							+ " tmp_dis =" + tmp_dis);
					dis += tmp_dis;
				}
				System.out.println("jdoe total dis =" + dis);
			}
			// Called even when the search returned null; points_list then ends up empty and
			// INIT_VIEW reports no data.
			getCenterData();
		}

	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Without a network it shows the no-data state and starts no task.
	 */
	private void startTask() {
		if (!SystemUtils.isNetworkAvailable(getActivity())) {
			showToast(getString(R.string.network_disabled));
			handlerProgress.setVisibility(View.GONE);
			handlerState.setVisibility(View.VISIBLE);
			handlerContent.setVisibility(View.GONE);
			handlerState.setText(getString(R.string.no_realtieme_data));
		} else {
			task = new DefaultTask();
			task.execute();// 这行代码会执行到doInBackground()方法里面的代码。
		}
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * 这里做侧拉栏数据的请求。
	 * 
	 */
	class DefaultTask extends AsyncTask<String, Integer, String> {
		/**
		 * doInBackground waits 1 s and returns "{}", or an error message if the wait is
		 * interrupted.
		 */
		private static final String TAG = "DefaultTask";

		/**
		 * 请求开始执行时的UI处理
		 */
		@Override
		protected void onPreExecute() {
			handlerProgress.setVisibility(View.VISIBLE);
			handlerState.setVisibility(View.GONE);
			handlerContent.setVisibility(View.GONE);
			isRequesting = true;
		}

		/**
		 * 请求执行完成时的UI处理
		 * 
		 */
		@Override
		protected void onPostExecute(String result) {
			if (isRequesting) {
				isRequesting = false;
				handlerProgress.setVisibility(View.GONE);
				// An empty result shows the connection error and the no-data state.
				if (TextUtils.isEmpty(result)) {
					showToast(getString(R.string.cannot_connection_server));
					handlerState.setVisibility(View.VISIBLE);
					handlerContent.setVisibility(View.GONE);
					handlerState.setText(getString(R.string.no_realtieme_data));
					return;
				}
				if (!JsonUtils.isJson(result)) {
					showToast(result);
					handlerState.setVisibility(View.VISIBLE);
					handlerContent.setVisibility(View.GONE);
					handlerState.setText(getString(R.string.no_realtieme_data));
				}
				try {
					// 校验返回内容是否为合法JSON
					new JSONObject(result);
					
					// Content is shown only when the result parses as a JSON object.
					handlerState.setVisibility(View.GONE);
					handlerContent.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.toString());
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {
			String result = "{}";
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				result = getString(R.string.connection_excption)
						+ e.getMessage();
			}
			return result;
		}
	}

}
