/*
 * Shows a list of per-app function settings for the stored organisation and user key, and sends
 * the user's choices back to the server. onCreate reads orgUID and userKey from shared
 * preferences, then asks the inner FunctionHandler to load the list. Loading and confirming each
 * run on a new worker thread, which stores results in listBasicData and posts message codes back
 * to the handler. The handler then rebuilds the list adapter, shows toasts or finishes the
 * activity depending on the code. The activity's result codes and the handler's message codes
 * share one numeric space, so CODE_SUCCESS doubles as the toast-and-finish code.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrivik.bean.FunctionResult;
import com.garrivik.http.HttpRequstData;
import com.garrivik.http.object.FunctionResultSearch;
import com.eldatro.R;
import com.eldatro.adapter.FunctionListAdapter;
import com.eldatro.util.MyLog;
import com.eldatro.util.SystemUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能设置
 * 
 */
public class FunctionActivity extends Activity implements View.OnClickListener {
	private Button function_confirm, back;
	private FunctionListAdapter adapter;
	private RelativeLayout footprint;
	private CheckBox footprint_check;
	private ListView mListView;
	/**
	 * Written by the worker threads and read when the adapter is built or the settings are sent.
	 * It stays null until the first load returns, and confirm does nothing while it is null.
	 */
	private ArrayList<FunctionResult> listBasicData;
	private SharedPreferences sp;
	private String localOrgUID;
	private String userKey;

	/**
	 * These values are compared against the server's "code" field and are also reused as message
	 * codes. 2 equals FUNCTION_TOAST, so any message sent with CODE_SUCCESS makes the handler
	 * finish the activity and toast its "desc".
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity,
	 * which lets the worker threads hand UI work back through it.
	 */
	private FunctionHandler mFunctionHandler = new FunctionHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.function_layout);
		sp = getSharedPreferences("www.weizhitong.com", 0);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		initView();
		setListeners();
		mFunctionHandler.getlist();
	}

	/**
	 * Builds a fresh adapter over the current listBasicData each time the display message arrives,
	 * replacing any earlier one.
	 */
	private void setAdapter() {
		adapter = new FunctionListAdapter(FunctionActivity.this,
				listBasicData);
		adapter.notifyDataSetChanged();
		mListView.setAdapter(adapter);
	}

	private void initView() {
		back = (Button) findViewById(R.id.function_back);
		function_confirm = (Button) findViewById(R.id.function_confirm);
		mListView = (ListView) findViewById(R.id.wzt_function_list);
	}

	private void setListeners() {
		back.setOnClickListener(this);
		function_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.function_back:
			this.finish();
			break;
		case R.id.function_confirm:
			mFunctionHandler.function_confirm();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class FunctionHandler extends Handler {
		
		private final int FUNCTION_LIST = 0;
		private final int FUNCTION_CONFIRM = 1;
		private final int FUNCTION_TOAST = 2;
		private final int FUNCTION_DISPLAY = 3;
		
		@Override
		public void handleMessage(Message msg) {
			
			// Codes 0 to 3 are the constants above; 500 is sent by the workers when no network is
			// available or the request throws.
			switch (msg.what) {
			case FUNCTION_LIST:
				new Thread() {
					@Override
					public void run() {
						if (SystemUtils.isNetworkConnected(FunctionActivity.this)) {
							FunctionResultSearch fuctionlist = new FunctionResultSearch();
							// The fetched list replaces listBasicData before message 3 is posted,
							// so the adapter built on the handler's thread sees the new data.
							listBasicData = fuctionlist.getAllFunctionListObj(
									localOrgUID, userKey);
							mFunctionHandler.sendEmptyMessage(3); 
						} else {
							mFunctionHandler.sendEmptyMessage(500);
						}
					}
				}.start();
				break;
			case FUNCTION_CONFIRM:
				new Thread() {
					@Override
					public void run() {
						// Nothing has been loaded yet, so there is nothing to send and no message
						// is posted.
						if (listBasicData == null) {
							return;
						}
						if (SystemUtils.isNetworkConnected(FunctionActivity.this)) {
							String url = "";
							JSONObject jo = new JSONObject();
							JSONObject tmp = null;
							JSONArray array=new JSONArray();
							ArrayList<Integer> app = new ArrayList<Integer>();
							try {
								for (int i = 0; i < listBasicData.size(); i++) {
									tmp = new JSONObject();
									tmp.put("app_id", listBasicData.get(i).getApp_id());
									tmp.put("status", listBasicData.get(i).getStatus());
									// Apps with status "1" are also collected into app as
									// integers, which requires a numeric app_id.
									if (listBasicData.get(i).getStatus().equals("1")) {
										app.add(Integer.valueOf(listBasicData.get(i).getApp_id()));
									}
									array.put(tmp);
								}
								// Request body holds orgUID, userKey and apps, an array with one
								// {app_id, status} object per list entry; for example, two entries
								// give apps of length 2.
								jo.put("orgUID", localOrgUID);
								jo.put("userKey", userKey);
								jo.put("apps",array);
							} catch (JSONException e) {
								MyLog.e("error", e.getMessage());
								e.printStackTrace();
							}
							// The JSON text is passed as the last piece, after the service
							// address, service name, method and parmJson parameter parts.
							url = HttpRequstData
									.getDecodeStr(
											"http://service.example:8080/wzqserver/wzqservice",
											"?serviceName=IndexService",
											"&method=manageApp",
											"&parmJson=",
											jo.toString());
							try {
								String a = HttpRequstData.doRequest(url);
								// A null reply is reported with the function_empty text under
								// CODE_SUCCESS, so the screen closes with that toast.
								if (a == null) {
									Message msg = new Message();
									msg.what = CODE_SUCCESS;
									Bundle bundle = new Bundle();
									bundle.putString("desc", getString(R.string.function_empty));
									msg.setData(bundle);
									mFunctionHandler.sendMessage(msg);
									return;
								}
								// Server code 2 means success and 4 means failure, and both close
								// the screen with a toast. Any other code sends nothing here.
								int code = new JSONObject(a).getInt("code");
								Message msg = null;
								switch (code) {
								case CODE_SUCCESS:
									msg = new Message();
									msg.what = CODE_SUCCESS;
									Bundle bundle = new Bundle();
									bundle.putString("desc", getString(R.string.function_success));
									msg.setData(bundle);
									//发送广播
									Intent intent=new Intent("com.weizhiquan.intent.action.CONFIRM_APP");
									intent.putParcelableArrayListExtra("com.weizhiquan.intent.extra.ARRAY_APP", listBasicData);
									FunctionActivity.this.sendBroadcast(intent);
									break;
								case CODE_FAILURE:
									msg = new Message();
									msg.what = CODE_SUCCESS;
									bundle = new Bundle();
									bundle.putString("desc", getString(R.string.function_failture));
									msg.setData(bundle);
									break;
								default:
									break;
								}

								if(msg != null) {
									mFunctionHandler.sendMessage(msg);
								}

							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (Exception e) {
								System.out.println("网络问题或是没添加网络权限");
								e.printStackTrace();
								mFunctionHandler.sendEmptyMessage(500);
							}
							// Message 3 is posted after every attempt, so the adapter is rebuilt
							// even when the activity is finishing from the toast message.
							mFunctionHandler.sendEmptyMessage(3); 
						} else
							mFunctionHandler.sendEmptyMessage(500);
					}
				}.start();
				break;
			case FUNCTION_TOAST:
				// Reached for every message sent with CODE_SUCCESS: it closes the screen, then
				// toasts the desc string from the message's bundle.
				FunctionActivity.this.finish();
				toastInfo(msg.getData().getString("desc"));
				break;
			case FUNCTION_DISPLAY:
				setAdapter();
				break;
			case 500:
				Toast.makeText(
						FunctionActivity.this,
						FunctionActivity.this.getResources().getString(
								R.string.no_connection_prompt),
								Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
		
		private void toastInfo(String message) {
			Toast.makeText(FunctionActivity.this, message, Toast.LENGTH_LONG).show();
		}

		/**
		 * Called by onCreate; the actual load starts when the handler processes FUNCTION_LIST.
		 */
		public void getlist() {
			mFunctionHandler.sendEmptyMessage(FUNCTION_LIST); 
		}
		
		public void function_confirm() {
			mFunctionHandler.sendEmptyMessage(FUNCTION_CONFIRM); 
		}
		
	}
	
}
