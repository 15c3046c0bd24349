/*
 * Pages through the log entries of the user named in the "logInfo" extra, ROW_COUNT (20) at a
 * time. getShareInfoData starts a worker thread that calls HttpRequestLogClient.requestMyLog,
 * parses the JSON reply into LogInfo rows and posts CODE_SUCCESS, CODE_FAILURE or 500 to
 * myHandler. On the UI thread, myHandler appends the rows, advances pageNum, clears loading and
 * updates the footer. Scrolling to the footer asks for the next page while totalCount exceeds what
 * is loaded, and pull-to-refresh clears everything and reloads page 1. list and imgList stay
 * parallel: each LogInfo has the ImageSync for its photo URL at the same index, and
 * MylogListAdapter reads both.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ImageSync;
import com.garrivik.bean.LogInfo;
import com.garrivik.http.data.HttpRequestLogClient;
import com.eldatro.R;
import com.eldatro.adapter.MylogListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogHistoryActivity extends Activity implements View.OnClickListener {
	private Button backBtn;
	private PullToRefreshListview listView;
	private MylogListAdapter adapter;
	private List<LogInfo> list;
	private List<ImageSync> imgList;
	private String whoStr, orgUID, userKey;
	private SharedPreferences sp;
	private TextView who, foot_more;
	private View loadMoreView;
	private ProgressBar foot_progress;
	/**
	 * The last page appended to list; only the CODE_SUCCESS handler changes it, and onRefresh
	 * resets it.
	 */
	private int pageNum = 1;
	/**
	 * True while a next-page request is in flight, which blocks duplicate requests from later
	 * scroll events; every handler branch clears it.
	 */
	private boolean loading;
	private final int ROW_COUNT = 20;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Total number of entries reported by the server, written by the worker thread before it posts
	 * CODE_SUCCESS.
	 */
	private int totalCount = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_history);

		// getLocalInfo must run first because initViews uses whoStr, and initViews must precede
		// setAdapter because it creates list and imgList.
		getLocalInfo();
		initViews();
		setAdapter();
		setListeners();

		getShareInfoData(pageNum);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_history_back: {
			finish();
			break;
		}
		}
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.log_history_back);
		who = (TextView) findViewById(R.id.log_history_who);
		who.setText(whoStr + getString(R.string.is_histroy));
		listView = (PullToRefreshListview) findViewById(R.id.log_history_listview);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// The footer is added here, before setAdapter, which is the order older ListView versions
		// require.
		listView.addFooterView(loadMoreView);
		list = new ArrayList<LogInfo>();
		imgList = new ArrayList<ImageSync>();
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Example: with totalCount 45 and pageNum 2, 45 > 40, so page 3 is requested; with
				// totalCount 40 nothing more is fetched.
				if (totalCount > pageNum * ROW_COUNT && !loading) {
					boolean scrollEnd = false;
					try {
						// The scroll only counts as reaching the end when the footer is the last
						// visible row; any exception from the lookup counts as not at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}

					if (scrollEnd) {

						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						// pageNum is advanced only once the next page arrives
						loading = true;
						getShareInfoData(pageNum + 1);
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Both lists are cleared together so they stay the same length; without a network
				// the 500 branch ends the refresh instead.
				if (SystemUtils.isNetworkConnected(LogHistoryActivity.this)) {
					list.clear();
					imgList.clear();
					adapter.notifyDataSetChanged();
					pageNum = 1;
					getShareInfoData(pageNum);
				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
		});

	}

	private void getLocalInfo() {
		LogInfo info = (LogInfo) getIntent().getExtras()
				.getSerializable("logInfo");
		whoStr = info.getUsername();
		orgUID = info.getOrgUID();

		sp = getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		// The user key sent with every page request.
		userKey = sp.getString("userKey", "");
	}

	private void setAdapter() {
		adapter = new MylogListAdapter(this, list, imgList, listView);
		listView.setAdapter(adapter);
	}

	/**
	 * The parameter shadows the field: it is the page to fetch, and the field changes only when
	 * the handler applies the result.
	 */
	private synchronized void getShareInfoData(final int pageNum) {
		if (SystemUtils.isNetworkConnected(this)) {
			new Thread() {
				public void run() {
					super.run();
					String result = HttpRequestLogClient.requestMyLog(orgUID,
							pageNum, ROW_COUNT, userKey);
					System.out.println("log history " + result);
					// A null reply from the client is reported as "no data" instead of being
					// parsed.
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
							// Server code 2 means success and 4 means failure with a "desc" text;
							// any other code posts no message.
							switch (code) {
							case CODE_SUCCESS: {
								msg = new Message();
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("list");
								totalCount = obj.getJSONObject("result").getInt(
										"totalCount");
								LogInfo info;
								// the rows reach list and imgList on the UI thread (CODE_SUCCESS)
								List<LogInfo> rows = new ArrayList<LogInfo>();
								// Any missing key or wrong type in a row throws JSONException,
								// which drops the whole page and reports a connection error.
								for (int i = 0; i < resArray.length(); ++i) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									info = new LogInfo();

									info.setAddress(resObj.getString("address"));
									info.setContent(resObj.getString("content"));
									info.setId(resObj.getInt("id"));
									info.setLatitude(resObj
											.getDouble("latitude"));
									info.setLongitude(resObj
											.getDouble("longitude"));
									info.setOrgUID(resObj.getString("orgUID"));
									info.setPhoto_url_1(resObj
											.getString("photo_url_1"));
									info.setSource_channel(resObj
											.getString("source_channel"));
									info.setTitle(resObj.getString("title"));
									info.setUpdate_datetime(resObj
											.getString("update_datetime"));
									info.setUsername(resObj
											.getString("username"));
									info.setSex(resObj.getInt("sex"));

									rows.add(info);
								}

								msg.what = CODE_SUCCESS;
								msg.obj = rows;
								// arg1 carries the requested page, so pageNum advances only when
								// this page has arrived.
								msg.arg1 = pageNum;
								break;
							}
							case CODE_FAILURE: {
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							}

							}
							if (msg != null)
								myHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							// The fallback for a malformed reply is the same CODE_FAILURE path,
							// using the connection_error text.
							Message msg = myHandler.obtainMessage(CODE_FAILURE);
							Bundle bundle = new Bundle();
							bundle.putString("desc", getString(R.string.connection_error));
							msg.setData(bundle);
							myHandler.sendMessage(msg);
						}
					}
				}
			}.start();
		} else
			myHandler.sendEmptyMessage(500);
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case CODE_SUCCESS:
				// Rows are appended here on the UI thread, so the adapter never sees the lists
				// change outside this handler.
				pageNum = msg.arg1;
				loading = false;
				for (LogInfo info : (List<LogInfo>) msg.obj) {
					list.add(info);
					imgList.add(new ImageSync(info.getPhoto_url_1()));
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// Once everything is loaded (for example, 35 entries with pageNum 2 gives 35 ≤
				// 40), the footer stops its spinner and shows "all loaded".
				if (totalCount <= pageNum * ROW_COUNT) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}
				break;
			case CODE_FAILURE:
				loading = false;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			// 500 marks "no network", sent from onRefresh and getShareInfoData; the footer offers
			// a refresh again.
			case 500:
				loading = false;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				toastInfo(getResources().getString(
						R.string.no_connection_prompt));

				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 监听返回键
		// Only the first press finishes the screen; auto-repeat events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
