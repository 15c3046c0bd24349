/*
 * Serves as the hub screen for OBD devices, with one row to add a device and one to open settings.
 * Adding offers a choice between Bluetooth OBD, which opens DeviceListActivity unless the
 * controller reports a live connection, and GPS OBD, which opens OBDAddDeviceActivity. Settings
 * opens only when the default device saved for the stored orgUID has a device id. Each child
 * screen is started for a result; an OK result is passed back to this screen's caller using the
 * request code as the result code, and then this screen finishes.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.umeng.analytics.MobclickAgent;

public class OBDDeviceActivity extends Activity implements View.OnClickListener{
	
	private RelativeLayout add_device;
	private RelativeLayout setting;
	private String orgUID;
	private SharedPreferences sp;
	private Button back_btn;
	ObdDataAdapter obdDBAdapter ;
	/**
	 * Re-read from the database on each settings click, so it reflects the current default device.
	 */
	ObdDevice currentDevice = null;
	private ObdController controller;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_device_layout);
		initViews();
		sp=getSharedPreferences("www.weizhitong.com", 32768);
		orgUID=sp.getString("orgUID", "");
		obdDBAdapter=new ObdDataAdapter(this);
		controller = ObdController.getObdController(this);
		setListeners();
	}
	
	private void initViews(){
		back_btn = (Button) findViewById(R.id.back_button);
		add_device = (RelativeLayout) findViewById(R.id.obd_add_device);
		setting = (RelativeLayout) findViewById(R.id.obd_device_setting);
	}
	
	private void setListeners(){
		back_btn.setOnClickListener(this);
		add_device.setOnClickListener(this);
		setting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.obd_add_device:
			addDeviceMenu();
			break;
		case R.id.obd_device_setting:
			currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
			// A device with no id counts as unselected and gets the same toast as having no device
			// at all.
			if (currentDevice != null&&currentDevice.getDeviceId() != null) {
				Intent intent = new Intent(OBDDeviceActivity.this,SettingActivity.class);
				startActivityForResult(intent, 10009);
			}
			else{
				Toast.makeText(OBDDeviceActivity.this,getString(R.string.please_select_equ),Toast.LENGTH_LONG).show();
			}

			break;

		default:
			break;
		}		
	}
	
	/**
	 * 处理子界面返回结果，回传给上一界面后关闭
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		/**
		 * 蓝牙设备选择完成，回传设备地址
		 */
		case 10001:
			if(Activity.RESULT_OK == resultCode){
				
				// Only this case reads the returned data; the chosen address is copied into a new
				// intent so the caller receives it under the same key.
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				Intent intent = new Intent();
				intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
				// The result code is 10001, not RESULT_OK, so the caller has to match on this
				// value.
				setResult(10001, intent);				
                OBDDeviceActivity.this.finish();
			}            
     
			break;    
		case 10009:
			if(Activity.RESULT_OK == resultCode){			
				setResult(10009);
				OBDDeviceActivity.this.finish(); 
			}
			break;
		// Unmatched request codes and results other than OK leave this screen open.
		case 100011:
			if(Activity.RESULT_OK == resultCode){		
				setResult(100011);
				OBDDeviceActivity.this.finish(); 
			}			 
		default:
			break;
		}		
	}
	
	/**
	 * 菜单 添加设备
	 */
	private void addDeviceMenu(){
		String[] items = {getString(R.string.bluetooth_obd),getString(R.string.gps_obd)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_obd_device);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){ //蓝牙obd
					// A new Bluetooth device can be chosen only while the controller reports no
					// connection.
					if(controller.isContected()){
						Toast.makeText(getApplicationContext(),getString(R.string.please_disconnect), Toast.LENGTH_LONG).show();
					}else{
						OpenDevicesList();
					}
				}else if (item == 1){ //GPS OBD 
				     Intent intent = new Intent(OBDDeviceActivity.this, OBDAddDeviceActivity.class);
				     startActivityForResult(intent, 100011);
				}
			}
		});
		builder.show();
	}
	
	/**
	 * 打开蓝牙设备列表
	 */
	public void OpenDevicesList() {
		// Repeats the menu's connection check so that this public method enforces it on its own.
		if(ObdController.getObdController(getApplicationContext()).isContected()){
			Toast.makeText(getApplicationContext(),getString(R.string.please_disconnect), Toast.LENGTH_LONG).show();
		}else{
			//使用startActivityForResult()的方法启动DeviceListActivity 
			//设备选择完成后会返回到onActivityResult中处理
			Intent serverIntent = new Intent(OBDDeviceActivity.this, DeviceListActivity.class);
			startActivityForResult(serverIntent, 10001);			
		}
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

}
