/*
 * Shows a paged list of vehicle alarms for the organisation UID read from private preferences. It
 * loads more rows when the footer scrolls into view and reloads from the first row on
 * pull-to-refresh. getData and deleteData each run their HTTP call on a worker thread and report
 * back by sending a Message to myHandler, which updates the list, the paging counters and the
 * footer on the UI thread. The isRequesting flag is set before each request and cleared by
 * myHandler, so only one load runs at a time, and a 20-second timeout runnable ends a load whose
 * reply has not arrived. A long press offers to delete an alarm, and a tap opens the alarm's
 * position on a map.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.VehicleAlarm;
import com.garrivik.http.data.HttpElectronFenceServiceClient;
import com.eldatro.R;
import com.eldatro.adapter.VehicleAlarmAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleAlarmActivity extends Activity implements View.OnClickListener {
	private Button backBtn;
	private Button refreshBtn;
	private TextView no_data;
	private PullToRefreshListview listView;
	private VehicleAlarmAdapter adapter;
	private android.app.ProgressDialog dialog;
	private String orgUID;
	private View view;
	/**
	 * Page size: every fetch asks the server for this many rows, starting at start.
	 */
	private final int ROW_COUNT=20;
	/**
	 * Total number of alarms reported by the server in the last successful page; load-more is
	 * offered only while it exceeds start.
	 */
	private int totalCount=0;
	/**
	 * start is the offset of the next page to request and end is its last row; after each page
	 * both advance by ROW_COUNT, so 0..19 becomes 20..39.
	 */
	private int start=0,end=ROW_COUNT-1;
	private List<VehicleAlarm> list;
	/**
	 * True from the moment a request is issued until myHandler handles its reply, timeout or
	 * error; it blocks a second load and makes the worker thread drop a reply that arrives after
	 * the timeout.
	 */
	private boolean isRequesting=false;
	public final static int MSG_NETWORK_ERROR=8000;
	public final static int MSG_TIME_OUT=8001;
	public final static int MSG_EXCPTION=8002;
	public final static int MSG_SUCCESS=8003;
	public final static int MSG_FAILURE=8004;
	/**
	 * MSG_DELETE_SUCCESS carries the removed row index in arg1.
	 */
	public static final int MSG_DELETE_SUCCESS=1;
	/**
	 * Footer row whose text and spinner show the loading, all-loaded or retry state; when it
	 * becomes the last visible position, scrolling triggers the next page.
	 */
	private View loadMoreView;  
	private TextView foot_more; 
	private ProgressBar foot_progress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_alarm);
		// If the preference is missing, an empty UID is sent to the server as is.
		orgUID = getSharedPreferences("www.weizhitong.com",
				MODE_PRIVATE).getString("orgUID", "");
		initViews();
		setListeners();
		setAdapter();
		getData();
		cancelNotifiy();
	}
	
	private void setAdapter(){
		list=new ArrayList<VehicleAlarm>();
		adapter=new VehicleAlarmAdapter(this,list);
		listView.setAdapter(adapter);
	}

	private void initViews(){
		backBtn=(Button)findViewById(R.id.back_button);
		refreshBtn=(Button)findViewById(R.id.refresh_button);
		no_data=(TextView)findViewById(R.id.no_data);
		listView=(PullToRefreshListview)findViewById(R.id.listView);
		loadMoreView=this.getLayoutInflater().inflate(R.layout.listview_footer_obd,null);
		// The footer is disabled so that clicks on it do nothing; the item listeners also check
		// the position against the list bounds.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);  
		foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}
	
    private void toastInfo(String info){
    	Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		cancelNotifiy();
		if (!isRequesting) {
			getData();
		}
		super.onNewIntent(intent);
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
	
	private void setListeners(){
		backBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the pull-to-refresh header takes the first position
				position--;
				if (position>=0&&position<list.size()) {
					Intent intent = new Intent(getApplicationContext(), OBDShowPositionActivity.class);
					intent.putExtra("latitude", list.get(position)
							.getLatitude());
					intent.putExtra("longitude", list.get(position)
							.getLongitude());
					startActivity(intent);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				// The same header offset as in the tap handler applies, so list position 1 maps to
				// index 0.
				pos--;
				if(pos>=0&&pos<list.size()){
					 showMenu(pos);
					 return true;
				}
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {  
            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
            	listView.onScrollStateChanged(view, scrollState);
                // Loads only while no request is running and the server reports more rows than
                // already requested; with a sum of 45, start is 60 after the third page and no
                // more loads happen.
                if(!isRequesting&&totalCount>start){
                	boolean canLoadMore=false;
                	try {
						// Any exception here is logged and treated as the footer not being
						// reached.
						if (view.getPositionForView(loadMoreView) == view  
								.getLastVisiblePosition())  
							canLoadMore=true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(canLoadMore){
						foot_more.setText(R.string.loading);  
						foot_progress.setVisibility(View.VISIBLE);
						getData();  
                	}
                }
            }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
    
        });  
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener(){
			public void onRefresh() {
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (SystemUtils.isNetworkConnected(VehicleAlarmActivity.this)) {
						// Resetting the list and the paging window makes getData fetch the first
						// page again instead of appending the next one.
						list.clear();
						start=0;
						end=ROW_COUNT-1;
						getData();
					} else {
						// Without a connection, the network-error message still closes the refresh
						// header and shows the retry footer.
						myHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	private void getData() {
		if (SystemUtils.isNetworkConnected(this)) {
			isRequesting=true;
			// The timeout is scheduled before the thread starts, and myHandler removes it when any
			// reply arrives; if it fires first, it ends the request, so the later reply is dropped
			// at the isRequesting check.
			myHandler.postDelayed(timeout, 20000L);
			new Thread(){
				public void run() {
					super.run();
					Message msg=new Message();
					// The message starts as a failure with the generic text; an empty response
					// keeps that text, and an unknown code replaces it with the server's result
					// string.
					msg.what=MSG_FAILURE;
					msg.obj=getString(R.string.load_failure);
					try {
						// Waits one second before calling the server.
						Thread.sleep(1000);
						String result=HttpElectronFenceServiceClient.getCarAlarmListByUser(orgUID, start, ROW_COUNT);
						if (!TextUtils.isEmpty(result)) {
							JSONObject resultObj=new JSONObject(result);
							int code=resultObj.getInt("code");
							// Code 2 carries a page: arg1 gets the total count from "sum" and obj
							// gets the parsed alarms.
							if (code==2) {
								JSONObject resultResObj=resultObj.getJSONObject("result");
								msg.arg1=resultResObj.getInt("sum");
								JSONArray resArray=resultResObj.getJSONArray("list");
								ArrayList<VehicleAlarm> items=new ArrayList<VehicleAlarm>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj=resArray.getJSONObject(i);
									VehicleAlarm item=new VehicleAlarm();
									item.set_id(resObj.getInt("id"));
									item.setOrgUID(resObj.getString("orgUID"));
									item.setTargetOrgUID(resObj.getString("target_orgUID"));
									item.setDeviceName(resObj.getString("device_name"));
									item.setDeviceType(resObj.getString("decice_type"));
									item.setAlarmType(resObj.getString("alarmType"));
									item.setAlarmTime(resObj.getString("alarmtime"));
									item.setLocationTime(resObj.getString("pointtime"));
									item.setLatitude((float) resObj.getDouble("latitude"));
									item.setLongitude((float) resObj.getDouble("longitude"));
									items.add(item);
								}
								msg.obj=items;
								msg.what=MSG_SUCCESS;
							}else if(code==4){
								// Code 4 counts as success with no rows; obj stays a String, so
								// myHandler leaves the list and counters alone and only updates
								// the empty view and the footer.
								msg.what=MSG_SUCCESS;
							}else{
								msg.obj=resultObj.getString("result");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=MSG_EXCPTION;
					}
					// Skipped once a timeout has cleared isRequesting, so a late page is never
					// appended.
					if(msg!=null&&isRequesting){
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		}else{
			myHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}
	
	/**
	 * Every message except the timeout callback itself ends the current request. It cancels the pending timeout, closes the progress
	 * dialog, and finally clears isRequesting.
	 */
	private final Handler myHandler = new Handler(){
    	@Override
    	public void dispatchMessage(Message msg) {
    		// super runs the timeout Runnable when this message is its posted callback; that
    		// runnable only queues MSG_TIME_OUT, so the early return leaves the request open until
    		// that message is handled.
    		super.dispatchMessage(msg);
    		if (msg.getCallback()==timeout) {
    			return;
    		}
    		removeCallbacks(timeout);
    		if(dialog!=null){
    			dialog.dismiss();
    			dialog=null;
    		}
    		switch (msg.what) {
			case MSG_DELETE_SUCCESS:
				// A deleted row moves the server's remaining rows up by one, so the next-page
				// offset and the total both drop by one; a start of 20 becomes 19, and the row
				// that moved into place 19 is not skipped.
				start=start-1;
				end=end-1;
				totalCount=totalCount-1;
				list.remove(msg.arg1);
				adapter.notifyDataSetChanged();
				toastInfo(getString(R.string.delete_success));
				break;
			case MSG_SUCCESS:
				if(msg.obj instanceof List){
					// On a page, totalCount takes the new sum and the window moves on to the next
					// ROW_COUNT rows.
					totalCount=msg.arg1;
					list.addAll((List<VehicleAlarm>)msg.obj);
					start=end+1;
					end+=ROW_COUNT;
				}
				// After an empty page, or code 4 on the first page, the list stays empty and the
				// no-data text takes its place.
				if(list.size()==0){
					listView.setVisibility(View.GONE);
					no_data.setVisibility(View.VISIBLE);
				}else{
					listView.setVisibility(View.VISIBLE);
					no_data.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				// The footer shows all loaded once start reaches the total; a sum of 15 after one
				// page gives a start of 20.
				if (totalCount<=start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}else{
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				break;
			case MSG_EXCPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo("error:"+((Exception)msg.obj).toString());
				break;
			case MSG_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo(getString(R.string.no_connection_prompt));
				break;
			case MSG_TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still true when the timer fired, because it is cleared only at
				// the end of this method.
				if (isRequesting) {
					toastInfo(getString(R.string.connection_timeout));
				}
				break;
			case MSG_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo((String)msg.obj);
				break;
			default:
				break;
    		}
			// Cleared after every handled message, including delete results and network errors.
			isRequesting=false;
    	}
    };
	/**
	 * Handling the timeout message.
	 */
	private final Runnable timeout=new Runnable() {
		// Runs on the UI thread through myHandler's postDelayed and turns the timeout into a
		// MSG_TIME_OUT message, so it takes the common end-of-request path.
		public void run() {
			Message msg=new Message();
			msg.what=MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		};
	};
	/**
	 * pos is already a list index; confirming the dialog starts deleteData for that row.
	 */
	private void showMenu(final int pos){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sure_delete_alarm_log));
		builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteData(pos);
					}});
		builder.setNegativeButton(R.string.cancel,null);
		builder.show();
	}
	
	private void deleteData(final int position) {
		if (SystemUtils.isNetworkConnected(this)) {
			// No timeout is scheduled here; the non-cancellable progress dialog stays until
			// myHandler dismisses it on the reply.
			isRequesting=true;
			getDefalutProgressDialog(getString(R.string.progress_deleteing),
					false);
			new Thread(){
				public void run() {
					super.run();
					Message msg=new Message();
					msg.what=MSG_FAILURE;
					msg.obj=getString(R.string.delete_failure);
					try {
						Thread.sleep(1000);
						// The alarm to remove is identified by its orgUID, target orgUID and id,
						// read from the list row at position.
						String result=HttpElectronFenceServiceClient.removeElectronFence(list.get(position).getOrgUID(),list.get(position).getTargetOrgUID(), list.get(position).get_id());
						if (!TextUtils.isEmpty(result)) {
							JSONObject resultObj=new JSONObject(result);
							int code=resultObj.getInt("code");
							if (code==2) {
								// The row index goes back in arg1 so that myHandler removes the
								// same entry.
								msg.arg1=position;
								msg.what=MSG_DELETE_SUCCESS;
							}else{
								// For other codes the toast shows the server's "desc" text.
								msg.obj=resultObj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=MSG_EXCPTION;
					}
					// The delete dialog cannot be cancelled and has no timeout, so its reply is always
					// delivered.
					myHandler.sendMessage(msg);
					
				};
			}.start();
		}else{
			myHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}
	
	/**
	 * Stores the dialog in a field so that myHandler can dismiss it; cancelling, possible only
	 * when cancelable is true, clears isRequesting.
	 */
	private void getDefalutProgressDialog(String message,boolean cancelable){
		dialog=new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
        		isRequesting=false;
        	}
        });
        dialog.show();
	}

	/**
	 * Removes the notification posted with id 1001, if one is showing.
	 */
	private void cancelNotifiy(){
		NotificationManager notifiMgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notifiMgr.cancel(1001);
	}
}
