/*
 * Shows one target's position on a map and, on request, plays back that target's track over a
 * chosen time window. At start, a background thread corrects the position passed in the launching
 * intent and posts INIT_POP, which centres the map and adds a marker overlay there. Pressing the
 * track button opens a time-range dialog; its OK button starts FindThread, which fetches the
 * track, sums the distances between points and samples points for correction in getCenterData. The
 * handler then runs a fixed chain 500 ms apart: MSG_DRAW_FRIST centres the map,
 * MGS_DRAW_UAPDATE_POSITION filters and places markers, and MSG_DRAW_TRACK draws the line and
 * shows the total distance. These steps share m_obj, returndata, corretCount, dis, points_list and
 * the progress dialog as fields.
 */
package com.eldatro.activity.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.TrackResult;
import com.garrivik.bean.TrackResultObject;
import com.garrivik.db.TrackAdapter;
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.garrivik.http.object.AmbutisResultSearch;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.DateTimePickDialogUtil;
import com.eldatro.util.LocationUtil;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, location and map listener; the MediaPlayer callbacks further down
 * have empty bodies.
 */
public class TraceActivity extends Activity implements OnClickListener,
		BDLocationListener, MKMapViewListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	/**
	 * Zero-padded String.format pattern with a four-digit year and two-digit month, day, hour and
	 * minute, giving the same text shape as the "yyyy-MM-dd HH:mm" formatters below.
	 */
	public static final String DATE_TIME_FORMAT = "%04d-%02d-%02d %02d:%02d";

	/**
	 * Formats in the default time zone to minute precision.
	 */
	public static String dateToStr(Date dateDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String dateString = formatter.format(dateDate);
		return dateString;
	}

	// 时间转换字符串
	public static String longToStr(long milliseconds) {
		// Uses the default time zone. Calendar.MONTH counts from 0, so 1 is added and January
		// prints as 01.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);
		return String.format(DATE_TIME_FORMAT, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	/**
	 * Map that carries every overlay and pop view added in this class.
	 */
	EnhancedMapView mMapView = null;
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;
	/**
	 * Holds the red track polyline; getData clears it and MSG_DRAW_TRACK refills it.
	 */
	private GraphicsOverlay graphicsOverlay;
	/**
	 * Read and written by the location callbacks.
	 */
	private LocationData locationData;
	public Button m_back = null;
	public Button m_track = null;
	private TextView m_track_title;
	private ArrayList<TrackResult> myTraces = new ArrayList<TrackResult>();
	private TrackAdapter ldb;
	private int m_height = 0;
	private int m_width = 0;
	private ArrayList<TrackResult> cdList = null;
	private EditText edit2;
	private TextView starttime;
	/**
	 * Set to the current time in InitView.
	 */
	final Calendar cd = Calendar.getInstance();
	/**
	 * Track search result. FindThread writes it on a worker thread, and the handler and getData
	 * read it after the messages that follow.
	 */
	private TrackResultObject m_obj;
	/**
	 * Both ids come from the launching intent and are passed unchanged to searchTrackObj.
	 */
	private String org_uid;
	private String target_orguid;
	private FindThread m_runable;
	/**
	 * Created during field setup on the activity's thread, so its messages are handled there and
	 * may touch views.
	 */
	private FindTrackHandler mFindHandler = new FindTrackHandler();
	private TrackResultObject trackObj;
	private WeiZhiTongApp app;
	private double point_x;
	private double point_y;
	private String address;
	private String targetUserName;
	/**
	 * Per-point correction offset, reset by OverItemT for every point before it is added to the
	 * raw coordinates.
	 */
	private double correctLat;
	private double correctLon;
	private String record_time;
	private String car_address;
	private int coordinate_type;
	/**
	 * Correction samples from getCenterData, looked up by index i / corretCount.
	 */
	private ArrayList<CorrectResult> returndata = null;
	private int corretCount = 0; // 1000条数据纠偏的步骤
	private boolean isCenter = false;
	private Button previous_time;
	private Button next_time;
	private GeoPoint dis_pt1;
	private GeoPoint dis_pt2;
	private String rights_track;
	public OverItemT overitem = null;
	public PopOverlay popitem = null;
	/**
	 * Maximum row count requested from searchTrackObj.
	 */
	private int rowCount = 1000;
	/**
	 * Any message reaching FindTrackHandler dismisses this dialog and clears it.
	 */
	private ProgressDialog dialog;
	private Date m_date;
	private SeekBar sebar;
	/**
	 * Minimum distance that must build up before another point is kept; read from the distance
	 * spinner when OK is pressed.
	 */
	private int disSelect = 0;
	/**
	 * Track type sent to searchTrackObj, read from the type spinner.
	 */
	private int typeSelect = 0;
	/**
	 * Track length summed by FindThread. OverItemT reduces it for dropped jumps, and
	 * MSG_DRAW_TRACK shows the result.
	 */
	Double dis = 0.0;
	private MKSearch mMKSearch;
	/**
	 * Highest number of 30-minute steps the previous/next buttons allow, so at most 12 hours
	 * before the end time.
	 */
	private int mTotalPage = 24;
	/**
	 * Current step count; the start time is the end time minus m_process × 30 minutes.
	 */
	private int m_process = 0;
	/**
	 * Corrected points in drawing order. OverItemT's constructor fills it and getData copies it
	 * into points.
	 */
	private List<GeoPoint> points_list = new ArrayList<GeoPoint>();
	SharedPreferences sp;
	private boolean isRequest = false;
	/**
	 * Makes the first location fix move the camera even when no move was requested.
	 */
	private boolean isFirstLoc = true;
	private GeoPoint[] points = null;
	/**
	 * Start point from the intent, replaced by its corrected copy on the worker thread in
	 * onCreate.
	 */
	private GeoPoint pointf = null;
	public View popView;
	public View popView1;
	/**
	 * Popup shared by all track markers; OverItemT.onTap moves it to the tapped marker.
	 */
	View mPopView = null;
	TextView disAddress;
	TextView m_nickname;
	/**
	 * Map centre in degrees. The intent overwrites it, and getCenterData replaces it with the
	 * first track point.
	 */
	static double mLat1 = 22.560432;
	static double mLon1 = 113.954758;

	/**
	 * Looks up the title bar buttons and routes both clicks to onClick.
	 */
	private void InitView() {
		m_back = (Button) findViewById(R.id.zbxx_back);
		m_track = (Button) findViewById(R.id.zbxx_track);
		m_track_title = (TextView) findViewById(R.id.zbxx_track_title);
		// get the date
		Date date = new Date();
		cd.setTime(date);

		m_back.setOnClickListener(this);
		m_track.setOnClickListener(this);
	}

	/**
	 * Parses minute-precision text such as "yyyy-MM-dd HH:mm" in the default time zone and returns
	 * epoch milliseconds.
	 */
	public long fromDateStringToLong(String inVal) {
		Date date = null; // 定义时间类型
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			date = inputFormat.parse(inVal); // 将字符型转换成日期型
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date.getTime(); // 返回毫秒数
	}

	/**
	 * Inverse of fromDateStringToLong; seconds and milliseconds are dropped from the output.
	 */
	public String fromLongToDate(long inVal) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date currentTime = new Date(inVal);
		String dateString = sdf.format(currentTime);
		return dateString;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = WeiZhiTongApp.getInstance();
		// The map manager is kept on the application object, so it is created only once and only
		// before the layout holding the map view is inflated.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
		}

		setContentView(R.layout.trace_map);

		InitView();

		System.out.println("Activity-->" + Thread.currentThread().getId());

		Bundle myBundle = this.getIntent().getExtras();
		if (myBundle != null) {
			org_uid = myBundle.getString("orgid");
			target_orguid = myBundle.getString("target_orgid");
			
			// Latitude and longitude arrive as strings and are parsed here, while coordinate_type
			// arrives as an int.
			mLat1 = Double.parseDouble(myBundle.getString("latitude"));
			mLon1 = Double.parseDouble(myBundle.getString("longitude"));
			targetUserName = myBundle.getString("targetUserName");
			record_time = myBundle.getString("record_time");
			car_address=myBundle.getString("address");
			coordinate_type=myBundle.getInt("coordinate_type");
			// GeoPoint takes integer microdegrees: 22.560432 × 1E6 gives 22560432.
			pointf = new GeoPoint((int) (mLat1 * 1E6), (int) (mLon1 * 1E6));

			// The correction needs a network request, so it runs off the activity thread, and the
			// corrected point returns through INIT_POP to be placed on the map.
			new Thread() {
				public void run() {
					 pointf = getCorrectResult(pointf);
					Message msg = new Message();
					msg.what = INIT_POP;
					msg.obj = pointf;
					mFindHandler.sendMessage(msg);
				};
			}.start();

			// Enables the time-range dialog in onClick; the track button uses this value.
			rights_track = "1";
		}
		m_track_title.setText(targetUserName);
		/**
		 * 设置地图
		 */
		mMapView = (EnhancedMapView) findViewById(R.id.bmapsView);

		mMapView.setBuiltInZoomControls(true);

		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);

		mLocationOverlay = new MyLocationOverlay(mMapView);
		mMapView.getOverlays().add(mLocationOverlay);

		mMapView.setOnZoomChangeListener(new EnhancedMapView.OnZoomChangeListener() {
			@Override
			public void onZoomChange(MapView view, int newZoom, int oldZoom) {
				System.out.println("devuser test the zoom1111");
			}
		});
		mMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}

		});

		// Initial zoom level; INIT_POP later recentres the map without changing the zoom.
		mMapView.getController().setZoom(14);

		// 设置地图上显示点击事件的popview
			mPopView = super.getLayoutInflater().inflate(R.layout.popview1,
					null);
			// Added with a null point and hidden at first; onTap later gives it a position and
			// shows it.
			mMapView.addView(mPopView, new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
					Gravity.TOP | Gravity.LEFT));
			mPopView.setVisibility(View.GONE);
			disAddress=(TextView) findViewById(R.id.popview_address_txt);

		mMapView.Init();
		m_nickname = (TextView) findViewById(R.id.popview_nickname_txt);
		// Reverse geocoder used by marker taps; its replies go to MySearchListener, and it is
		// destroyed in onDestroy.
		mMKSearch = new MKSearch();
		mMKSearch.init(app.mBMapMan, new MySearchListener());
		System.out.println("--> trace activity create");
	}

	/**
	 * Runs on FindThread's worker thread after the distances are summed. With an empty or missing
	 * result it only dismisses the dialog and queues the one-day toast.
	 */
	private void getCenterData() {

		if (m_obj != null && m_obj.getResultList().size() > 0) {
			TrackResult result = m_obj.getResultList().get(0);

			mLat1 = result.getLatitude(); // 取第一个点的经纬度作为地图的中心
			mLon1 = result.getLongitude();

			AmbutisResultSearch obj = new AmbutisResultSearch();
			// 确定纠偏的步骤
			if (m_obj.getResultList().size() > 20) {
				// The sampling step gives about 20 samples for long tracks and about 2 for short
				// ones. For example, 15 points give a step of 7, so indices 0, 7 and 14 are sent.
				corretCount = m_obj.getResultList().size() / 20;
			} else {
				corretCount = m_obj.getResultList().size() / 2;
			}

			// With a single point, 1 / 2 is 0, so the step is raised to 1; a step of 0 would never
			// advance the loop.
			if (corretCount == 0) {
				corretCount = 1;
			}
			returndata = new ArrayList<CorrectResult>();
			ArrayList<TrackResult> tmplist = m_obj.getResultList();

			for (int i = 0; i < tmplist.size(); i += corretCount) {
				CorrectResult csrObj = new CorrectResult();
				csrObj.setLongitude(tmplist.get(i).getLongitude());
				csrObj.setLatitude(tmplist.get(i).getLatitude());
				csrObj.setIndex(i);
				returndata.add(csrObj);
			}
			// Each sample keeps its source index. The returned entries are later read by index,
			// and their latitude and longitude are added to the raw coordinates.
			returndata = obj.getAllTrackCorrectObj(returndata, 0); // 获取纠偏结果
			// Begins the drawing chain after a 500 ms delay.
			mFindHandler.sendEmptyMessageDelayed(MSG_DRAW_FRIST, 500);
		} else {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			mFindHandler.sendEmptyMessage(MGS_TOAST);
		}
	}

	private final int MSG_DRAW_FRIST = 0;
	private final int MSG_DRAW_TRACK = 1;
	private final int MGS_DRAW_UAPDATE_POSITION = 2;
	private final int MGS_TOAST = 3;
	private final int REFRESH_MAP = 4;
	private final int INIT_POP = 1110;

	/**
	 * Runs each drawing step in turn, each one delayed 500 ms after the previous.
	 */
	class FindTrackHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissing the dialog here means it closes as soon as MSG_DRAW_FRIST arrives, before
			// the line is drawn.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			switch (msg.what) {
			case MSG_DRAW_FRIST:
				// Centres on the first track point that getCenterData stored in mLat1/mLon1.
				GeoPoint point = new GeoPoint((int) (mLat1 * 1E6),
						(int) (mLon1 * 1E6));

				mMapView.getController().setCenter(point);
				mFindHandler.sendEmptyMessageDelayed(MGS_DRAW_UAPDATE_POSITION,
						500);
				break;

			case MSG_DRAW_TRACK:
				// Needs points from getData, which the message before this one ran.
				if (points != null)
					graphicsOverlay.setData(drawLine(points));
				// 重绘地图
				mMapView.refresh();
				TrackResult result = m_obj.getResultList().get(m_obj.getResultList().size()-1);
				// popitem is created by INIT_POP, so this step needs the start-up correction to
				// have finished first.
				popitem.showInfo(pointf,dis);
				String distance;
				// Example: 850.7 becomes "850" with the meter text through truncation, and 12345.0
				// becomes "12.3" with the kilometer text through the "0.0" format.
				if (dis < 1000.0) {
					int i = dis.intValue();
					distance= i+getString(R.string.meter);
				} else {
					Double tmp9 = new Double(0);
					DecimalFormat df1 = new DecimalFormat("0.0");// 格式化小数
					String disDisG = df1.format((dis.doubleValue() / 1000.0));// 返回的是String类型
					distance=disDisG+getString(R.string.kilometer);
				}
				Toast.makeText(TraceActivity.this,
						getString(R.string.current_distance) + distance,
						Toast.LENGTH_LONG).show();
				// 纠偏完成，收回提示

				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				break;
			case MGS_DRAW_UAPDATE_POSITION:
				// getData builds the filtered markers and fills points, which MSG_DRAW_TRACK draws
				// 500 ms later.
				getData();
				mFindHandler.sendEmptyMessageDelayed(MSG_DRAW_TRACK,
						500);
				break;
			case MGS_TOAST:
				Toast.makeText(TraceActivity.this,
						getString(R.string.internal_in_one_day),
						Toast.LENGTH_LONG).show();
				break;
			case REFRESH_MAP:
				// Posted by OverItemT's constructor after its markers are added.
				mMapView.refresh();
				break;
				
			case INIT_POP:
				// Carries the corrected start point from the worker thread started in onCreate.
				GeoPoint p=(GeoPoint) msg.obj;
				 initPopview(p,false);
				
				 initPopview1(p,false);
				mMapView.getController().setCenter(p);
				 Drawable marker=getResources().getDrawable(R.drawable.position_pic);
				  // The marker drawable has no size until its bounds are set, so it is given its
				  // natural size.
				  marker.setBounds(0,0,marker.getIntrinsicWidth(),marker.getIntrinsicHeight());
				
				 TrackResult tmpResult=new TrackResult();
				 // Turns microdegrees back into degrees, so 22560432 / 1E6 gives 22.560432.
				 tmpResult.setLongitude(p.getLongitudeE6()/1E6);
				 tmpResult.setLatitude(p.getLatitudeE6()/1E6);
				 tmpResult.setNickname(targetUserName);
				 tmpResult.setRecord_time(record_time);
			    // Shows the target's name, record time and address at the corrected point.
			    popitem=new PopOverlay(marker,TraceActivity.this,tmpResult,car_address,mMapView);
				popitem.showInfo(p);
				mMapView.getOverlays().add(popitem);
				break;
			}
		}

	}

	

	/**
	 * Runs on the UI thread when MGS_DRAW_UAPDATE_POSITION is handled.
	 */
	private void getData() {

		Drawable marker = getResources().getDrawable(R.drawable.track_map); 
		// Clears the previous line and marker overlay so that a second query does not draw over
		// the first.
		graphicsOverlay.removeAll();
		mMapView.getOverlays().remove(overitem);
		// The constructor filters the points, fills points_list and may lower dis, so all three
		// must be read after this line.
		overitem = new OverItemT(marker, this, m_obj.getResultList(), mMapView);
		System.out.println("size " + m_obj.getResultList().size());
		// Copies the list into the array form that drawLine takes.
		points = new GeoPoint[points_list.size()];

		for (int i = 0; i < points_list.size(); i++) {
			points[i] = points_list.get(i);
		}
		
		mMapView.getOverlays().add(overitem);
		 
	}

	/**
	 * Builds a blue two-point polyline, 10 pixels wide, between two fixed coordinates.
	 */
	public Graphic drawTestLine() {
		double mLat = 22.560727;
		double mLon = 113.954374;
		int lat = (int) (mLat * 1E6);
		int lon = (int) (mLon * 1E6);
		GeoPoint pt1 = new GeoPoint(lat, lon);

		mLat = 22.545413;
		mLon = 113.974145;
		lat = (int) (mLat * 1E6);
		lon = (int) (mLon * 1E6);
		GeoPoint pt2 = new GeoPoint(lat, lon);

		// 构建线
		Geometry lineGeometry = new Geometry();
		// 设置坐标点
		GeoPoint[] linePoints = new GeoPoint[2];
		linePoints[0] = pt1;
		linePoints[1] = pt2;
		lineGeometry.setPolyLine(linePoints);

		// 设置样式
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 0;
		lineColor.green = 0;
		lineColor.blue = 255;
		lineColor.alpha = 255;
		lineSymbol.setLineSymbol(lineColor, 10);

		// 生成Graphic对象
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);

		return lineGraphic;
	}

	@Override
	protected void onPause() {
		// The map view is paused and resumed along with the activity, and the analytics session
		// follows the same lifecycle.
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		System.out.println("--> trace activity destroy");
		// Releases the geocoder and the map view before the activity goes away.
		mMKSearch.destory();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map view keep and restore its own state across recreation.
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Back closes the screen. The track button opens the time-range dialog when rights_track is
	 * "1" and the notice dialog otherwise.
	 */
	@Override
	public void onClick(View button) {
		switch (button.getId()) {

		case R.id.zbxx_back: {
			finish();
		}
			break;

		case R.id.zbxx_track: {
			if (rights_track.equals("1")) {
				// showDialog builds a dialog through onCreateDialog only once per id and then
				// reuses it, so the dialog's view and listeners are set up a single time.
				showDialog(ASK_TRACK_TIME);
			} else {
				showDialog(ASK_NO_TRACK);
			}
		}
			break;

		}

	}

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	final private static int ASK_NO_TRACK = 1017;
	final private static int ASK_TRACK_TIME = 1018;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
		case ASK_NO_TRACK:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dlg = builder.create();
			// The alert is shown first, so the layout set on its window afterwards replaces the
			// alert's own content.
			dlg.show();
			Window win = dlg.getWindow();
			win.setContentView(R.layout.no_track_dialog);
			Button dis = (Button) win.findViewById(R.id.no_track_dialog_ok);
			final Dialog d = dlg;
			dis.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
			break;
		case ASK_TRACK_TIME: {

			LayoutInflater inflater = LayoutInflater.from(TraceActivity.this);
			// edit2 holds the end time and starttime the start time, which is derived by stepping
			// back from the end.
			final View view = inflater.inflate(R.layout.inputplayback, null);
			edit2 = (EditText) view.findViewById(R.id.EndTime);
			starttime = (TextView) view.findViewById(R.id.StartTime);

			previous_time = (Button) view.findViewById(R.id.previous_time);
			previous_time.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves the start one step closer to the end. For example, with m_process at 3
					// it subtracts 2 × 1,800,000 ms, so the start becomes one hour before the end
					// and m_process becomes 2.
					if (m_process > 0) {
						long millu = (m_process - 1) * 30 * 60 * 1000;
						starttime.setText(longToStr(TimeUtils
								.getLongFromStrTime(edit2.getText().toString())
								- millu));
						m_process--;
						sebar.setProgress(m_process);
					}

				}
			});
			next_time = (Button) view.findViewById(R.id.next_time);
			next_time.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves the start one step further back, up to mTotalPage. From 0, the start
					// becomes 30 minutes (1,800,000 ms) before the end.
					if (m_process < mTotalPage) {
						long millu = (m_process + 1) * 30 * 60 * 1000;
						starttime.setText(longToStr(TimeUtils
								.getLongFromStrTime(edit2.getText().toString())
								- millu));
						m_process++;
						// A programmatic setProgress passes fromUser false, so the listener below
						// does not recompute the start again.
						sebar.setProgress(m_process);
					}

				}
			});
			m_date = new Date();

			// 每格进度代表30分钟
			sebar = (SeekBar) view.findViewById(R.id.seekbar);
			sebar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				private int mMax;

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only drags by the user recompute the start, always measured back from
					// edit2's current end time; progress 0 makes start equal end.
					if (fromUser) {
						long millu;
						m_process = progress;
						if (progress > 0) {
							millu = progress * 30 * 60 * 1000;
						} else {
							millu = 0;
						}
						starttime.setText(longToStr(TimeUtils
								.getLongFromStrTime(edit2.getText().toString())
								- millu));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					mMax = seekBar.getMax();
				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			final Spinner sp1 = (Spinner) view.findViewById(R.id.SelectDis);

			final Spinner sp2 = (Spinner) view.findViewById(R.id.SelectType);

			// Default positions; on OK they index the matching value arrays.
			sp1.setSelection(2);
			sp2.setSelection(1);

			// 将系统天数，小时，分钟填上
			edit2.setText(longToStr(m_date.getTime()));

			starttime.setText(edit2.getText().toString());

			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit2.getWindowToken(), 0);
			// With no input type, the field can only be edited through the picker opened on click.
			edit2.setInputType(InputType.TYPE_NULL);

			edit2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Date date = new Date();
					DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
							TraceActivity.this, edit2.getText().toString());
					// The picker gets both fields and the current step, so the start can be kept
					// in line with a new end.
					dateTimePicKDialog.dateTimePicKDialog(edit2, starttime,
							m_process);
				}
			});

			dlg = (new AlertDialog.Builder(this))
					.setTitle(getString(R.string.track_peroid))
					.setView(view)
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Spinner positions index parallel value arrays, and each
									// chosen value is parsed as an int.
									disSelect = Integer
											.parseInt(getResources()
													.getStringArray(
															R.array.SelectDisArray_value)[sp1
													.getSelectedItemPosition()]);

									typeSelect = Integer
											.parseInt(getResources()
													.getStringArray(
															R.array.SelectTypeArray_value)[sp2
													.getSelectedItemPosition()]);

									getProgressDialog();

									// The search runs on a new thread; its results come back to
									// the activity thread through mFindHandler.
									m_runable = new FindThread();
									new Thread(m_runable).start();
								}
							})
					.setNegativeButton(getString(R.string.btn_cancel), null)
					.create();
			break;
		}
		}
		return dlg;
	}

	/**
	 * Searches the track for the chosen window, stores on each point the distance to the next one,
	 * and sums them into dis.
	 */
	class FindThread implements Runnable {

		@Override
		public void run() {

			System.out.println("Activity1-->" + Thread.currentThread().getId());
			String date2 = starttime.getText().toString();
			String date1 = edit2.getText().toString();
			// Seconds are appended because the fields hold minute-precision text.
			String endtime = date1 + ":00";
			String begintime = date2 + ":00";

			AmbutisResultSearch obj = new AmbutisResultSearch();
			m_obj = obj.searchTrackObj(org_uid, begintime, endtime,
					target_orguid, rowCount, typeSelect);

			if (m_obj != null) {
				ArrayList<TrackResult> m_list = m_obj.getResultList();
				Double tmp0 = 0.0;
				dis=tmp0;
				// Example: three points 100 and 250 apart give point 0 a distance of 100 and point
				// 1 a distance of 250, while the last point gets none set here; dis becomes 350.
				for (int i = 0; i < m_list.size()-1; i++) {
					Double tmp_dis = LocationUtil.distanceByLngLat(m_list.get(i)
							.getLongitude(), m_list.get(i).getLatitude(), m_list
							.get(i + 1).getLongitude(), m_list.get(i + 1)
							.getLatitude());
					m_list.get(i).setDis(tmp_dis); 
					String tmp_time=TimeUtils.getDisTime(m_list.get(i).getRecord_time());
					System.out.println("devuser the tmp_dis ="+tmp_dis);
					System.out.println("devuser the tmp_time="+tmp_time);
					dis=dis+tmp_dis;
				}
				System.out.println("devuser the dis ="+dis);
			}

			// Also called when m_obj is null; getCenterData then takes its empty-result path.
			getCenterData();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onClickMapPoi(MapPoi poi) {
		
	}

	@Override
	public void onGetCurrentMap(Bitmap bitmap) {

	}

	@Override
	public void onMapAnimationFinish() {

	}

	@Override
	public void onMapLoadFinish() {

	}

	@Override
	public void onMapMoveFinish() {

	}

	/**
	 * A fix whose latitude and longitude both equal Double.MIN_VALUE counts as no position, and
	 * the previous data is drawn again.
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		if (location.getLatitude() == Double.MIN_VALUE
				&& location.getLongitude() == Double.MIN_VALUE) {
			// 没有位置信息
		} else {
			locationData.latitude = location.getLatitude();
			locationData.longitude = location.getLongitude();
			locationData.accuracy = location.getRadius();
			locationData.direction = location.getDerect(); // 设置定位方向
		}
		mLocationOverlay.setData(locationData);
		mMapView.refresh();
		// The camera moves on the first callback or when isRequest is set; after any callback
		// isFirstLoc stays false.
		if (isRequest || isFirstLoc) {
			mMapView.getController().animateTo(
					new GeoPoint((int) (locationData.latitude * 1e6),
							(int) (locationData.longitude * 1e6)));
			isRequest = false;
		}
		isFirstLoc = false;

	}

	/**
	 * Same handling as onReceiveLocation for this callback.
	 */
	@Override
	public void onReceivePoi(BDLocation location) {
		if (location == null) {
			return;
		}
		if (location.getLatitude() == Double.MIN_VALUE
				&& location.getLongitude() == Double.MIN_VALUE) {
			// 没有位置信息
		} else {
			locationData.latitude = location.getLatitude();
			locationData.longitude = location.getLongitude();
			locationData.accuracy = location.getRadius();
			locationData.direction = location.getDerect(); // 设置定位方向
		}

		mLocationOverlay.setData(locationData);
		mMapView.refresh();
		if (isRequest || isFirstLoc) {
			mMapView.getController().animateTo(
					new GeoPoint((int) (locationData.latitude * 1e6),
							(int) (locationData.longitude * 1e6)));
			isRequest = false;
		}
		isFirstLoc = false;

	}

	/**
	 * 画线
	 * 
	 * @param linePoints
	 * @return
	 */
	public Graphic drawLine(GeoPoint[] linePoints) {
		System.out.println("trace linePoints length = " + linePoints.length);

		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(linePoints);

		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 255;
		lineColor.green = 0;
		lineColor.blue = 0;
		lineColor.alpha = 255;

		lineSymbol.setLineSymbol(lineColor, 5);
		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		return lineGraphic;
	}

	/**
	 * 重写监听back keyboard
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press closes the screen; repeats from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Adds a popup anchored bottom-centre on the point and shifted 30 pixels up; the flag chooses
	 * visible or hidden.
	 */
	private void initPopview(GeoPoint dis_pt1, boolean paramBoolean) {
		popView = getLayoutInflater().inflate(R.layout.popview2, null);
		mMapView.addView(popView, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				dis_pt1, 0,-30, MapView.LayoutParams.BOTTOM_CENTER));
		if (paramBoolean) {
			popView.setVisibility(View.VISIBLE);
		} else {
			popView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as initPopview but inflates a different layout.
	 */
	private void initPopview1(GeoPoint dis_pt2, boolean paramBoolean) {
		popView1 = getLayoutInflater().inflate(R.layout.popview3, null);
		mMapView.addView(popView1, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				dis_pt2, 0,-30, MapView.LayoutParams.BOTTOM_CENTER));
		if (paramBoolean) {
			popView1.setVisibility(View.VISIBLE);
		} else {
			popView1.setVisibility(View.GONE);
		}
	}

	// 单个坐标的纠偏
	private GeoPoint getCorrectResult(GeoPoint p) {

		double disLat = 0.0;
		double disLon = 0.0;

		String resultStr = HttpRequestZbxxClient
				.getAllCorrectDataByOne(p);

		try {
			JSONArray jo = new JSONArray(resultStr);
			for (int i = 0; i < jo.length(); i++) {
				if (coordinate_type==4) break;
				JSONObject rowObj = jo.getJSONObject(i);
				
				disLon = Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("x")));
				disLat = Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("y")));
				p.setLongitudeE6((int) (disLon * 1e6));
				p.setLatitudeE6((int) (disLat * 1e6));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * Builds the track markers, applies the distance and speed filters, and collects the kept
	 * corrected points into points_list.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;
		private ArrayList<TrackResult> traces = new ArrayList<TrackResult>();



		public OverItemT(Drawable marker, Context context,
				ArrayList<TrackResult> traces, MapView mapView) {
			super(marker, mapView);
			this.marker = marker;
			mContext = context;
			this.traces = traces;

			if (traces != null) {
				String disTime = "";
				Double tmpdis=0.0;
				
				points_list.clear();
				// Point 0 is always kept. Later points follow tmpdis, the distance built up since
				// the last kept point, and a skipped point is neither drawn nor added to
				// points_list.
				for (int i = 0; i < traces.size(); i++) {
                   //过滤距离和时间
					disTime =TimeUtils.getDisTime(traces.get(i).getRecord_time());
					if (i!=0){
						// Example with disSelect 100 and stored distances 70, 50 and 90 for points
						// 1, 2 and 3: point 1 makes tmpdis 70 and point 2 makes it 120, so both
						// are skipped, then point 3 is kept with tmpdis 90. A disSelect of 0 never
						// skips a point in this branch.
						if (tmpdis<disSelect){
							tmpdis=tmpdis+traces.get(i).getDis();
							System.out.println("devuser the disTime0 = "+disTime);
							continue;
						}else if (tmpdis>3000) {
							// When both the built-up distance and this point's own distance are
							// over 3000, the point is dropped. Its two legs come off dis, and the
							// direct distance from the previous point to the next one is added
							// back.
							if  (traces.get(i).getDis()>3000){
								//当前的点和上个点都大于3000
								tmpdis=tmpdis-traces.get(i-1).getDis();
								dis=dis-traces.get(i).getDis()-traces.get(i-1).getDis();
								if (i+1<traces.size()){
								Double m_dis=LocationUtil.distanceByLngLat(traces.get(i-1).getLongitude(), traces.get(i-1).getLatitude(), traces.get(i+1).getLongitude(), traces.get(i+1).getLatitude());
									tmpdis=tmpdis+m_dis;
									dis=dis+m_dis;
								}
								System.out.println("devuser the disTime1="+disTime);
								continue;
							 
							}else{
                                 //超过50米每秒，算过滤
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								// Record times have minute precision, so sec is a multiple of 60.
								// A parse failure leaves sec at 0, and tmpdis / 0 is then positive
								// infinity, which passes the check.
								long sec = 0;
								try {
									Date d1 = df.parse(traces.get(i).getRecord_time());
									Date d2 = df.parse(traces.get(i-1).getRecord_time());
									sec= ((d1.getTime() - d2.getTime()) / 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								System.out.println("devuser the1 sec="+sec);
								System.out.println("devuser the1 tmpdis5="+tmpdis);
								// Example: tmpdis 3600 over 60 seconds gives 60 per second, which
								// is above 50, so the point is dropped.
								if (tmpdis/sec>50) {
									System.out.println("devuser the1 tmpdis6="+tmpdis);
									dis=dis-traces.get(i).getDis()-traces.get(i-1).getDis();
									if (i+1<traces.size()){
										Double m_dis=LocationUtil.distanceByLngLat(traces.get(i-1).getLongitude(), traces.get(i-1).getLatitude(), traces.get(i+1).getLongitude(), traces.get(i+1).getLatitude());
											tmpdis=m_dis;
											dis=dis+m_dis;
									}
									// The built-up distance starts again from 0 if the bridging
									// leg itself is over 3000.
									if (tmpdis>3000){
									tmpdis=0.0;
									}
									System.out.println("devuser the disTime3="+disTime);
									continue;
								}else{
								tmpdis=traces.get(i).getDis();
								}
							}
							
						}else{
							
								// Built-up distance between disSelect and 3000: the point is kept
								// and counting starts again from its own distance.
								tmpdis=traces.get(i).getDis();
						
						}
					}
				             // 计算纠偏经纬度差值
					if (returndata != null && traces.get(i).getCoordinate_type()!=4) {
						// Each point takes the correction of the sample at or before it, index i /
						// corretCount, capped at the last sample. Example: 1000 points use step 50,
						// so point 999 takes sample 19. 25 points use step 1, so each point takes
						// its own sample.
						int index = i / corretCount;
						index = (index >= returndata.size()) ? returndata.size() - 1 : index;

						correctLat = returndata.get(index).getLatitude();
						correctLon = returndata.get(index).getLongitude();

					} else {

						// Without samples, or for coordinate type 4, the raw coordinate is used
						// unchanged.
						correctLat = 0;
						correctLon = 0;
					}

					int lat = (int) ((traces.get(i).getLatitude() + correctLat) * 1E6);
					int lon = (int) ((traces.get(i).getLongitude() + correctLon) * 1E6);

					GeoPoint p = new GeoPoint(lat, lon);
					points_list.add(p);
					// size() and createItem read mGeoList, while addItem gives the base overlay a
					// second item with the same point and texts. The title is the disTime text and
					// the snippet is the nickname.
					mGeoList.add(new OverlayItem(p, disTime, traces.get(i)
							.getNickname()));
					OverlayItem myover1 = new OverlayItem(p, disTime, traces
							.get(i).getNickname());
				
					myover1.setAnchor(1);
					this.addItem(myover1);

				}
				
				 // This constructor runs from getData while a message is being
				 // handled, so the redraw is posted to the handler.
				 mFindHandler.sendEmptyMessage(REFRESH_MAP);
				 
			}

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
		 * Starts a reverse geocode whose reply arrives in MySearchListener, then moves the shared
		 * popup to the marker and shows it with the marker's title.
		 */
		@Override
		protected boolean onTap(int i) {
		    if (size()==0){
		    	return false;
		    }else{
		    	GeoPoint pt=mGeoList.get(i).getPoint();
		    	mMKSearch.reverseGeocode(pt);
		    	

				mMapView.updateViewLayout(mPopView,
						new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, pt,
								MapView.LayoutParams.BOTTOM_CENTER));
		    	
				mPopView.setVisibility(View.VISIBLE);
				m_nickname.setText(mGeoList.get(i).getTitle());
		    	
		    	return true;
		    }
		}
		
		
		/**
		 * Any map tap hides the popup before the default tap handling. With no markers it returns
		 * false so the tap goes on to the other overlays.
		 */
		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			
			if (size()==0){
				return false;
			}else{
			  mPopView.setVisibility(View.GONE);
		    return super.onTap(point, mapView);
			}
		}

	}
	/**
	 * Plain subclass that passes its point and texts straight to OverlayItem.
	 */
	class myover extends OverlayItem{

		public myover(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}
		
		
	}
	
	
	/**
	 * The back key can cancel the dialog but a touch outside it cannot. Cancelling only closes it:
	 * the search thread keeps running, and its messages still draw the track.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(TraceActivity.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(getString(R.string.status));
		dialog.setMessage(getString(R.string.processing));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				dialog.dismiss();
			}
		});
		dialog.show();
	}

	 /**
	  * Only the reverse-geocode reply is handled; every other search callback is empty.
	  */
	 public class MySearchListener implements MKSearchListener{

			@Override
			public void onGetAddrResult(MKAddrInfo result, int error) {
				// A non-zero error code is shown in a toast, and nothing else changes.
				if(error!=0){
					String str=String.format(getString(R.string.error_code_address), error);
					Toast.makeText(TraceActivity.this, str, Toast.LENGTH_LONG).show();
				}else{
					mMapView.getController().animateTo(result.geoPt);
					// Shows the address and the position in degrees, for example 22560432 / 1e6 =
					// 22.560432, and keeps the address in the address field.
					String strInfo=String.format(getString(R.string.address_format)+getString(R.string.address_format_append)+getString(R.string.address_format_append_append),result.strAddr,result.geoPt.getLatitudeE6()/1e6,result.geoPt.getLongitudeE6()/1e6);
					address=result.strAddr;
					Toast.makeText(TraceActivity.this, strInfo, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int error) {
				
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
				
			}

			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {
				
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult result, int error) {
				
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
				
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
				
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
				
			}

		}
}
