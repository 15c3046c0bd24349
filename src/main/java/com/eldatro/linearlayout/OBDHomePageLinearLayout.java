/*
 * Runs the OBD home panel: onCreate loads the organisation id, user key and user name from private
 * preferences, opens an ObdDataAdapter, binds the child views, attaches listeners and starts a
 * polling thread. Taps on the rows either open a screen directly or call into the host
 * OBDMainActivity, which starts screens for a result or starts connecting, pairing or syncing.
 * CurrentThread reads the trip distance from the shared ObdController every 500 ms and hands it to
 * the handler, which writes it into trip_content. The context given to onCreate is cast to
 * OBDMainActivity in several places, so the host must be that activity.
 */
package com.eldatro.linearlayout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.activity.obd.CardsStaticsActivity;
import com.eldatro.activity.obd.OBDAlarmActivity;
import com.eldatro.activity.obd.OBDAnalysisActivity;
import com.eldatro.activity.obd.OBDCurrentTripActivity;
import com.eldatro.activity.obd.OBDEquListActivity;
import com.eldatro.activity.obd.OBDMainActivity;
import com.eldatro.activity.obd.OBDMainTopDialog;
import com.eldatro.activity.obd.OBDRealtimePagerActivity;
import com.eldatro.activity.obd.OBDRepairRecordActivity;
import com.eldatro.activity.obd.SettingActivity;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.obd.bluetooth.ObdContext;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.ui.SwitchButton;
import com.eldatro.ui.wztLinearLayout;

public class OBDHomePageLinearLayout extends wztLinearLayout implements View.OnClickListener {
	
	public OBDHomePageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OBDHomePageLinearLayout(Context context) {
		super(context);
	}
	
	/**
	 * Assigned only in onCreate, and every other method reads it, so onCreate must run before any
	 * click or callback.
	 */
	private Context mContext;
	public int position = 0;
	
	private RelativeLayout device_name;
	private RelativeLayout alerm_headsup;
	private RelativeLayout setting;
	private RelativeLayout statics;
	private RelativeLayout equ_status;
	private RelativeLayout repair;
	private RelativeLayout chart;
	private RelativeLayout cur_trip;
	private RelativeLayout location;

	private RelativeLayout bluetooth_pair_layout;
	private RelativeLayout data_sync_layout;
	
	private ImageButton more;
	private TextView equ_name;
	private TextView trip_content;
	private ImageView bluetooth_pair;
	private ImageView data_sync;
	private LinearLayout layout;
	private SlidingDrawer drawer;
	private ScrollView scrollView;
	private FrameLayout frame;
	private TextView message;
	
	private SwitchButton switchBtn;
	
	private final int CODE_SUCCESS = 0X02;
	private final int CODE_FAILURE = 0X04;
	private final int FIND_SUCCESS = 0X01;
	private final int ADD_SUCCESS = 0X03;
	private SharedPreferences sp;
	private String localOrgUID;
	private String userKey;
	private String name;
	
	private ProgressDialog dialog;
	
	private String m_latitude;
	private String m_longitude;
	
	ObdDataAdapter dbAdapter;
	private ObdDevice currentDevice;
	
	private ObdController controller;
	private ObdContext obd;
	
	private boolean ifConnect = true;
	
	/**
	 * Duration 1 is the value of Toast.LENGTH_LONG.
	 */
	private void toastInfo(String str){
		Toast.makeText(mContext, str, 1).show();
	}

	/**
	 * The order matters: initViews sets controller and the views, setListeners attaches to those
	 * views, and the thread starts last because it reads controller.
	 */
	public void onCreate(Context ctx) {
		mContext = ctx;
		sp = mContext.getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		// Missing keys give an empty string; localOrgUID is later used to look up the default
		// device when Settings is tapped.
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		name = sp.getString("username", "");
		dbAdapter = new ObdDataAdapter(mContext);
		initViews();
		setListeners();
		new CurrentThread().start();
	}
	
	private void initViews(){
		alerm_headsup = (RelativeLayout) findViewById(R.id.alerm_headsup_layout);
		statics = (RelativeLayout) findViewById(R.id.car_statics);
		equ_status = (RelativeLayout) findViewById(R.id.car_status);
		more = (ImageButton) findViewById(R.id.obd_add_button);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		layout = (LinearLayout) findViewById(R.id.layout);
		repair = (RelativeLayout) findViewById(R.id.repair_layout);
		frame = (FrameLayout) findViewById(R.id.obd_frame);
		setting = (RelativeLayout) findViewById(R.id.setting);
		equ_name = (TextView) findViewById(R.id.equ_name);
		cur_trip = (RelativeLayout) findViewById(R.id.cur_trip);
		trip_content = (TextView) findViewById(R.id.trip_content);
		
		bluetooth_pair_layout = (RelativeLayout) findViewById(R.id.bluetooth_pair);
		data_sync_layout = (RelativeLayout) findViewById(R.id.data_sync);
		device_name = (RelativeLayout) findViewById(R.id.equ_name_layout);
		chart = (RelativeLayout) findViewById(R.id.car_chart);
		location = (RelativeLayout) findViewById(R.id.vehicle_location);
		// The same controller is used by the switch listener, to close Bluetooth, and by
		// CurrentThread, to read the trip.
		controller = ObdController.getObdController(mContext);
		switchBtn = (SwitchButton) findViewById(R.id.equ_check);
		// Called before setListeners registers the change listener, so resetting the switch here
		// does not trigger stopConectOBD or closeBluetooth.
		switchBtn.setChecked(false);
	}
	
	private void setListeners(){
		alerm_headsup.setOnClickListener(this);
		statics.setOnClickListener(this);
		repair.setOnClickListener(this);
		equ_status.setOnClickListener(this);
		more.setOnClickListener(this);
		bluetooth_pair_layout.setOnClickListener(this);
		data_sync_layout.setOnClickListener(this);
		device_name.setOnClickListener(this);
		cur_trip.setOnClickListener(this);
		setting.setOnClickListener(this);
		chart.setOnClickListener(this);
		location.setOnClickListener(this);
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// On, the host starts the OBD connection; off, the host stops it and the
				// controller also closes Bluetooth.
				if(isChecked){
					((OBDMainActivity)mContext).startConectOBD();
				}else{
					((OBDMainActivity)mContext).stopConectOBD();
					controller.closeBluetooth();
				}
			}
		});
	}
	
	private void ifSuccess(String resultStr){
		
	}
	
	public void onRestart() {
		
	}

	public void onUpdate() {
	}

	public void onDestroy() {
		// CurrentThread checks this flag at the top of each loop, so it may still post one more
		// update after this call.
		destroyed = true;
	}

	/** Ends CurrentThread once the host screen is destroyed. */
	private volatile boolean destroyed = false;

	public void onBuddyActivityResult(int requestCode, int resultCode, Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
	}

	public void onKeyDown() {
		super.onKeyDown();
	}

	@Override
	public void onClick(View v) {
		// Cases that only need to open a screen set intent and launch it at the end; cases that
		// need a result or a host action handle it themselves and leave intent null.
		int id = v.getId();
		Intent intent = null;
		switch(id){
		case R.id.equ_name_layout:
			// Request code 10004 lets the host match the device list's result in its
			// onActivityResult.
			Intent it = new Intent(mContext, OBDEquListActivity.class);
			((OBDMainActivity)mContext).startActivityForResult(it, 10004);
			break;case R.id.obd_add_button:
				Intent topIt = new Intent(mContext, OBDMainTopDialog.class);
				((OBDMainActivity)mContext).startActivityForResult(topIt, 10010);
			break;
		case R.id.cur_trip:
			intent = new Intent(mContext,OBDCurrentTripActivity.class);
			break;
		
		case R.id.setting:
			// The default device is read again from the database on every tap; a missing device or
			// a null device id shows a toast and returns without opening Settings.
			currentDevice = dbAdapter.getDefalutDevice(localOrgUID);
			if(currentDevice == null || currentDevice.getDeviceId() == null){
				Toast.makeText(mContext, mContext.getString(R.string.please_select_equ), Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent2 = new Intent(mContext, SettingActivity.class);
			((OBDMainActivity)mContext).startActivityForResult(intent2, 10009);
			break;
		
		case R.id.bluetooth_pair:
			((OBDMainActivity)mContext).OpenDevicesList();
			break;
		case R.id.data_sync:
			((OBDMainActivity)mContext).startObdSync();
			break;
		
		case R.id.alerm_headsup_layout:
			intent = new Intent(mContext, OBDAlarmActivity.class);
			break;
		case R.id.car_status:
			intent = new Intent(mContext, OBDRealtimePagerActivity.class);
			break;
		case R.id.repair_layout:
			intent = new Intent(mContext, OBDRepairRecordActivity.class);
			break;
		case R.id.car_statics:
			intent = new Intent(mContext, CardsStaticsActivity.class);
			break;
		case R.id.car_chart:
			intent = new Intent(mContext, OBDAnalysisActivity.class);
			break;
		case R.id.vehicle_location: // 当前设备（也可以是别人共享给我的车）的位置
			intent = new Intent(mContext, VehicleMonitorActivity.class);
			break;
		}
		if(intent!=null){
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Builds a spinner dialog titled with the status string and shows it at once; the user can
	 * cancel it, and cancelling dismisses it.
	 */
	private void getProgressDialog(){
		dialog = new ProgressDialog(mContext);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(mContext.getString(R.string.status));  
		dialog.setMessage(mContext.getString(R.string.processing));  
		dialog.setIndeterminate(false);  
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	
	/**
	 * dispatchMessage is overridden, so messages are handled on this handler's looper thread
	 * rather than on CurrentThread. For example, a distance of 12.5 sent with what 0x01 appears as
	 * "12.5km", and what 0x02 clears the text.
	 */
	Handler handler = new Handler(){
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case 0x01:
				trip_content.setText(msg.obj.toString() + "km");
				break;
			case 0x02:
				trip_content.setText("");
				break;
			}
		};
	};
	
	
	// Polls the current trip distance every 500 ms and posts it to the UI
	class CurrentThread extends Thread{

		@Override
		public void run() {
			super.run();
			// An interrupt is only logged; polling continues until onDestroy ends it.
			while (!destroyed) {
				try {
					// The sleep comes first, so the first update appears about 500 ms after
					// onCreate.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Both controller.obd and its trip must be present; if either is null, the clear
				// message is posted instead, so stale distances never stay on screen.
				if(controller.obd!=null&&controller.obd.getTrip()!=null){
					handler.obtainMessage(0x01, controller.obd.getTrip().getDistance()).sendToTarget();
				}else{
					handler.obtainMessage(0x02).sendToTarget();
				}
				
			}
		}
		
	}
	
}
