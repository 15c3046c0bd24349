/*
 * Shows a paged list of log entries fetched from a server, with pull-to-refresh and a footer that
 * loads the next page when it scrolls into view. onCreate wires the views, reads orgUID and
 * userKey from shared preferences, builds the adapter over list and imgList, and requests page 1.
 * getShareInfoData runs the HTTP request and JSON parsing on a worker thread and reports back only
 * through myHandler messages, which change the lists, pageNum, loading and the footer on the UI
 * thread. pageNum is the last page loaded, loading blocks a second load-more while one is in
 * flight, and the server's totalCount decides whether more pages exist.
 */
package com.eldatro.linearlayout;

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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ImageSync;
import com.garrivik.bean.LogInfo;
import com.garrivik.http.data.HttpRequestLogClient;
import com.eldatro.R;
import com.eldatro.activity.mylog.WriteMicroBlog;
import com.eldatro.adapter.DybaUpdateListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DybaUpdateLinearLayout extends Activity implements
		View.OnClickListener {

	private PullToRefreshListview dybaupdate_list = null;

	private SharedPreferences sp;

	private DybaUpdateListAdapter dybaupdatelistapt;

	private Spinner sp1;

	private List<LogInfo> list;
	private List<ImageSync> imgList;

	private String orgUID;
	private String userKey;

	private Button backBtn;
	private Button writeLog;

	/* 下拉 */
	private int selectedId;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	/**
	 * Last page appended; starts at 1 and is set only from a CODE_SUCCESS reply or reset by a
	 * refresh.
	 */
	private int pageNum = 1;
	/**
	 * True from a load-more request until a reply message clears it, so scrolling cannot start
	 * overlapping page requests.
	 */
	private boolean loading;
	/**
	 * Page size sent to the server, also used with pageNum to tell whether more rows remain.
	 */
	private final int ROW_COUNT = 10;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Total rows reported by the server; it stays 0 until the first success, so load-more stays
	 * off until then.
	 */
	private int totalCount = 0;
	private ProgressBar content_progress;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.wzt_dtgx);
		initViews();
		getLocalInfo();
		initGetData();
		setAdapter();
		setListeners();
		getShareInfoData(pageNum);
	}

	private void initViews() {
		dybaupdate_list = (PullToRefreshListview) findViewById(R.id.wzt_dtgx_list);
		loadMoreView = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		dybaupdate_list.addFooterView(loadMoreView);// 加载底部View，必须在setAdapter前
		list = new ArrayList<LogInfo>();
		imgList = new ArrayList<ImageSync>();
		writeLog = (Button) findViewById(R.id.mylog_write);
		backBtn = (Button) findViewById(R.id.mylog_back);

	}

	private void setAdapter() {
		dybaupdate_list.setAdapter(dybaupdatelistapt);
		dybaupdate_list.setItemsCanFocus(true);
	}

	private void initGetData() {
		dybaupdatelistapt = new DybaUpdateListAdapter(this, list,
				imgList, dybaupdate_list);
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		writeLog.setOnClickListener(this);
		dybaupdate_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				dybaupdate_list.onScrollStateChanged(view, scrollState);
				// Example with ROW_COUNT 10 and totalCount 25: at pageNum 1 or 2 more rows remain
				// (25 > 10, 25 > 20), and at pageNum 3 they do not (25 <= 30).
				if (totalCount > pageNum * ROW_COUNT && !loading) {
					// load the next page once the footer view is the last visible item
					boolean loadMore = false;
					try {
						// Any exception here is swallowed and leaves loadMore false.
						loadMore = (view.getPositionForView(loadMoreView) == (view
								.getLastVisiblePosition()));
					} catch (Exception e) {
					}
					if (loadMore) {
						// pageNum is advanced only once the next page arrives
						loading = true;
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getShareInfoData(pageNum + 1);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				dybaupdate_list.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		});

		dybaupdate_list
				.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Clears both lists together so their positions stay aligned, then resets
						// to page 1 and refetches; without a network the rows are kept and message
						// 500 ends the refresh.
						if (SystemUtils
								.isNetworkConnected(DybaUpdateLinearLayout.this)) {
							list.clear();
							imgList.clear();
							dybaupdatelistapt.notifyDataSetChanged();
							pageNum = 1;
							// getShareInfoData starts its own worker thread, so this thread only
							// makes that call.
							new Thread() {
								public void run() {
									getShareInfoData(pageNum);
								};
							}.start();
						} else {
							myHandler.sendEmptyMessage(500);
						}
					}
				});

	}
	
	private void toastInfo(String str) {
		Toast.makeText(DybaUpdateLinearLayout.this, str, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Message ids: 444 means the response parsed to no object or a malformed one, 500 no network,
	 * 1001 empty response, and 2/4 are the server codes.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// super runs first, then the switch on msg.what; every list and footer change happens
			// here on the UI thread.
			super.dispatchMessage(msg);

			switch (msg.what) {
			case 444:
				loading = false;
				dybaupdatelistapt.notifyDataSetChanged();
				dybaupdate_list.onRefreshComplete();
				toastInfo(getResources().getString(R.string.connection_error));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 500:
				loading = false;
				dybaupdatelistapt.notifyDataSetChanged();
				dybaupdate_list.onRefreshComplete();

				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;

			case CODE_SUCCESS:
				// The page number comes from the request, so pageNum advances only when that page
				// actually arrives.
				pageNum = msg.arg1;
				loading = false;
				for (LogInfo info : (List<LogInfo>) msg.obj) {
					list.add(info);
					// One ImageSync per row keeps imgList index-aligned with list for the adapter.
					imgList.add(new ImageSync(info.getPhoto_url_1()));
				}
				dybaupdatelistapt.notifyDataSetChanged();
				dybaupdate_list.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// The footer switches to all loaded once pageNum * ROW_COUNT reaches totalCount.
				if (totalCount <= pageNum * ROW_COUNT) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}
				break;
			case CODE_FAILURE:
				// The footer text and spinner are left as they are in this case.
				loading = false;
				dybaupdatelistapt.notifyDataSetChanged();
				dybaupdate_list.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			case 1001:
				// Always sent right after a CODE_FAILURE for an empty reply, which has already
				// cleared loading.
				dybaupdate_list.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.bad_connection);
				break;
			}
		}
	};

	/**
	 * Fetches one page of ROW_COUNT rows for orgUID on a new thread and turns the reply into
	 * handler messages. Code 2 carries the parsed rows and the requested page, code 4 the server's
	 * desc, and a JSON error gives 444. A null or empty reply gives CODE_FAILURE followed by 1001,
	 * and any other code sends no message.
	 */
	private synchronized void getShareInfoData(final int pageNum) {
		if (SystemUtils.isNetworkConnected(DybaUpdateLinearLayout.this)) {
			new Thread() {
				public void run() {
					super.run();

					String result = HttpRequestLogClient.requestOtherLog(orgUID,
							null, pageNum, ROW_COUNT, userKey);

					Log.i("robin", "result is " + result);

					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							if (obj != null) {
								int code = obj.getInt("code");
								Message msg = null;
								switch (code) {
								case CODE_SUCCESS:
									msg = new Message();
									JSONArray resArray = obj.getJSONObject(
											"result").getJSONArray("list");
									// totalCount is written here on the worker thread, before the
									// message that lets the UI thread read it.
									totalCount = obj
											.getJSONObject("result").getInt(
													"totalCount");
									// the rows reach list and imgList on the UI thread (CODE_SUCCESS)
									List<LogInfo> rows = new ArrayList<LogInfo>();
									for (int i = 0; i < resArray.length(); i++) {
										JSONObject resObj = resArray
												.getJSONObject(i);
										LogInfo info = new LogInfo();
										info.setAddress(resObj.getString("address"));
										info.setContent(resObj.getString("content"));
										info.setOrgUID(resObj.getString("orgUID"));
										info.setPhoto_url_1(resObj.getString("photo_url_1"));
										info.setUpdate_datetime(resObj.getString("update_datetime"));
										info.setUsername(resObj.getString("username"));
										info.setSex(resObj.getInt("sex"));
										rows.add(info);
										Log.i("robin", "photo_url "+resObj.getString("photo_url_1"));
									}
									msg.what = CODE_SUCCESS;
									msg.obj = rows;
									msg.arg1 = pageNum;
									break;
								case CODE_FAILURE:
									msg = new Message();
									msg.what = CODE_FAILURE;
									Bundle bd = new Bundle();
									bd.putString("desc", obj.getString("desc"));
									msg.setData(bd);
									break;
								}
								if (msg != null)
									myHandler.sendMessage(msg);
							} else {
								myHandler.sendEmptyMessage(444);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(444);
						}
					}else {
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bd = new Bundle();
						bd.putString("desc", getString(R.string.bad_connection));
						msg.setData(bd);
						myHandler.sendMessage(msg);
						myHandler.sendEmptyMessage(1001);
					}

				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	private void getLocalInfo() {
		// Preferences are read with mode 0 (private); missing keys give empty strings, which are
		// passed to the request as they are.
		sp = getSharedPreferences("www.weizhitong.com", 0);
		orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mylog_back:
			finish();
			break;
		// Write opens WriteMicroBlog with request code 110.
		case R.id.mylog_write:
			Intent intent = new Intent(this, WriteMicroBlog.class);
			startActivityForResult(intent, 110);
			break;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) finishes; held-key repeats go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
