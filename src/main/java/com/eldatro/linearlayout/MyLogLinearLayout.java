/*
 * Shows the user's own log entries in a pull-to-refresh list that is filled page by page from the
 * server, ten rows per request. It also lets the user delete an entry through a long-press context
 * menu and opens a screen for writing a new entry. onCreate must run first, because it finds the
 * views, reads orgUID and userKey, binds the adapter to list and imgList, and requests page 1.
 * Network calls run on worker threads. Each worker posts its changes to list and imgList to the UI
 * thread through myHandler, then sends a numbered message that refreshes the adapter, the footer
 * and the toasts. pageNum, totalCount and loading decide when scrolling to the footer asks for
 * another page.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.eldatro.adapter.MylogListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLogLinearLayout extends wztLinearLayout implements
		View.OnClickListener {

	private Context mContext;
	private SharedPreferences sp;
	private Button writeLog;
	private PullToRefreshListview listView;
	private List<LogInfo> list;
	private List<ImageSync> imgList;
	private MylogListAdapter adapter;
	private Spinner sp1;
	private ProgressBar content_progress;
	private View loadMoreView;
	private ProgressBar foot_progress;
	private TextView foot_more;

	private String orgUID;
	private String userKey;

	/**
	 * Index into list of the last long-pressed row, set by MyListLongClickListener. It can be -1
	 * or past the end, and onCreateContextMenu screens those values out.
	 */
	private int selectedId;

	/**
	 * Last page whose rows have been appended, starting at 1. It is changed only on the UI thread,
	 * after a page arrives.
	 */
	private int pageNum = 1;
	/**
	 * True while a next-page request is pending, so repeated scroll events start only one. It is
	 * cleared by the success post and by handler cases 4, 444 and 500.
	 */
	private boolean loading;
	/**
	 * Page size sent to the server, also used with pageNum to tell whether rows remain. With
	 * totalCount 25, pages 1 and 2 hold 20 rows, so a third page is fetched; after page 3 the
	 * footer reads all loaded.
	 */
	private final int ROW_COUNT = 10;
	/**
	 * Server reply codes read from the "code" field; the handler message numbers sent for them use
	 * the same values.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Row total reported by the server, rewritten from the worker thread on each successful page.
	 */
	private int totalCount = 0;

	public MyLogLinearLayout(Context context) {
		super(context);
	}
	
	public MyLogLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Context ctx) {
		this.mContext = ctx;

		initViews();
		getLocalInfo();
		setAdapter();
		getShareInfoData(pageNum);
		setContextMenu();
		setListeners();
	}

	private void setAdapter() {
		adapter = new MylogListAdapter(mContext, list, imgList, listView);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);
	}

	@Override
	public void onRestart() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			adapter.notifyDataSetChanged();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	@Override
	public void onUpdate() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			adapter.notifyDataSetChanged();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Registering the list with the host activity makes a long press open the menu built in
	 * onCreateContextMenu. mContext must be an Activity for the cast to work.
	 */
	private void setContextMenu() {
		((Activity) mContext).registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Menu items are added only when selectedId points into list, so a press outside the data
		// rows offers nothing to delete.
		if (selectedId >= 0 && selectedId < list.size()) {
			menu.setHeaderTitle(R.string.operate);
			menu.add(1, 1, 1, R.string.delete);
			menu.add(1, 2, 2, R.string.btn_cancel);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		// Item 1 is delete; cancel (item 2) and any other id go straight to the superclass.
		if (1 == itemid) {
			// 删除当前项记录
			if (list.size() > 0) {
				new Thread() {
					@Override
					public void run() {
						// The entry is identified to the server by its stored id, not by its
						// position in list.
						String result = HttpRequestLogClient
								.requestDeleteMyLog(
										list.get(selectedId).getId(), orgUID,
										userKey);
						Message msg;
						// A reply that is not JSON is only printed, and no message reaches the
						// handler.
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							msg = null;
							switch (code) {
							case CODE_SUCCESS:
								// list and imgList are parallel: index i in imgList holds the
								// image for entry i in list. Both must be removed at the same
								// index (on the UI thread) to keep them aligned.
								myHandler.post(new Runnable() {
									public void run() {
										list.remove(selectedId);
										imgList.remove(selectedId);
									}
								});
								// Message 2 is queued after the removal runnable, so the UI thread
								// removes the row before the adapter refresh.
								msg = new Message();
								msg.what = 2;
								break;
							case CODE_FAILURE:
								msg = new Message();
								Bundle bundle = new Bundle();
								// The server's text travels under "desc" so that handler case 4
								// can show it in a toast.
								bundle.putString("desc", obj.getString("desc"));
								msg.what = 4;
								msg.setData(bundle);
								break;
							default:
								break;
							}
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
		// The superclass result is returned for every item, including delete.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode, Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onKeyDown() {
		super.onKeyDown();
	}

	private void initViews() {
		writeLog = (Button) findViewById(R.id.mylog_write);
		listView = (PullToRefreshListview) findViewById(R.id.wzt_mylog_list);

		// The footer is inflated once and serves both as the load-more indicator and as the
		// end-of-list marker.
		loadMoreView = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		list = new ArrayList<LogInfo>();
		imgList = new ArrayList<ImageSync>();
	}

	// 设置更新监听器
	private void setListeners() {
		writeLog.setOnClickListener(this);
		listView.setOnItemLongClickListener(new MyListLongClickListener());
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// A page is requested only when the server reports more rows than the loaded pages
				// hold and no request is pending. For example, totalCount 15 after page 1 (10
				// rows) qualifies.
				if (totalCount > pageNum * ROW_COUNT && !loading) {
					boolean scrollEnd = false;
					try {
						// The end is reached when the footer is the last visible item; any
						// exception here counts as not at the end.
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
						// The next page is passed to getShareInfoData as its page argument;
						// pageNum is advanced only once that page arrives.
						loading = true;
						final int nextPage = pageNum + 1;
						new Thread() {
							@Override
							public void run() {
								getShareInfoData(nextPage);
							}
						}.start();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Forwards each scroll to the list's own onScroll, since this listener replaces
				// the one the list would otherwise get.
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		listView
				.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Both lists are emptied and redrawn before page 1 is requested again, so
						// old rows never mix with the new first page.
						if (SystemUtils.isNetworkConnected(mContext)) {
							list.clear();
							imgList.clear();
							adapter.notifyDataSetChanged();
							pageNum = 1;
							new Thread() {
								@Override
								public void run() {
									getShareInfoData(pageNum);
								}
							}.start();
						} else {
							myHandler.sendEmptyMessage(500);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.mylog_write:
			// 增加一条日志;
			Intent intent = new Intent(mContext, WriteMicroBlog.class);
			((Activity) mContext).startActivityForResult(intent, 110);
			break;
		}
	}

	// 获取分享信息
	private synchronized void getShareInfoData(final int pageNum) {
		if (SystemUtils.isNetworkConnected(mContext)) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					String result = HttpRequestLogClient.requestMyLog(orgUID,
							pageNum, ROW_COUNT, userKey);
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							if (obj != null) {
								int code = obj.getInt("code");
								Message msg = null;
								JSONArray resArray = null;
								JSONObject resObj = null;
								switch (code) {
								case CODE_SUCCESS:
									msg = new Message();
									resArray = obj.getJSONObject("result")
											.getJSONArray("list");

									totalCount = obj.getJSONObject("result").getInt("totalCount");
									// Rows are parsed into a local list and appended on the UI
									// thread, so the adapter's lists are changed only there. A
									// missing key in any row throws, which drops the whole page
									// and sends 444.
									final List<LogInfo> rows = new ArrayList<LogInfo>();
									for (int i = 0; i < resArray.length(); i++) {
										resObj = resArray.getJSONObject(i);
										LogInfo info = new LogInfo();
										info.setAddress(resObj
												.getString("address"));
										info.setContent(resObj
												.getString("content"));
										info.setId(resObj.getInt("id"));
										info.setLatitude(resObj
												.getDouble("latitude"));
										info.setLongitude(resObj
												.getDouble("longitude"));
										info.setOrgUID(resObj
												.getString("orgUID"));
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
									myHandler.post(new Runnable() {
										public void run() {
											// Sets pageNum to the page actually appended; for
											// example, when page 2 arrives, pageNum becomes 2.
											MyLogLinearLayout.this.pageNum = pageNum;
											loading = false;
											for (LogInfo info : rows) {
												list.add(info);
												// One ImageSync per row keeps imgList aligned index
												// for index with list.
												imgList.add(new ImageSync(info.getPhoto_url_1()));
											}
										}
									});
									// Sent after the append runnable was posted, so the handler's
									// refresh sees the new rows.
									msg.what = 2;
									break;
								case CODE_FAILURE:
									msg = new Message();
									msg.what = 4;
									Bundle bundle = new Bundle();
									bundle.putString("desc",
											obj.getString("desc"));
									msg.setData(bundle);
									break;
								default:
									break;
								}
								if (msg != null) {
									myHandler.sendMessage(msg);
								}
							} else {
								myHandler
										.sendEmptyMessage(444);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(444);
						}
					} else {
						// An empty reply produces two messages: case 4 clears loading and shows
						// the bad-connection text, then case 1001 puts that text in the footer.
						Message msg = new Message();
						msg.what = 4;
						Bundle bundle = new Bundle();
						bundle.putString("desc", mContext.getString(R.string.bad_connection));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
						myHandler.sendEmptyMessage(1001);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	/**
	 * Message codes used here: 2 rows loaded or deleted, 4 failure with "desc" in the data bundle,
	 * 1001 bad connection, 444 unparsable or malformed reply, 500 no network. Workers post these messages
	 * instead of touching views themselves.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 2:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(mContext
						.getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// set progressbar invisible and the text foot_more->"end"
				if (totalCount <= pageNum * ROW_COUNT) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				} else {
					// More rows remain, so if the footer is already visible its prompt is reset
					// and the next scroll can ask for another page.
					boolean scrollEnd = false;
					try {
						if (listView.getPositionForView(loadMoreView) == listView
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText(R.string.pull_to_rerefresh);
					}
				}
				break;
			case 4:
				loading = false;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			// bad connection
			case 1001:
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.bad_connection);
				break;
			// http connection error
			case 444:
				loading = false;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(mContext.getResources().getString(
						R.string.connection_error));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			// no network
			case 500:
				loading = false;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(mContext.getResources().getString(
						R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			default:
				break;
			}
		}
	};

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	class MyListLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// The adapter position is shifted down by one to index list. Returning false lets the
			// long press go on to open the context menu.
			selectedId = arg2 - 1;
			return false;
		}
	}

	private void getLocalInfo() {
		// orgUID and userKey default to empty strings when absent, and both are sent with every
		// request.
		sp = mContext.getSharedPreferences("www.weizhitong.com", 0);
		orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	/**
	 * Lets the host start a refresh exactly as a pull on the list would.
	 */
	public void onRefresh() {
		listView.clickRefresh();
	}
}
