/*
 * Shows live vehicle readings on seven gauges while the screen is open and keeps the display
 * awake. A DataThread started in onCreate polls the shared OBD trip every 500 ms and posts each
 * reading to handler, which runs on the main thread and sets the matching gauge. initViews must
 * run before the thread starts, because the thread reads controller and obd. The volatile
 * destroyed flag, set in onDestroy, ends the polling loop.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.obd.bluetooth.ObdContext;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.ui.SpeedAnimView;
import com.umeng.analytics.MobclickAgent;

public class CarStatusActivity extends Activity{

	private SpeedAnimView speed, rpm, oil_remain, vol, temp, instance, idle;
	private LinearLayout instanceLayout;
	private LinearLayout idleLayout;
	private Button backBtn,otherBtn;
	private ObdController controller;
	private ObdContext obd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_car_status);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		setListeners();
		DataThread myData = new DataThread();
		myData.start();
		// Registers with the app-wide activity list; both back paths remove it again before
		// finishing.
		WeiZhiTongApp.getInstance().addActivity(this);
	}
	
	private void initViews() {
		controller = ObdController.getObdController(this);
		obd = controller.obd;
		speed = (SpeedAnimView) findViewById(R.id.one);
		rpm = (SpeedAnimView) findViewById(R.id.two);
		oil_remain = (SpeedAnimView) findViewById(R.id.three);
		vol = (SpeedAnimView) findViewById(R.id.four);
		temp = (SpeedAnimView) findViewById(R.id.five);
		instance = (SpeedAnimView) findViewById(R.id.six);
		instanceLayout = (LinearLayout) findViewById(R.id.instance);
		idleLayout = (LinearLayout) findViewById(R.id.idle);
		idle = (SpeedAnimView) findViewById(R.id.seven);
		backBtn = (Button)findViewById(R.id.car_status_back);
		otherBtn = (Button)findViewById(R.id.car_status_other_btn);
		// Each gauge gets the same number as the message code that updates it in handler.
		speed.setType(1);
		rpm.setType(2);
		oil_remain.setType(3);
		vol.setType(4);
		temp.setType(5);
		instance.setType(6);
		idle.setType(7);
		// Gauge ranges are speed 300, revs 10000, fuel 100, voltage 50, temperature 200, and 100
		// for both fuel-rate gauges; all start at 0 until the first poll.
		speed.setMaxProgress(300);
		rpm.setMaxProgress(10000);
		oil_remain.setMaxProgress(100);
		vol.setMaxProgress(50);
		temp.setMaxProgress(200);
		instance.setMaxProgress(100);
		idle.setMaxProgress(100);
		speed.setCurProgress(0);
		rpm.setCurProgress(0);
		oil_remain.setCurProgress(0);
		vol.setCurProgress(0);
		temp.setCurProgress(0);
		instance.setCurProgress(0);
		idle.setCurProgress(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			WeiZhiTongApp.getInstance().removeActivity(CarStatusActivity.this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	private void setListeners() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WeiZhiTongApp.getInstance().removeActivity(CarStatusActivity.this);
				finish();
			}
		});
		otherBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CarStatusActivity.this,OBDReadActivity.class);
				startActivity(i);
			}
		});
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	
	private Handler handler = new Handler(){
		// msg.obj is a boxed number from DataThread; it is turned into text and parsed back to
		// float, so any numeric type the trip returns works.
		public void dispatchMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				speed.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			case 2:
				rpm.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			case 3:
				oil_remain.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			case 4:
				vol.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			case 5:
				temp.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			case 6:
				// Cases 6 and 7 swap which fuel-rate gauge is visible, so at most one of the
				// moving and idle layouts shows at a time.
				instanceLayout.setVisibility(View.VISIBLE);
				idleLayout.setVisibility(View.GONE);
				instance.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			case 7:
				instanceLayout.setVisibility(View.GONE);
				idleLayout.setVisibility(View.VISIBLE);
				idle.setCurProgress(Float.parseFloat(msg.obj.toString()));
				break;
			
			}
		};
	};
	/** Ends DataThread once the screen is destroyed. */
	private volatile boolean destroyed = false;

	class DataThread extends Thread{
		public void run() {
			// Sleeps before each poll, so the first reading appears after 500 ms; an interrupt is
			// only logged, and the loop ends only through destroyed.
			while (!destroyed) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Skip polling until a trip is available
				if(obd!=null && obd.getTrip()!=null){
					// Instant fuel is scaled by the controller's factor, chosen by the trip's
					// calculation type.
					float fix = controller.fix_rate[obd.getTrip().getCalculateType()];
					handler.obtainMessage(1, obd.getTrip().getSpeed()).sendToTarget();
					handler.obtainMessage(2, obd.getTrip().getRevs()).sendToTarget();
					handler.obtainMessage(3, obd.getTrip().getPercentFuel()).sendToTarget();
					handler.obtainMessage(4, obd.getTrip().getBat()).sendToTarget();
					// Coolant is raised by 40 before display, so a raw 50 shows as 90 on the 0–200
					// gauge.
					handler.obtainMessage(5, obd.getTrip().getCoolant()+40).sendToTarget();
					// Stopped with the engine turning posts to the idle gauge (7), and any
					// movement posts to the moving gauge (6). With both speed and revs at 0,
					// neither is sent and the layouts keep their last state.
					if(obd.getTrip().getSpeed()==0&&obd.getTrip().getRevs()!=0){
						handler.obtainMessage(7, obd.getTrip().getInstantFuel()*fix).sendToTarget();
					}else if(obd.getTrip().getSpeed()!=0){
						handler.obtainMessage(6,  obd.getTrip().getInstantFuel()*fix).sendToTarget();
					}
				}
			}
		}
	}
}
