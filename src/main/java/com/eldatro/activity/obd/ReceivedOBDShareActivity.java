/*
 * Shows a pull-to-refresh list of the OBD devices shared with the stored organization. Rows are
 * loaded from the server in pages of 100, and a search box can replace the list with the matching
 * rows. getData and getSearchData run their HTTP request on a background thread and parse the JSON
 * into ObdDevice objects. They post the list change to myHandler and then send a result message,
 * so myHandler refreshes the adapter, visibility, footer and toasts on the main thread. list,
 * passed to the adapter, is the shown data; listOrg holds the list from before a search, so
 * clearing the search text restores it.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.adapter.ReceivedOBDShareAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener, so onClick handles the back and search buttons.
 */
public class ReceivedOBDShareActivity extends Activity implements View.OnClickListener {
	private Button back_btn;
	private ImageButton add_btn;
	private PullToRefreshListview listView;
	private ReceivedOBDShareAdapter adapter;
	/**
	 * Changed only on the main thread, either directly in listeners or through runnables posted to
	 * myHandler from the loader threads.
	 */
	private List<ObdDevice> list = new ArrayList<ObdDevice>();
	private View loadMoreView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private SharedPreferences sp;
	private String currentOrgid;
	private String currentUserKey;
	private String currentUsername;
	private Button search_btn;
	private final int REFRESH = 11;
	/**
	 * CODE_SUCCESS and CODE_FAILURE are also compared against the server's "code" field, so the
	 * server value selects the handler case directly.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private int totalCount = 0;
	/**
	 * start and end form an inclusive row range sent with each page request: 0..99 first, then
	 * 100..199 after a successful page.
	 */
	private final int ROW_COUNT = 100;
	private int start = 0;
	private int end = 99;
	private final int ADD_SHARE = 13;
	private EditText search_edt;
	/**
	 * Empty means no pre-search list is held; the first successful search fills it.
	 */
	private List<ObdDevice> listOrg = new ArrayList<ObdDevice>();
	private WaitDialog dialog;
	private final int TIME_OUT = 15;
	/**
	 * Set to true once search results are shown; the next text change consumes it.
	 */
	private boolean isRestore=false;
	/**
	 * Created in a field initializer, so it is bound to the main thread. Overriding
	 * dispatchMessage means posted runnables pass through here too: super runs the runnable first,
	 * then the adapter is notified. Because the list-update runnable is posted before the result
	 * message, the list already holds the new rows when CODE_SUCCESS checks its size.
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			adapter.notifyDataSetChanged();
			switch (msg.what) {
			case CODE_FAILURE:
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				
				// Every CODE_FAILURE message built here carries a "desc" string in its data
				// bundle.
				Bundle data = msg.getData();
				String desc = data.getString("desc");
				
				toastInfo(desc);
				
				break;
			case CODE_SUCCESS:
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
				adapter.notifyDataSetChanged();
				// An empty result hides the list view entirely rather than showing an empty list.
				if(list.size()==0 ){
					listView.setVisibility(View.GONE);
				}else {
					listView.setVisibility(View.VISIBLE);
				}
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// The all-loaded footer shows once the list holds every row the server reports.
				if (totalCount <= list.size()) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}
				break;
			
			// Sent when SystemUtils reports no network; the footer then shows the re-refresh
			// prompt instead of a spinner.
			case 500:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case TIME_OUT:
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
				toastInfo(getResources().getString(R.string.overtime));
				break;
			default:
				
				break;
			}
		}
	};
	/**
	 * Sends TIME_OUT through myHandler; cancelling the wait dialog removes it from the handler's
	 * queue.
	 */
	private Runnable myRunnable = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getBasicInfo must run before getData, which sends currentOrgid. setAdapter must also run
		// before it, since every message calls adapter.notifyDataSetChanged.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.received_obd_share);
		getBasicInfo();
		initViews();
		setListeners();
		setAdapter();
		getData();
	}

	private void initViews() {
		back_btn = (Button) findViewById(R.id.back_button);
		add_btn = (ImageButton) findViewById(R.id.obd_add);
		listView = (PullToRefreshListview) findViewById(R.id.list);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer_obd, null);
		// The footer only shows progress or status text; disabling it keeps list clicks on it from
		// doing anything.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		search_btn=(Button)findViewById(R.id.received_search_button);
		search_edt=(EditText)findViewById(R.id.search);

	}

	private void setListeners() {
		back_btn.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		search_edt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the search text after a search restores the full list
				if(isRestore){
					String condition = s.toString();
					isRestore=false;
					// Any non-blank change also clears the flag, so only a change straight to
					// blank text restores the list.
					if(condition.trim().equals("")){
						list.clear();
						
						for(int i=0;i<listOrg.size();i++){
							list.add(listOrg.get(i));
						}
						// Emptying the snapshot lets the next search take a fresh copy of the
						// then-current list.
						listOrg.clear();
						myHandler.obtainMessage(CODE_SUCCESS).sendToTarget();
					}
				
				}
				
				
			}
			
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (SystemUtils.isNetworkConnected(ReceivedOBDShareActivity.this)) {
					// A refresh drops both lists and the snapshot and resets paging, so the reload
					// starts again from rows 0..99.
					list.clear();
					listOrg.clear();
					start=0;
					end=99;
					getData();
				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
			
		case R.id.received_search_button:
			String condition = search_edt.getText().toString().trim();
			// A blank search is ignored; the current list stays as it is.
			if(!condition.equals("")){
				getSearchData();
			}
			
			break;
		default:
			break;
		}
	}

	private void setAdapter() {
		adapter = new ReceivedOBDShareAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * Without a network it only sends 500. Otherwise a background thread fetches the page from
	 * start to end and reports CODE_SUCCESS, CODE_FAILURE or a no-data failure to myHandler.
	 */
	private void getData() {
		if (SystemUtils.isNetworkConnected(ReceivedOBDShareActivity.this)) {
			new Thread() {
				public void run() {
					super.run();
					try {
						// Waits 100 ms before the request; an interrupt is only logged and the
						// request still goes out.
						sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					String result = HttpRequestOBDClient.requestDisplayReceivedOBDShare(currentOrgid,
							String.valueOf(start), String.valueOf(end));
					// A null response is treated as a failure with the no_data text.
					if (result == null) {
						sendNoData();
					} else {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								// "sum" is the server's total row count and drives the all-loaded
								// footer in the handler.
								totalCount = obj.getJSONObject("result").getInt("sum");
								final List<ObdDevice> page = new ArrayList<ObdDevice>();
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									ObdDevice info = new ObdDevice();
									info.setOrgUID(currentOrgid);
									info.setOwnOrgUID(resObj.getString("orgUID"));
									info.setBtAddr(resObj.getString("blu_address"));
									info.setObdName(resObj.getString("username"));
									info.setCarBrand(resObj.getString("car_drand_id"));
									info.setCarType(resObj.getString("carmodel_id"));
									info.setStore4S(resObj.getString("carshop_id"));
									info.setMaintainAlert(resObj.getString("mai_distance"));
									info.setMaintainTime(resObj.getString("start_time"));
									info.setEmissions(resObj.getString("displacement"));
									info.setFuelType(resObj.getString("grade"));
									info.setDeviceOrgUID(resObj.getString("ORGUID"));
									info.setBelongTo(resObj.getString("NAME"));
									info.setDeviceId(resObj.getString("IMEI"));
									// A non-numeric "type" falls back to device type 1, so one bad
									// field doesn't drop the row.
									try{
										info.setDeviceType(Integer.parseInt(resObj.getString("type")));
									}catch(NumberFormatException e){
										info.setDeviceType(1);
										e.printStackTrace();
									}
									info.setIsShare(1);
									info.setIsDefault(0L);
									page.add(info);
								}
								// The parsed rows are handed to the main thread rather than added
								// here, because the adapter reads list there.
								myHandler.post(new Runnable() {
									public void run() {
										list.addAll(page);
									}
								});
								// Advances the range by one page, e.g. 0..99 becomes 100..199.
								start = end + 1;
								end += ROW_COUNT;
								msg.what = CODE_SUCCESS;
								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							default:
								break;
							}
							// An unknown code posts nothing, so the handler does not run for
							// that response.
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sendNoData();
						}
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first, non-repeated back press finishes the activity; the event is still passed on to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void getBasicInfo() {
		// Each stored value defaults to an empty string when absent.
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		currentOrgid = sp.getString("orgUID", "");
		currentUserKey = sp.getString("userKey", "");
		currentUsername = sp.getString("username", "");
	}

	private void toastInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reports a failure whose toast shows the no_data text.
	 */
	private void sendNoData() {
		Message msg = new Message();
		msg.what = CODE_FAILURE;
		Bundle bundle = new Bundle();
		bundle.putString("desc", getString(R.string.no_data));
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful ADD_SHARE result resets paging to the first page and reloads.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_SHARE:
				start = 0;
				end = 99;
				getData();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the wait dialog, then searches on a background thread using the trimmed box text. The
	 * CODE_SUCCESS or CODE_FAILURE handler case cancels the dialog.
	 */
	private void getSearchData() {
		if (SystemUtils.isNetworkConnected(ReceivedOBDShareActivity.this)) {
			getProgressDialog("正在搜索...");
			new Thread() {
				public void run() {
					super.run();
					
					String result = HttpRequestOBDClient.requestSearchReceivedOBDShare(currentOrgid,
							search_edt.getText().toString().trim());
					System.out.println("log history " + result);
					if (result == null) {
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.no_data));

						msg.setData(bundle);

						myHandler.sendMessage(msg);
					} else {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								// Unlike getData, search rows get no device type.
								final List<ObdDevice> found = new ArrayList<ObdDevice>();
								
								msg = new Message();
								
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									ObdDevice info = new ObdDevice();
									info.setOrgUID(currentOrgid);
									info.setDeviceOrgUID(resObj.getString("ORGUID"));
									info.setDeviceId(resObj.getString("IMEI"));
									info.setOwnOrgUID(resObj.getString("orgUID"));
									info.setBtAddr(resObj.getString("blu_address"));
									info.setObdName(resObj.getString("username"));
									info.setCarBrand(resObj.getString("car_drand_id"));
									info.setCarType(resObj.getString("carmodel_id"));
									info.setStore4S(resObj.getString("carshop_id"));
									info.setMaintainAlert(resObj.getString("mai_distance"));
									info.setMaintainTime(resObj.getString("start_time"));
									info.setEmissions(resObj.getString("displacement"));
									info.setFuelType(resObj.getString("grade"));
									info.setBelongTo(resObj.getString("NAME"));
									info.setIsShare(1);
									info.setIsDefault(0L);
									
									found.add(info);
								}
								myHandler.post(new Runnable() {
									public void run() {
										// Keep the list from before the first search so it can be restored when
										// the search text is cleared; repeated searches keep it.
										if(listOrg.isEmpty()){
											for(int i=0;i<list.size();i++){
												listOrg.add(list.get(i));
											}
										}
										list.clear();
										list.addAll(found);
										isRestore=true;
									}
								});
								start = end + 1;
								end += ROW_COUNT;
								msg.what = CODE_SUCCESS;
								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							default:
								// Unlike getData, an unknown code here is reported as a no_data
								// failure.
								sendNoData();
								break;
							}
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sendNoData();
						}
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}
	private void getProgressDialog(String msg){
		// The dialog is kept in a field so that the handler cases can cancel it and clear it.
		dialog = new WaitDialog(this);
		dialog.show("", msg);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				myHandler.removeCallbacks(myRunnable);
				
			}
			
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to MobclickAgent so that it can track the screen session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
