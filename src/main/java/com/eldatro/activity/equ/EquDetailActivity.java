/*
 * Shows the detail screen for one device, passed in as a serialized SelectEquInfo, and fills the
 * name, image, address and signature from it. It then asks the server for the IMEI, SIM and
 * binding details on a worker thread. Server replies are parsed on that worker thread into
 * activity fields and reported as Message codes to myHandler, which closes the wait dialog and
 * updates views or shows toasts. A runnable posted to the same handler after 30 seconds acts as a
 * timeout. The view-location button follows the same request pattern and opens TraceActivity on
 * success, while the other buttons open child screens whose replies arrive in onActivityResult.
 */
package com.eldatro.activity.equ;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.SelectEquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.activity.more.SignatureActivity;
import com.eldatro.ui.MyGridView;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquDetailActivity extends Activity implements View.OnClickListener{
	
	private Button back,more,viewlocation,share;
	private TextView name,imei,sim,address,signature,bind_content,unbind;
	private ImageView img;
	private LinearLayout bind_layout;
	private MyGridView gridView1,gridView2;
	private SelectEquInfo equInfo;
	/**
	 * Delay in milliseconds before myRunnable posts TIME_OUT, which closes the dialog and shows
	 * the overtime toast.
	 */
	private final long TIME_LIMIT=30000;
	private SharedPreferences sp;
	private WaitDialog dialog;
	/**
	 * CODE_SUCCESS and CODE_FAILURE are compared with the server's "code" field, and SUCCESS with
	 * the getDetails or getRights flag carried in arg1. The handler also uses the literal codes
	 * 500 for no network and 444 for a missing, unexpected or unparsable reply.
	 */
	private final int TIME_OUT=11,CODE_SUCCESS=2,CODE_FAILURE=4,POSITION_CODE_SUCCESS=6,SUCCESS=1;
	/**
	 * rights_track is forwarded to TraceActivity, while rights_position is only stored.
	 */
	private int rights_position=0,rights_track=0;
	/**
	 * Icons are paired by index with the labels in strs1 and strs2 built in initAdapter, so both
	 * arrays need the same order and the lengths 7 and 3 that its loops assume.
	 */
	private Integer[] imgs1={R.drawable.lock_selector,R.drawable.unlock_selector,R.drawable.cut_out_selector,R.drawable.start_selector,
			R.drawable.release_selector,R.drawable.light_selector,R.drawable.honking_selector};//设备动作图标
	private Integer[] imgs2={R.drawable.listen_selector,R.drawable.sos_selector,R.drawable.time_interval_selector};//设备设置图标
	private String[] strs1=new String[7];
	private String[] strs2=new String[3];
	/**
	 * imeiStr, simStr, bundle_name and bundle_mobile are written on the worker thread in ifSuccess
	 * and read on the main thread by myHandler.
	 */
	private String imeiStr,simStr,signatureStr,bundle_name,bundle_mobile,orguid,userKey;
	/**
	 * isResultFresh is returned to the caller on back and is set when the signature, details or
	 * binding change.
	 */
	private int isResultFresh,coordinate_type=0;
	private double latitude,longitude;
	private String update_datetime;
	private String addressStr;
	private String localCell;
	private boolean ifUnbind;
	private final int UNBIND=111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_detail_activity);
		getLocalInfo();
		getLastPageInfo();
		initViews();
		initAdapter();
		initData();
		setListener();
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.equ_detail_back:
			Intent resInt=new Intent();
			Bundle bundleRes=new Bundle();
			bundleRes.putInt("isResultFresh", isResultFresh);
			resInt.putExtras(bundleRes);
			// Result code 1331 carries isResultFresh so the calling screen can decide whether to
			// reload.
			setResult(1331, resInt);
			finish();
			break;
		case R.id.equ_detail_more:
			Intent intent=new Intent(EquDetailActivity.this,EquTopDialog.class);
			Bundle bundle=new Bundle();
			bundle.putString("imei", imeiStr);
			bundle.putString("name",equInfo.getNAME());
			bundle.putString("orguid",equInfo.getOrguid());
			bundle.putString("bundle_mobile",bundle_mobile);
			bundle.putString("localCell", localCell);
			intent.putExtras(bundle);
			// Request 1332 is answered in onActivityResult with result 1333 to refresh the details
			// or 1334 after an unbind.
			startActivityForResult(intent, 1332);
			break;
		case R.id.equ_detail_signature:
			if(equInfo!=null){
				Intent intent2=new Intent(EquDetailActivity.this,SignatureActivity.class);
				Bundle bundle2=new Bundle();
				bundle2.putString("orguid",equInfo.getOrguid());
				bundle2.putString("signature",signatureStr);
				intent2.putExtras(bundle2);
				// Request 1328 expects result 1329 carrying the new signature.
				startActivityForResult(intent2, 1328);
			}
			break;
		case R.id.equ_detail_viewlocation:
			getPosition();
			break;
		case R.id.equ_detail_shareto:
			Intent intent3 = new Intent(EquDetailActivity.this,ShareMyToActivity.class);//Activity 之间相互跳转并传递参数
			Bundle bundle3 = new Bundle();
			bundle3.putString("name", equInfo.getNAME());
			bundle3.putString("orguid", equInfo.getOrguid());
			bundle3.putInt("type", 2);
			intent3.putExtras(bundle3);
			startActivity(intent3);
			break;
		default:
			break;
			}
	}
	
	private void initViews(){
		img = (ImageView)findViewById(R.id.equ_detail_img);
		back= (Button) findViewById(R.id.equ_detail_back);
		more= (Button) findViewById(R.id.equ_detail_more);
		name= (TextView) findViewById(R.id.equ_detail_name);
		imei= (TextView) findViewById(R.id.equ_detail_imei);
		sim= (TextView) findViewById(R.id.equ_detail_sim);
		address= (TextView) findViewById(R.id.equ_detail_address);
		viewlocation= (Button) findViewById(R.id.equ_detail_viewlocation);
		signature= (TextView) findViewById(R.id.equ_detail_signature);
		String nameStr=equInfo.getNAME();
		name.setText(nameStr);
		String type=equInfo.getDevice_type();
		// The device type is matched by substring, with "007" tested first. A type containing
		// "007" gets oo7, one containing only "008" gets oo8, and any other type falls back to
		// two01.
		if(type.contains("007")){
			img.setImageResource(R.drawable.oo7);
		}else if(type.contains("008")){
			img.setImageResource(R.drawable.oo8);
		}else{
			img.setImageResource(R.drawable.two01);
		}
		String addressStr=equInfo.getAddress();
		// The server may send the literal text "null", which is treated the same as no address.
		if(addressStr!=null&&!"null".equals(addressStr)){
			address.setText(addressStr);
		}
		// This local variable hides the field of the same name; the field was already set in
		// getLastPageInfo.
		String signatureStr=equInfo.getAutograph();
		if(signatureStr!=null&&!"null".equals(signatureStr)){
			signature.setText(getString(R.string.personal_signature)+signatureStr);
		}else{
			signature.setText(getString(R.string.personal_signature));
		}
		gridView1= (MyGridView) findViewById(R.id.gridview1);
		gridView2= (MyGridView) findViewById(R.id.gridview2);
		bind_layout=(LinearLayout)findViewById(R.id.bind_layout);
		bind_content=(TextView)findViewById(R.id.bind_content);
		
		share=(Button)findViewById(R.id.equ_detail_shareto);
	}
	
	private void getLastPageInfo(){
		// The launching intent must carry a serializable "equInfo" extra, and every later step
		// dereferences it.
		equInfo=(SelectEquInfo) getIntent().getExtras().getSerializable("equInfo");
		signatureStr=equInfo.getAutograph();
	}
	
	private void setListener(){
		back.setOnClickListener(this);
		more.setOnClickListener(this);
		signature.setOnClickListener(this);
		viewlocation.setOnClickListener(this);
		share.setOnClickListener(this);
	}
	
    /**
     * Each request creates a new WaitDialog in the field. Cancelling it removes the pending
     * timeout so TIME_OUT is not posted after the user dismisses the wait.
     */
    private void getProgressDialog(){   //显示可取消的模态对话框
        dialog=new WaitDialog(EquDetailActivity.this);	
    	dialog.show("",getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
    }
	
	Runnable myRunnable=new Runnable() {   //发消息超时
		
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	private void toastInfo(String str){
    	Toast.makeText(EquDetailActivity.this, str, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Without a network, message 500 is sent at once and no dialog or timeout is started.
	 * Otherwise the timeout is posted before the thread starts, so a request that never returns
	 * ends in the overtime toast.
	 */
	private void initData(){//初始化Msg发送数据
		if(SystemUtils.isNetworkConnected(EquDetailActivity.this)){
    		getProgressDialog();
    		myHandler.postDelayed(myRunnable,TIME_LIMIT);
    		new Thread(){
    			public void run(){
    				String result=HttpRequestSettingClient.requestDetailEqu(equInfo.getOrguid());
    				ifSuccess(result);
    			}
    		}.start();
    	}else{
    		myHandler.sendEmptyMessage(500);
    	}
	}
	
	/**
	 * Runs on the worker thread. A null reply, a code other than 2 or 4, or a JSON error all
	 * become message 444.
	 */
	private void ifSuccess(String resultStr){
		if(resultStr!=null){
			Message msg=null;
			JSONObject obj;
			try {
				obj = new JSONObject(resultStr);
				int code=obj.getInt("code");
				if(code==CODE_SUCCESS){
					msg=new Message();
					JSONObject resObject=obj.getJSONObject("result");
					int equDetail = Integer.parseInt(resObject.getString("getDetails"));
					JSONArray rs=resObject.getJSONArray("list");
					// Each list entry overwrites the same fields, so the last entry wins. An empty
					// list leaves the previous values in place.
					for(int i=0;i<rs.length();++i){
						JSONObject o=rs.getJSONObject(i);
						imeiStr=o.getString("IMEI");
						simStr=o.getString("MOBILE");
						bundle_name=o.getString("bundle_name");
						bundle_mobile=o.getString("bundle_mobile");
					}
					msg.what=CODE_SUCCESS;
					msg.arg1=equDetail;
				}else if(code==CODE_FAILURE){
					msg=new Message();
					String desc=obj.getString("desc");
					msg.what=CODE_FAILURE;
					Bundle bundle=new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if(msg!=null){
					myHandler.sendMessage(msg);
				}else{
					myHandler.sendEmptyMessage(444);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(444);
			}
	    }else{
	    	myHandler.sendEmptyMessage(444);
	    }
	}
	
	/**
	 * Created in a field initializer on the main thread, so messages sent from the workers are
	 * handled on the main thread. Every message closes the current dialog before it is handled.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if(dialog!=null){
				dialog.cancel();
			}
			switch(msg.what){
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			case CODE_SUCCESS:
				switch(msg.arg1){
				case SUCCESS:
					// Missing or "null" values are shown as empty after the IMEI and SIM labels.
					if(imeiStr==null||"null".equals(imeiStr)){//如果IMEI为空
						imeiStr="";
					}
					if(simStr==null||"null".equals(simStr)){//如果sim卡号为空
						simStr="";
					}
					
					if(bundle_name!=null&&!"null".equals(bundle_name)){
						bind_layout.setVisibility(View.VISIBLE);
						String str=getString(R.string.to)+bundle_name+getString(R.string.bind_with);
						SpannableStringBuilder ssb=new SpannableStringBuilder(str);
						// The span starts at index 1, so it colours exactly the bound name only
						// when R.string.to is one character long. For example, with a
						// one-character prefix and the name "Ann", the span covers indexes 1 up to
						// 4, exclusive.
						ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vblue)), 1, bundle_name.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						bind_content.setText(ssb);
					}else{
						bind_layout.setVisibility(View.INVISIBLE);
					}
					imei.setText(getString(R.string.imei_no)+imeiStr);
					sim.setText(getString(R.string.sim_no)+simStr);
					break;
				default:
					toastInfo(getResources().getString(R.string.connection_error));
					break;
				}
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case 444:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			// Uses the coordinates, rights, time and address stored by ifSuccessForPosition. The
			// coordinates and rights are passed to TraceActivity as strings, while coordinate_type
			// stays an int.
			case POSITION_CODE_SUCCESS:
				switch(msg.arg1){
				case SUCCESS:
					Intent intent = new Intent(EquDetailActivity.this,TraceActivity.class);//Activity 之间相互跳转并传递参数
					Bundle bundle = new Bundle();
					bundle.putString("target_orgid", equInfo.getOrguid());
					bundle.putString("orgid", orguid);
					bundle.putString("latitude", String.valueOf(latitude));
					bundle.putString("longitude", String.valueOf(longitude));
					bundle.putString("rights_track", String.valueOf(rights_track));
					bundle.putString("targetUserName", equInfo.getNAME());
					bundle.putString("record_time", update_datetime);
					bundle.putString("address", addressStr);
					bundle.putInt("coordinate_type", coordinate_type);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				default:
					toastInfo(getString(R.string.no_relative_info));
					break;
				}
				break;
			case UNBIND:
				bind_layout.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};
	
	/**
	 * Builds one map per grid cell with the keys itemImage and itemText. SimpleAdapter binds each
	 * map to the matching views in equ_gridview_item.
	 */
	private void initAdapter(){
		strs1=new String[]{getString(R.string.lock),getString(R.string.unlock),getString(R.string.cut_out),getString(R.string.cold_start),
	               getString(R.string.release),getString(R.string.light),getString(R.string.honking)};
		strs2=new String[]{getString(R.string.listen),getString(R.string.sos),getString(R.string.time_interval)};
		ArrayList<HashMap<String, Object>> first=new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<7;i++){
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("itemImage", imgs1[i]);
			map.put("itemText", strs1[i]);
			first.add(map);
		}
		ArrayList<HashMap<String, Object>> second=new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<3;i++){
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("itemImage", imgs2[i]);
			map.put("itemText", strs2[i]);
			second.add(map);
		}
		SimpleAdapter firstA=new SimpleAdapter(EquDetailActivity.this, first, R.layout.equ_gridview_item, new String[]{"itemImage","itemText"},
				new int[]{R.id.itemImage,R.id.itemText});
		gridView1.setAdapter(firstA);
		SimpleAdapter secondA=new SimpleAdapter(EquDetailActivity.this, second, R.layout.equ_gridview_item, new String[]{"itemImage","itemText"},
				new int[]{R.id.itemImage,R.id.itemText});
		gridView2.setAdapter(secondA);
	}

	/**
	 * Dispatches on resultCode first and then checks which request it answers.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==1329){
			if(requestCode==1328){
				if(data!=null){
					signatureStr=data.getExtras().getString("signature");
					signature.setText(getString(R.string.personal_signature)+signatureStr);
					isResultFresh=data.getExtras().getInt("isResultFresh");
				}
			}
		}else if(resultCode==1333){
			if(requestCode==1332){
				if(data.getExtras().getInt("ifRefresh")==1){
					isResultFresh=1;
					// A refresh from the menu screen marks the result as fresh and repeats the
					// detail request with a new dialog and timeout.
					initData();
				}
			}
		}else if(resultCode==1334){//解除绑定
			if(requestCode==1332){
				// After an unbind, bundle_mobile is cleared, so the next menu launch passes null
				// for it.
				bundle_mobile=null;
				bind_layout.setVisibility(View.INVISIBLE);
				isResultFresh=1;
			}
		}
	}
	
	private void getLocalInfo(){
		// Missing keys default to empty strings, which are then sent as is in the position
		// request.
		sp=getSharedPreferences("www.weizhitong.com",Activity.MODE_PRIVATE);
 		orguid=sp.getString("orgUID","");
		userKey=sp.getString("userKey","");
		localCell=sp.getString("cell","");
	}

	/**
	 * Follows the same pattern as initData: a dialog and a 30-second timeout, then a worker thread
	 * that hands the raw reply to ifSuccessForPosition.
	 */
	private void getPosition(){//向服务器查询设备位置
		if(SystemUtils.isNetworkConnected(EquDetailActivity.this)){
			getProgressDialog();
			myHandler.postDelayed(myRunnable,TIME_LIMIT);
			new Thread(){
				public void run(){
					String result=HttpRequestSettingClient.requestShareAndPosition(orguid,equInfo.getOrguid(),userKey);
					ifSuccessForPosition(result);
				}
			}.start();
		}else{
			myHandler.sendEmptyMessage(500);
		}
	}
	
	/**
	 * A getRights value other than 1 still sends POSITION_CODE_SUCCESS but leaves the stored
	 * fields untouched, and the handler then shows the no-related-info toast.
	 */
	private void ifSuccessForPosition(String resultStr){
		if(resultStr!=null){
			Message msg=null;
			JSONObject obj;
			try {
				obj = new JSONObject(resultStr);
				int code=obj.getInt("code");
				if(code==CODE_SUCCESS){
					msg=new Message();
					JSONObject resObject=obj.getJSONObject("result");
					int getRights = Integer.parseInt(resObject.getString("getRights"));
					msg.what=POSITION_CODE_SUCCESS;
					msg.arg1=getRights;
					if(getRights==SUCCESS){//返回正确情况下的代码，解析后发送msg
						longitude=resObject.getDouble("longitude");
						latitude=resObject.getDouble("latitude");
						rights_position=resObject.getInt("rights_position");
						rights_track=resObject.getInt("rights_track");
						update_datetime=resObject.getString("update_datetime");
						addressStr=resObject.getString("address");
						coordinate_type=resObject.getInt("coordinate_type");
					}
				}else if(code==CODE_FAILURE){
					msg=new Message();
					String desc=obj.getString("desc");
					msg.what=CODE_FAILURE;
					Bundle bundle=new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if(msg!=null){
					myHandler.sendMessage(msg);
				}else{
					myHandler.sendEmptyMessage(444);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(444);
			}
	    }else{
	    	myHandler.sendEmptyMessage(444);
	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {   //监听返回按钮
		// Only the first back-key event is routed through onClick(back), so the caller gets the
		// same 1331 result as from the back button. Repeated key events fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onClick(back);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
