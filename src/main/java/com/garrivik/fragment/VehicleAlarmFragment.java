/*
 * Shows a paged list of vehicle alarms for the default device of the organisation stored in shared
 * preferences, fetched from a remote service ten rows at a time. onCreateView looks up that
 * device, builds the list and calls getData, which parses the JSON reply on a worker thread and
 * posts a Message to myHandler. myHandler runs on the main thread, applies the result to list,
 * start, end and totalCount, updates the footer, and clears isRequesting. Scrolling to the footer
 * loads the next page, pulling down resets paging and reloads, and a confirmed long press deletes
 * one entry through deleteData.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.VehicleAlarm;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpElectronFenceServiceClient;
import com.eldatro.R;
import com.eldatro.activity.obd.OBDShowPositionActivity;
import com.eldatro.adapter.VehicleAlarmAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleAlarmFragment extends Fragment implements OnClickListener {

	private Context context;
	private View view;
	private Button refreshBtn, backBtn;
	private String orgUID;
	private ObdDevice currentDevice;

	private VehicleAlarmAdapter adapter;
	private List<VehicleAlarm> list;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private TextView no_data;
	/**
	 * Paging window: start is the offset of the next row to request and end stays start +
	 * ROW_COUNT - 1, so after the first page start is 10 and end is 19.
	 */
	private final int ROW_COUNT = 10;
	private int totalCount = 0;
	private int start = 0, end = ROW_COUNT - 1;
	/**
	 * Blocks overlapping requests. It is set before a worker thread starts and cleared after every
	 * dispatched message, and a worker drops its result if it finds this false.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;
	/**
	 * Message codes that the worker threads, the timeout runnable and the offline branches send to
	 * myHandler.
	 */
	public static final int MSG_NETWORK_ERROR = 8000,MSG_TIME_OUT= 8001, MSG_EXCPTION = 8002, MSG_SUCCESS = 8003,
			MSG_FAILURE = 8004;
	public  static  final int MSG_DELETE_SUCCESS= 1;

	private ObdDataAdapter obdDBAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.vehicle_alarm, container, false);
		context = getActivity();
		SharedPreferences sp=context.getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
		orgUID=sp.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(context);
	    // currentDevice is read later by getData's worker thread and by the share check in
	    // showMenu.
	    currentDevice=obdDBAdapter.getDefalutDevice(orgUID);
		initViews();
		setListeners();
		setAdapter();
		// Paging is reset before the first load so a recreated view starts again from offset 0.
		start = 0;
		end = ROW_COUNT - 1;
		getData();
		return view;
	}

	private void setAdapter() {
		list = new ArrayList<VehicleAlarm>();
		adapter = new VehicleAlarmAdapter(context, list);
		listView.setAdapter(adapter);
	}

	private void initViews() {
		backBtn = (Button) view.findViewById(R.id.back_button);
		refreshBtn = (Button) view.findViewById(R.id.refresh_button);
		no_data = (TextView) view.findViewById(R.id.no_data);
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		// The footer is disabled so it does not act as a selectable row; its text and progress bar
		// only report paging state.
		loadMoreView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.listview_footer_obd, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}

	private void toastInfo(String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		OnItemClickListener onItemClickListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions are shifted down by one before indexing list, so position 3 opens
				// list.get(2); position 0 or anything past list.size(), such as the footer, is
				// ignored.
				arg2 = arg2 - 1;
				if (arg2 >= 0 && arg2 < list.size()) {
					Intent intent = new Intent(getActivity(),
							OBDShowPositionActivity.class);
					intent.putExtra("latitude", list.get(arg2).getLatitude());
					intent.putExtra("longitude", list.get(arg2).getLongitude());
					startActivity(intent);
				}
			}
		};
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				int pos = arg2 - 1;
				if (pos >= 0 && pos < list.size()) {
					showMenu(pos);
				}
				// The long press is reported as not consumed.
				return false;
			}
		});

		OnScrollListener onScrollListener = new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// More rows are loaded only when no request is running and the server total
				// exceeds the next offset, e.g. totalCount 25 with start 20 requests rows from
				// offset 20.
				if (!isRequesting && totalCount > start) {
					boolean isLastItem;
					try {
						// The footer counts as reached when its position equals the last visible
						// position; any exception here is treated as not reached.
						isLastItem = (view
								.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition());
					} catch (Exception e) {
						e.printStackTrace();
						isLastItem = false;
					}
					if (isLastItem) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		};
		listView.setOnScrollListener(onScrollListener);
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			public void onRefresh() {
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (SystemUtils.isNetworkConnected(context)) {
						// A refresh empties the list and rewinds paging so the reload starts from
						// the first page; when offline the list is left untouched and only the
						// error is shown.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	public void onClick(View p1) {
		switch (p1.getId()) {
		case R.id.back_button:
			((Activity) context).finish();
			
			break;
		
		}
	}

	private  void getData() {
		if (SystemUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// Any message dispatched by myHandler removes this callback, so MSG_TIME_OUT is sent
			// only if nothing arrives within 20 seconds.
			myHandler.postDelayed(timeout, 20 * 1000L);
			new Thread() { 
				public void run() {
					super.run();
					// The message defaults to MSG_FAILURE with a load-failure text, and stays that
					// way when the reply is empty.
					Message msg = new Message();
					msg.what=MSG_FAILURE;
					msg.obj = context.getString(R.string.load_failure);
					try {
						Thread.sleep(1000L);
					
						// Requests ROW_COUNT rows starting at the current start offset.
						String nr =HttpElectronFenceServiceClient.getCarAlarmList(currentDevice.getDeviceOrgUID(),orgUID, start, ROW_COUNT);
						if (!TextUtils.isEmpty(nr)) {
							JSONObject o = new JSONObject(nr);
							int code = o.getInt("code");
							// Code 2 carries result.sum as the server total and result.list as the
							// page; code 4 counts as success with no page, leaving obj a String so
							// the handler adds nothing; other codes pass result as the failure
							// text.
							if (code == 2) {
								JSONObject resultObj=o.getJSONObject("result");
								msg.arg1 = resultObj.getInt("sum");
								JSONArray resArray=resultObj.getJSONArray("list");
								List<VehicleAlarm> page = new ArrayList<VehicleAlarm>();
								for(int i=0;i<resArray.length();i++){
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
									// Coordinates are narrowed from double to float.
									item.setLatitude((float)resObj.getDouble("latitude"));
									item.setLongitude((float)resObj.getDouble("longitude"));
									page.add(item);
								}
								
								msg.obj = page;
								msg.what=MSG_SUCCESS;
							
							} else if (code == 4) {
								msg.what=MSG_SUCCESS;
							} else {
								msg.obj = o.getString("result");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a missing JSON key, becomes MSG_EXCPTION
						// carrying the exception itself.
						msg.obj=e;
						msg.what=MSG_EXCPTION;
					}
					// If isRequesting was cleared meanwhile, for example by the timeout message,
					// this late result is dropped.
					if (msg != null && isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}

	private void showMenu(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setMessage(context.getString(R.string.sure_delete_alarm_log));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface p1, int p2) {
				// Devices with getIsShare() equal to 1 refuse deletion and only show a toast.
				if(currentDevice.getIsShare()==1){
					toastInfo(context.getString(R.string.cannot_modify));
				}else{
					deleteData(pos);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void deleteData(final int position) {
		if (SystemUtils.isNetworkConnected(context)) {
			// No timeout is scheduled for a delete; the non-cancelable progress dialog stays until
			// myHandler dismisses it.
			isRequesting = true;
			getDefalutProgressDialog(context.getString(R.string.progress_deleteing), false);
			new Thread() { 
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what=MSG_FAILURE;
					msg.obj = context.getString(R.string.delete_failure);
					try {
						Thread.sleep(1000L);
						// The entry is read from list on the worker thread using the position
						// chosen at long-press time.
						String nr =HttpElectronFenceServiceClient.removeElectronFence(list.get(position).getOrgUID(),list.get(position).getTargetOrgUID(),list.get(position).get_id());
						if (!TextUtils.isEmpty(nr)) {
							JSONObject o = new JSONObject(nr);
							int code = o.getInt("code");
							if (code == 2) {
								// arg1 carries the position so the handler removes the same row.
								msg.arg1 = position;
								msg.what=MSG_DELETE_SUCCESS;	
							} else{
								// Failure text comes from desc here, unlike getData, which reads
								// result.
								msg.obj = o.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=MSG_EXCPTION; 
					}
					if (msg != null && isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}

	private void getDefalutProgressDialog(String message,
			boolean cancelable) {
		// The dialog is stored in the field so the next dispatched message dismisses and clears
		// it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message first gets the shared
	 * cleanup of cancelling the timeout and dismissing any progress dialog.
	 */
	final private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case MSG_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo(context.getString(R.string.no_connection_prompt));
				break;
			case MSG_TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo(context.getString(R.string.connection_timeout));
				break;
			case MSG_SUCCESS:
				// Only a List payload advances paging, so a code 4 reply or an empty page still
				// refreshes the empty view without moving start.
				if (msg.obj instanceof List) {
					totalCount = msg.arg1;
					list.addAll((List<VehicleAlarm>) msg.obj);
					// Slides the window one page: with end 9, start becomes 10 and end 19.
					start = end + 1;
					end += ROW_COUNT;
				}
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					no_data.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					no_data.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(context.getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// The footer keeps showing loading while rows remain beyond start; otherwise it
				// reports everything loaded.
				if (totalCount > start) {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				} else {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}
				break;
			case MSG_EXCPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Shows the exception's string form after an error prefix.
				toastInfo("error:"+(Exception) msg.obj);
				break;
			case MSG_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toastInfo((String) msg.obj);
				break;
			case MSG_DELETE_SUCCESS:
				// A removal shifts everything on the server down by one, so start, end and
				// totalCount each drop by one; with start 10 the next page then begins at 9.
				start--;
				end--;
				totalCount--;
				list.remove(msg.arg1);
				adapter.notifyDataSetChanged();
				toastInfo(context.getString(R.string.delete_success));
				break;
			}
			// Cleared after every message, including network error and timeout, which lets any
			// later worker result be dropped.
			isRequesting = false;
		}
	};

	/**
	 * Posted with a 20 second delay by getData; it turns a missing reply into MSG_TIME_OUT.
	 */
	private final Runnable timeout = new Runnable() {
		public void run () {
			Message msg = new Message();
			msg.what=MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};
}
