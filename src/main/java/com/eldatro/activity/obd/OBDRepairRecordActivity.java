/*
 * Shows the repair records of the stored organisation's default OBD device as a pull-to-refresh
 * list that loads ten rows per page. Each page is fetched and parsed from JSON on a worker thread
 * and handed to myHandler. On the UI thread, myHandler appends the page to the list shared with
 * the adapter, advances the start/end window and swaps the list for an empty-state image when no
 * records exist. Pull-to-refresh, a successful return from the write screen and a successful
 * delete all clear the list and reset the window to rows 0–9 before reloading. The isRequesting
 * flag is set in getData and cleared by each reply, and it keeps scroll and refresh from starting
 * a second request.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.RepairRecord;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.db.RecordAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.adapter.RepairRecordAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OBDRepairRecordActivity extends Activity implements View.OnClickListener {
	/**
	 * Backing data for the adapter. initViews replaces this instance, so setAdapter must run after
	 * initViews to bind the same list that myHandler appends to.
	 */
	private List<RepairRecord> list=new ArrayList<RepairRecord>();
	private PullToRefreshListview listView;
	private Button backBtn;
	private ImageButton writeBtn;
	private ImageView imageView;
	private RecordAdapter db;
	private SharedPreferences sp;
	private String currentOrgid,currentUserKey,currentUsername;
	private final int REFRESH = 11;//刷新
	/**
	 * CODE_SUCCESS and CODE_FAILURE are also the values of the server's code field, so the JSON
	 * code is switched on with these same constants.
	 */
	private final int CODE_SUCCESS = 2;//成功
	private final int CODE_FAILURE = 4;//失败
	private View loadMoreView;//加载更多数据
	private TextView foot_more;//加载更多文本
	/**
	 * Total rows reported by the server as sum. While it is 0, before the first page arrives, the
	 * scroll listener never loads more.
	 */
	private int totalCount =0;
	private ProgressBar foot_progress;//加载更多进度
	private final int ROW_COUNT = 10;
	/**
	 * start is the offset sent with the next request and end is the last row of the current
	 * window. After each success start becomes end+1 and end grows by ROW_COUNT, so 0/9 becomes
	 * 10/19.
	 */
	private int start =0;
	private int end =9;
	private ObdDataAdapter dbAdapter;
	private ObdDevice currentDevice;
	/**
	 * Set from getData until myHandler processes the reply. Scroll and pull-to-refresh return
	 * early while it is true.
	 */
	private  boolean isRequesting =false;
	/**
	 * Reacts only to REFRESH: it rebinds the list and shows the empty-state image when the list
	 * holds no records.
	 */
	private Handler handler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case REFRESH:
				listView.setVisibility(ListView.INVISIBLE);
				adapter.notifyDataSetChanged();
        		if(list.size() ==0){
        			listView.setVisibility(ListView.GONE);
        			imageView.setVisibility(ImageView.VISIBLE);
        		}
        		else{
        			listView.setVisibility(ListView.VISIBLE);
        			imageView.setVisibility(ImageView.GONE);
        		}
			}
		}
		
	};
	/**
	 * Receives getData's replies and the 500 no-network signal on the UI thread, where list and
	 * the paging counters are changed.
	 */
	private Handler myHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch(msg.what){
			case CODE_FAILURE:
				isRequesting = false;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The desc text comes from the bundle getData builds: the server's desc, a no-data
				// string, a system-error string or the JSON exception text.
				toastInfo(msg.getData().getString("desc"));
				break;
			case CODE_SUCCESS:
				isRequesting = false;
				totalCount = msg.arg1;
				// msg.obj holds the page parsed on the worker thread, and appending it here means
				// the adapter's list only changes on the UI thread.
				list.addAll((List<RepairRecord>) msg.obj);
				start = end + 1;
				end = end +ROW_COUNT;
				listView.setVisibility(ListView.INVISIBLE);
				adapter.notifyDataSetChanged();
				if(list.size() ==0){
					listView.setVisibility(ListView.GONE);
					imageView.setVisibility(ImageView.VISIBLE);
				}
				else{
					listView.setVisibility(ListView.VISIBLE);
					imageView.setVisibility(ImageView.GONE);
				}
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				// Nothing remains once sum is not above the next offset. For example, sum 7 after
				// the first page leaves start at 10, so the footer reads all loaded.
				if(totalCount<= start){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
					
				}
				break;
			// 500 is posted when no network is found. It clears the request flag and offers a
			// retry in the footer.
			case 500:
				isRequesting = false;
			    adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			}
		}
		
	};
	private RepairRecordAdapter adapter;
	String orgUID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_record);
		// getBasicInfo must run before initViews, which builds the RecordAdapter from
		// currentOrgid.
		getBasicInfo();
		initViews();
		setAdapter();
		setListeners();
		
		orgUID= getSharedPreferences("www.weizhitong.com", MODE_APPEND).getString("orgUID", "");
		dbAdapter = new ObdDataAdapter(getApplicationContext());
		// With no device, only the placeholder image is shown and no request is made. A shared
		// device (isShare 1) hides the write button and also cannot delete records in the
		// long-click listener.
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		if(currentDevice !=null){
			if(currentDevice.getIsShare() == 1)
				writeBtn.setVisibility(View.INVISIBLE);
		}
		if(currentDevice !=null)
			getData();
		else {
			listView.setVisibility(ListView.GONE);
			imageView.setVisibility(ImageView.VISIBLE);
		}
	}

	/**
	 * 初始化各类控件
	 */
	private void initViews() {
		listView = (PullToRefreshListview)findViewById(R.id.list);
		// The load-more footer row: the scroll listener treats it becoming the last visible row as
		// the cue to fetch the next page.
		loadMoreView= getLayoutInflater().inflate(R.layout.listview_footer_obd, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		backBtn= (Button)findViewById(R.id.back);
		writeBtn= (ImageButton)findViewById(R.id.confirm);
		list = new ArrayList<RepairRecord>();
		imageView = (ImageView)findViewById(R.id.no_img);
		db= new RecordAdapter(this, currentOrgid);
	}
	
	private void setListeners() {
		backBtn.setOnClickListener(this);
		writeBtn.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			int location;
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				location = position;
				// position 0 is the pull-to-refresh header, records start at 1
				if(location >= 1 && location <= list.size()&&currentDevice.getIsShare()!=1){
					AlertDialog.Builder builder = new AlertDialog.Builder(OBDRepairRecordActivity.this);
					builder.setMessage(getString(R.string.wanna_delete_this_repair_record));
					builder.setPositiveButton(getString(R.string.btn_ok), new  DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(){

								@Override
								public void run() {
									// Only the network check and the HTTP delete run on this
									// worker thread; the reload is posted back to the UI thread.
									if(!SystemUtils.isNetworkConnected(OBDRepairRecordActivity.this)){
						    			myHandler.obtainMessage(500).sendToTarget();
						    			return;
									}
									// location - 1 turns the list position back into an index in
									// list, since the header occupies position 0.
									String result =HttpRequestOBDClient.delRepairRecord(list.get(location-1).getId());
									if(result==null)
										myHandler.obtainMessage(CODE_FAILURE).sendToTarget();
									else{
										try {
											JSONObject root = new JSONObject(result);
											int CODE = root.getInt("code");
											// The server's code is matched against the same 2 and
											// 4 used as message codes.
											switch(CODE){
											case CODE_FAILURE:
												handler.obtainMessage(CODE_FAILURE).sendToTarget();
												break;
											case CODE_SUCCESS:
												// Deleting a record shifts every later one, so
												// paging restarts from the first page with an empty
												// list (on the UI thread, which the list belongs to).
												myHandler.post(new Runnable() {
													public void run() {
														start=0;
														end =9;
														list.clear();
														adapter.notifyDataSetChanged();
														getData();
													}
												});
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								
							}.start();
						}
					});
					builder.setNegativeButton(getString(R.string.btn_cancel), null);
					builder.show();
				}
				// Returning false reports the long click as not consumed.
				return false;
			}
			
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the pull-to-refresh view keeps tracking the scroll state.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) {
					return;
				}
				if (totalCount <= start) {
					return;
				}
				boolean isEnd = false;
				try {
					// isEnd is true only when the footer is the last visible row. Any exception
					// from the position lookup counts as not being at the end.
					if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
						isEnd = true;
				} catch (Exception e) {
					isEnd = false;
					e.printStackTrace();
				}
				if (isEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh while a page is loading is ignored rather than clearing the list under
				// that request.
				if(isRequesting)
					return;
				if(SystemUtils.isNetworkConnected(OBDRepairRecordActivity.this)){
					list.clear();
					adapter.notifyDataSetChanged();
					start=0;
					end =9;
					getData();
				}
				else{
					myHandler.sendEmptyMessage(500);
				}
			}
			
		});
		listView.setItemsCanFocus(true);
	}
	
	private void setAdapter() {
		adapter = new RepairRecordAdapter(this, list);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.confirm:
			if(currentDevice !=null){
				Intent intent=new Intent(this,WriteRepairRecordActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("device_id", currentDevice.getDeviceId());
				intent.putExtras(bundle);
				// onActivityResult checks for request code 12 to reload after a record is written.
				startActivityForResult(intent, 12);
			}
			else{
				toastInfo(getString(R.string.please_select_equ));
			}
			break;
		}
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		// Back with no repeat finishes the activity here, and the event is still passed on to the
		// superclass.
		return super.onKeyDown(keyCode, event);
	}

	private void getBasicInfo() {
		sp=this.getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		currentOrgid=sp.getString("orgUID", "");
		currentUserKey=sp.getString("userKey", "");
		currentUsername=sp.getString("username", "");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the write screen reloads, and the list restarts at rows
		// 0–9.
		if(requestCode ==12&&resultCode ==RESULT_OK){
			if(SystemUtils.isNetworkConnected(OBDRepairRecordActivity.this)){
				list.clear();
				adapter.notifyDataSetChanged();
				start =0;
				end =9;
				getData();
			}
			else{
				myHandler.sendEmptyMessage(500);
			}
		}
	}
	private void getData() {
		// Without a network the flag is left unchanged and only the 500 reply is posted.
		if(!SystemUtils.isNetworkConnected(OBDRepairRecordActivity.this)){
			myHandler.sendEmptyMessage(500);
			return;
		}
		isRequesting =true;
			new Thread(){

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// start is read on the worker thread when the request is built. It only
					// changes after myHandler handles a success, so a second request cannot move
					// it mid-flight.
					String result = HttpRequestOBDClient.requestDisplayRecord(currentDevice.getDeviceId(), String.valueOf(start), String.valueOf(ROW_COUNT));
					if(result ==null){
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.no_data));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
					}
					else {
						try {
							JSONObject obj = new JSONObject(result);
							int CODE = obj.getInt("code");
							switch(CODE){
							case CODE_FAILURE:
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							case CODE_SUCCESS:
								// result.sum is the total row count and travels in msg.arg1, while
								// result.result is the page array. The id, address, particulars,
								// IMEI and datetime fields of each element become one
								// RepairRecord.
								msg.arg1 = obj.getJSONObject("result").getInt("sum");
								JSONArray  resArray = obj.getJSONObject("result").getJSONArray("result");
								// the records reach list, and the counters move, on the UI thread (CODE_SUCCESS)
								List<RepairRecord> page = new ArrayList<RepairRecord>();
								for(int i=0;i<resArray.length();i++){
									JSONObject resObj = resArray.getJSONObject(i);
									RepairRecord info = new RepairRecord();
									info.setId(resObj.getInt("id"));
									info.setAddress(resObj.getString("address"));
									info.setContent(resObj.getString("particulars"));
									info.setIMEI(resObj.getString("IMEI"));
									info.setDate(resObj.getString("datetime"));
									page.add(info);
								}
								msg.obj = page;
								msg.what = CODE_SUCCESS;
								break;
							// Any other server code is reported as a system error.
							default:
								msg.what = CODE_FAILURE;
								Bundle bundle2 = new Bundle();
								bundle2.putString("desc", getString(R.string.system_error));
								msg.setData(bundle2);
								break;
							}
						} catch (JSONException e) {
							// A malformed reply becomes CODE_FAILURE, with the exception text as
							// desc.
							e.printStackTrace();
							msg.what = CODE_FAILURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc", e.toString());
							msg.setData(bundle);
						}
						if (msg != null) {
							myHandler.sendMessage(msg);
						}
					}
				}
				
			}.start();
		}
	
	
	private void toastInfo(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics agent, paired with onPause.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
