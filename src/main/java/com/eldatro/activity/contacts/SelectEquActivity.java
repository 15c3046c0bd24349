/*
 * Shows a pull-to-refresh list of equipment fetched from the server for the stored orgUID and
 * saved coordinates. A fixed header row stands for the phone's own location. Tapping a row returns
 * its name, plus orguid for equipment rows, to the caller with result code 1321. onCreate reads
 * preferences, builds the views and adapter, then starts a refresh. Each refresh clears the list
 * and runs the HTTP request on a worker thread. The worker parses the JSON and posts a Message to
 * myHandler, which updates the list and ends the refresh animation on the main thread.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.SelectEquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择设备
 * 
 */
public class SelectEquActivity extends Activity {

	private PullToRefreshListview listView;
	private View headView;
	/**
	 * Backing data for the adapter; its contents change only in onRefresh and in myHandler, both
	 * on the main thread.
	 */
	private List<SelectEquInfo> list;
	private com.eldatro.adapter.SelectEquAdapter adapter;
	private Button back;
	
	private String orguid; // 企业id
	private int count;
	private String userKey;
	
	private SharedPreferences sp1;
	private SharedPreferences sp2;
	
	private String my_longitude;
	private String my_latitude;
	
	/**
	 * Values of the server's code field, reused as Message.what; myHandler also handles 500 (no
	 * network), 444 (connection error) and 1001 (only ends the refresh).
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int NO_EQUIPMENT = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_equ);
		// Preferences are read before any refresh starts because the request thread reads orguid,
		// my_longitude and my_latitude.
		getLocalInfo();
		getLocation();
		initViews();
		initAdapter();
		setAdapter();
		setListeners();
		// Called last, once adapter and listeners are in place, to start the first load.
		listView.clickRefresh();
	}

	private void initViews(){
		back = (Button)findViewById(R.id.select_equ_back);
		listView = (PullToRefreshListview)findViewById(R.id.select_equ_list);
		// Inflated from the item layout and given only the my_cell_location text; this row has no
		// entry in list.
		headView = getLayoutInflater().inflate(R.layout.select_equ_item, null);
		((TextView)headView.findViewById(R.id.name)).setText(R.string.my_cell_location);
		listView.addHeaderView(headView);
	}
	
	private void setListeners(){
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Position 0 is ignored and position 1 is headView, so equipment rows are offset
				// by two; for example, position 3 reads list.get(1).
				if(arg2>0){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					if(arg2!=1){
						bundle.putString("name", list.get(arg2-2).getNAME());
						bundle.putString("orguid", list.get(arg2-2).getOrguid());
						System.out.println("--> select device");	
					}else{
						// The own-location row returns a name only, with no orguid.
						bundle.putString("name", getString(R.string.my_cell_location));
						System.out.println("--> select self phone");
					}
					intent.putExtras(bundle);
					// Both branches use result code 1321; only equipment rows add orguid to the
					// bundle.
					SelectEquActivity.this.setResult(1321, intent);
					finish();
				}

			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				// Passes each scroll callback through to the list's own onScroll.
				listView.onScroll(arg0, arg1, arg2, arg3);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() { 
				if (SystemUtils.isNetworkConnected(SelectEquActivity.this)) {
					// Old rows are removed before fetching, so the list stays empty until a
					// success message refills it.
					list.clear();
					adapter.notifyDataSetChanged();
					getShareInfoData();
				} else {
					// Without a network, no request is made; 500 shows the no-connection toast and
					// stops the refresh.
					myHandler.sendEmptyMessage(500);
				}
			}
		});
	}
	
	private void getLocation(){
		sp1 = getSharedPreferences("writeposition", 0);
		// Both coordinates default to the string "0.0" when no position has been saved, and are
		// sent as strings unchanged.
		my_longitude = sp1.getString("my_longitude", "0.0");
		my_latitude = sp1.getString("my_latitude", "0.0");
	}
	
	private void getLocalInfo() {
		sp2 = getSharedPreferences("www.weizhitong.com", 0);
		// Missing values default to the empty string.
		orguid = sp2.getString("orgUID", "");
		userKey = sp2.getString("userKey", "");
	}

	
	private void initAdapter(){
		list = new ArrayList<SelectEquInfo>();
		adapter = new com.eldatro.adapter.SelectEquAdapter(SelectEquActivity.this, list);
	}
	
	private void setAdapter(){
		listView.setAdapter(adapter);
	}
	
	
	// 获取设备列表，目前是每次都刷新
	private synchronized void getShareInfoData() {
		// The synchronized lock covers only this check and the thread start; the request and
		// parsing run on the new thread and report back only through myHandler.
		if (SystemUtils.isNetworkConnected(this)) {
			// 创建子线程，发送是http请求
			Thread thread = new Thread() {
				public void run() {
					super.run();
					// Blocking HTTP call, kept off the main thread; a null or empty result takes
					// the else branch at the end.
					String result = HttpRequestSettingClient.requestListEqu(orguid, my_longitude, my_latitude);
					if ((result != null) && (!"".equals(result))) {
						try {
							System.out.print("--> " + result);
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							// Codes other than CODE_SUCCESS and CODE_FAILURE are reported as a
							// connection error.
							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								JSONObject resultObj = obj.getJSONObject("result");
								if (resultObj != null) {
									// getlist arrives as a string; 1 means a list follows, and any
									// other number becomes NO_EQUIPMENT.
									int isSuc = Integer.parseInt(resultObj
											.getString("getlist"));
									if (isSuc == 1) {
										// The total from the server is stored in count.
										count = resultObj
												.getInt("total");
										JSONArray resArray = resultObj
												.getJSONArray("list");
										// Rows are collected in a separate list on this thread and
										// passed through msg.obj, so the adapter's list is only
										// touched on the main thread.
										List<SelectEquInfo> fetched = new ArrayList<SelectEquInfo>();
										for (int i = 0; i < resArray.length(); i++) {
											SelectEquInfo ei = new SelectEquInfo();
											JSONObject object = resArray.getJSONObject(i);
											ei.setNAME(object.getString("NAME"));
											ei.setOrguid(object.getString("orguid"));
											fetched.add(ei);
										}
										msg.obj = fetched;
										msg.what = CODE_SUCCESS;
									} else {
										msg.what = NO_EQUIPMENT;
									}
								} else {
									myHandler.sendEmptyMessage(444); // 连接错误
									return;
								}
								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								// The server's desc text is shown as the toast for this failure.
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							default:
								myHandler.sendEmptyMessage(444); // 连接错误
								break;
							}
							// msg stays null in the default branch, which has already sent 444.
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							// A JSON error is printed and reported as a connection error.
							e.printStackTrace();
							myHandler.sendEmptyMessage(444);
						}

						
					} else {
						// An empty response shows the bad_connection text as a failure toast, then
						// 1001 calls onRefreshComplete again.
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.bad_connection));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
						myHandler.sendEmptyMessage(1001);
					}
				}
			};
			thread.start();
		} else {
			myHandler.sendEmptyMessage(500); // 表示网断开
		}
	}
	
	private void toastInfo(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press finishes without setResult, so the caller gets RESULT_CANCELED;
		// repeated key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread;
	 * super.dispatchMessage runs before the switch.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 1001:
				listView.onRefreshComplete();
				break;
			case CODE_SUCCESS:
				// The list the adapter holds is refilled in place rather than replaced, so the
				// adapter sees the new rows after notifyDataSetChanged.
				list.clear();
				list.addAll((List<SelectEquInfo>) msg.obj);
				adapter.notifyDataSetChanged();
				// The refresh label is set to the update text followed by the current local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());
				Log.i("dev","list.size() "+ list.size());
				break;
			case NO_EQUIPMENT:
				// The list was already cleared in onRefresh, so this shows an empty list with a
				// toast.
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_equ_added));
				list.size();
				break;
			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			// 到无网络链接
			case 500:	
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				break;
			// 表示服务器无法连接上
			case 444:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			}
		}
	};
}
