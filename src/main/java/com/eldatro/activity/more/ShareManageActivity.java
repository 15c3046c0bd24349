/*
 * Shows the share records of the signed-in organisation as a paged list with pull-to-refresh,
 * scroll-to-end loading and long-press deletion. Each network request runs on a background thread
 * and reports back only through Messages to myHandler. myHandler alone changes list, pageNum,
 * loading and the footer row on the handler's thread. Rows whose diary, position and track rights
 * are all zero are never added to the list. onCreate must read the stored credentials before
 * building the adapter, and must build the views before the first fetch.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ShareInfo;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.adapter.MoreShareManageAdapter;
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

public class ShareManageActivity extends Activity implements View.OnClickListener {

	private PullToRefreshListview listView;
	private TextView name, log, location, track;
	private MoreShareManageAdapter adapter;
	private LinearLayout layout;
	private List<ShareInfo> list;
	private Button backBtn;
	private View loadMoreView;
	private Button loadMoreButton;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private Handler myHandler;
	private WaitDialog dialog;
	/**
	 * List index of the row last long-pressed; the context menu and the delete request both read
	 * it.
	 */
	private int selectedId;
	private SharedPreferences sp;
	private String m_orgUID, userKey;
	private final int ROW_COUNT = 20;
	/**
	 * Serves both as the server's "code" value and as the Message.what sent to myHandler, so the
	 * parse switch and the handler switch share it.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Highest page already merged into list; the handler sets it from msg.arg1 only when a page
	 * arrives.
	 */
	private int pageNum = 1;
	/**
	 * True while a scroll-triggered page request is in flight; it stops a second request for the
	 * same page.
	 */
	private boolean loading;
	private final int TIME_OUT = 7;
	private final long TIME_LIMIT = 30000;
	/**
	 * Server-side record count from the latest successful page, compared against pageNum *
	 * ROW_COUNT to decide whether more pages exist.
	 */
	private int totalCount =0;
	private final int CLOSE = 0;
	private final int REMOVE_LIST = 100;
	// 超时后通知界面
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_more_share_manage);
		// Must precede initAdapter, because the adapter is given userKey.
		getLocalInfo();
		initViews();
		initAdapter();
		setAdapter();
		setListener();
		getShareInfoData(pageNum);
		setContextMenu();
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

	private void initViews() {
		backBtn = (Button) findViewById(R.id.share_manage_back);
		listView = (PullToRefreshListview) findViewById(R.id.share_manage_listview);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer_share, null);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);	
		listView.addFooterView(loadMoreView);
	}

	private void initAdapter() {
		list = new ArrayList<ShareInfo>();
		adapter = new MoreShareManageAdapter(this, list, userKey, myHandler);
	}

	private void setAdapter() {
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_manage_back:

			finish();
			break;
		}
	}

	private void setListener() {
		backBtn.setOnClickListener(this);
		listView.setOnItemLongClickListener(new MyListLongClickListener());
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More pages exist only while totalCount exceeds the rows already requested: with
				// totalCount 45 and pageNum 2, 45 > 40 so page 3 is fetched; with 35, nothing
				// happens.
				if(totalCount>pageNum*ROW_COUNT && !loading){
					boolean scrollEnd = false;
					try {
						// The next page loads only when the footer is the last visible row; any
						// exception here counts as not at the end.
						if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						// The next page is requested here; pageNum is advanced only once that page
						// arrives.
						loading = true;
						// The page number is copied into a final local so the thread requests
						// nextPage even if pageNum changes meanwhile.
						final int nextPage = pageNum + 1;
						Log.i("joey", "page "+nextPage);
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
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Passes the scroll positions on to the list itself.
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if(SystemUtils.isNetworkConnected(ShareManageActivity.this)){
					// Refresh drops all loaded rows and starts again from page 1; the new page is
					// appended once its message arrives.
					list.clear();
					pageNum=1;
					getShareInfoData(pageNum);
				}else{
					myHandler.sendEmptyMessage(500);
				}
			}
		});
	}

	// 显示等待对话框
	private void getProgressDialog() {
		dialog = new WaitDialog(this);
		dialog.show(null,
				getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 取消超时任务
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	// 设置上下文菜单
	private void setContextMenu() {
		registerForContextMenu(listView);
	}

	private void getLocalInfo() {
		sp = getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * The parameter shadows the field, so the request and msg.arg1 carry the requested page, not
	 * the current one. The lock covers only the connectivity check and the thread start, not the
	 * request itself.
	 */
	private synchronized void getShareInfoData(final int pageNum) {
		if (SystemUtils.isNetworkConnected(this)) {
			new Thread() {
				public void run() {
					super.run();
					String result = HttpRequestShareClient.showShareDataP(m_orgUID, null,
							pageNum, ROW_COUNT, userKey);
					// A null or empty response sends CODE_FAILURE, which shows a toast, and then
					// 1001, which puts the bad-connection text in the footer.
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								JSONObject resObj = obj.getJSONObject("result");
								if (resObj != null) {
									JSONArray resArray = resObj
											.getJSONArray("list");
									// totalCount is updated from every successful page, so a
									// refresh picks up the server's new count.
									totalCount=obj.getJSONObject("result").getInt("totalCount");
									List<ShareInfo> page = new ArrayList<ShareInfo>();
									for (int i = 0; i < resArray.length(); i++) {
										JSONObject object = resArray
												.getJSONObject(i);
										ShareInfo si = new ShareInfo();
										si.setId(object.getInt("id"));
										si.setUsername(object
												.getString("username"));
										si.setOrgUID(object.getString("orgUID"));
										si.setRights_diary(object
												.getInt("rights_diary"));
										si.setRights_position(object
												.getInt("rights_position"));
										si.setRights_track(object
												.getInt("rights_track"));
										si.setTarget_orgUID(object
												.getString("target_orgUID"));
										si.setTarget_username(object
												.getString("target_username"));
										// A row is kept only if at least one of its three rights
										// is non-zero, so a page can hold fewer than ROW_COUNT
										// rows.
										if (object.getInt("rights_diary") != 0
												|| object.getInt("rights_position") != 0
												|| object
														.getInt("rights_track") != 0) {
											page.add(si);
										}

									}
									msg.what = CODE_SUCCESS;
									msg.obj = page;
									msg.arg1 = pageNum;
								}else{
									myHandler.sendEmptyMessage(444);
									return;
								}
								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							}
							// A code other than CODE_SUCCESS or CODE_FAILURE leaves msg null, and
							// no message is sent.
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.bad_connection));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
						myHandler.sendEmptyMessage(1001);
					}
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}

	class MyListLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Subtracts one from the adapter position so it can be used as an index into list;
			// onCreateContextMenu checks the result before offering items. Returning false lets
			// the long press go on to open the context menu registered in setContextMenu.
			selectedId = position-1;
			return false;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Without a valid index the menu gets no items, so no delete can be chosen for that press.
		if (selectedId >= 0 && selectedId < list.size()) {
			menu.setHeaderTitle(R.string.operate);
			menu.add(1, 1, 1, R.string.delete);
			menu.add(1, 2, 2, R.string.btn_cancel);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id 1 is Delete; Cancel (id 2) only falls through to the default handling.
		if (1 == item.getItemId()) {
			if (list.size() > 0) {

				new Thread() {
					public void run() {
						String result = HttpRequestShareClient
								.deleteShareData(list.get(selectedId).getId(),
										m_orgUID, userKey);
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								// The row leaves the local list only after the server reports
								// CODE_SUCCESS; the following message removes it on the UI thread.
								msg = new Message();
								msg.what = REMOVE_LIST;
								// The index goes with the message so the handler removes the same
								// row the request deleted.
								msg.arg1 = selectedId;
								break;
							case CODE_FAILURE:
								msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.what = CODE_FAILURE;
								msg.setData(bundle);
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
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Only the first back press finishes the activity; key repeats and other keys go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	{
		// Built in an instance initializer, so the Handler exists before onCreate passes it to the
		// adapter. It is bound to the looper of the thread that constructs the activity.
		myHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				// Every message first cancels the wait dialog, whatever its type.
				if (dialog != null) {
					dialog.cancel();
				}
				super.dispatchMessage(msg);
				switch (msg.what) {
				case CODE_FAILURE:
					loading = false;
					listView.onRefreshComplete();
					adapter.notifyDataSetChanged();
					String str = msg.getData().getString("desc");
					toastInfo(str);
					break;
				case CODE_SUCCESS:
					if (msg.obj != null) {
						// Pages are appended in arrival order; pageNum and loading change only
						// when a page list is present.
						list.addAll((List<ShareInfo>) msg.obj);
						pageNum = msg.arg1;
						loading = false;
					}
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					if(list.size()==0){
						loadMoreView.setBackgroundResource(R.drawable.ic_preference_single_normal);
						foot_progress.setVisibility(View.GONE);
						foot_more.setText(R.string.all_loaded);
					}else{
						loadMoreView.setBackgroundResource(R.drawable.ic_preference_last_normal);
						// With totalCount 35 and pageNum 2, 35 <= 40, so the footer shows that all
						// rows are loaded and hides the spinner.
						if(totalCount<=pageNum*ROW_COUNT){
							foot_progress.setVisibility(View.GONE);
							foot_more.setText(R.string.all_loaded);
						}
					}
					
					break;
				case TIME_OUT:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(
							R.string.login_overtime));
					break;
				case 444:
					loading = false;
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					toastInfo(getResources().getString(R.string.connection_error));
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					break;
				case 500:
					loading = false;
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					toastInfo(getResources().getString(
							R.string.no_connection_prompt));
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					break;
				case 1001:
					loading = false;
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.bad_connection);
					break;
					
					
					
					
				case REMOVE_LIST:
					Log.i("joey", "before size is "+list.size());
					// Removes by int index, so arg1 must still match the row's position in list
					// when this message runs.
					list.remove(msg.arg1);
					Log.i("joey", "after size is "+list.size());
					Log.i("joey", "remove position is "+msg.arg1);
					adapter.notifyDataSetChanged();
					boolean scrollEnd = false;
					try {
						// The same footer test as in the scroll listener; if the footer is still
						// the last visible row, it is reset to invite a pull.
						if (listView.getPositionForView(loadMoreView) == listView.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText(R.string.pull_to_rerefresh);
					}
					if(list.size()==0){
						loadMoreView.setBackgroundResource(R.drawable.ic_preference_single_normal);
					}else{
						loadMoreView.setBackgroundResource(R.drawable.ic_preference_last_normal);
					}
					
					break;

				default:
					break;
				}
			}
		};
	}

	
}
