/*
 * Shows a paged list of the equipment linked to the stored phone number, with pull-to-refresh,
 * load-more when the footer scrolls into view, and long-press delete through a context menu. Page
 * fetches and deletes run on worker threads that parse the JSON reply and post a Message to
 * myHandler. myHandler runs on the main thread, where list is changed and the footer text is
 * updated. list, pageNum, totalCount and loadingMore are shared between the scroll and refresh
 * listeners, the handler and the fetch threads.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.EquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.activity.equ.AddMoreEquipmentActivity;
import com.eldatro.adapter.EquListAdapter;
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
 * Serves as the click listener for the back and add buttons, which setListeners wires to it.
 */
public class EquListActivity extends Activity implements View.OnClickListener{
	//pullToRefresh
	private PullToRefreshListview listView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Footer row of the list. Comparing its position with the last visible position tells whether
	 * the user has scrolled to the end, and its text and progress bar show the paging state.
	 */
	private View loadMoreView;
	private SharedPreferences sp;
	/**
	 * Phone number read from preferences and sent as the query key for each page; it is an empty
	 * string when the key is missing.
	 */
	private String cellStr;
	private String m_orgUID;
	
	private List<EquInfo> list;
	private EquListAdapter adapter;
	private Button backBtn;
	private Button addBtn;
	
	/**
	 * Index into list of the last long-pressed row, written by MyListLongClickListener and read by
	 * both context-menu methods.
	 */
	private int selectedId;
	private WaitDialog dialog;
	private String userKey;
	
	/**
	 * 1-based number of the last page requested, so pageNum * ROW_COUNT is how many rows the
	 * fetched pages can hold. For example, after page 2 that is 40.
	 */
	private int pageNum = 1;//默认为1
	/**
	 * Blocks a second load-more while one is pending. It is set before the load thread starts and
	 * cleared by myHandler on page-related messages.
	 */
	private boolean loadingMore = false;
	private final static int ROW_COUNT = 20;	// 默认每页的数据量为20
	
	/**
	 * These are Message.what values; CODE_SUCCESS and CODE_FAILURE are also matched against the
	 * server's JSON "code".
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int NO_EQUIPMENT = 12;
	private final int REMOVE_LIST = 14;
	private final int MODIFY_LIST = 111;
	private final int TIME_OUT = 7;
	private final long TIME_LIMIT = 30000;
	
	/**
	 * Server-reported row total, written by the fetch thread before it posts CODE_SUCCESS.
	 */
	private int totalCount = 0;
	/**
	 * Used both as the request code for AddMoreEquipmentActivity and as the result code that
	 * triggers a refresh.
	 */
	private final int ADD_SUCCESS = 11;//添加关联成功
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_list_layout);
		
		// Must run before the first fetch, which sends cellStr.
		getLocalInfo();
		
		initViews();
		// The adapter gets the same list instance that myHandler changes, plus the handler itself.
		initAdapter();
		setAdapter();
		setListeners();
		setContextMenu();
		
		//get data from internet
		getShareInfoData(pageNum);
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

	private void getLocalInfo() {
		// Mode 0 is MODE_PRIVATE.
		sp = getSharedPreferences("www.weizhitong.com", 0);
		cellStr = sp.getString("cell", "");
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}
	
	private void initViews() {
		backBtn = (Button)findViewById(R.id.equ_list_back);
		addBtn = (Button)findViewById(R.id.equ_list_add);
		listView = (PullToRefreshListview)findViewById(R.id.equ_list_listview);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer_share, null);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		// The footer is added before setAdapter runs; on older Android versions, adding a footer
		// after the adapter throws.
		listView.addFooterView(loadMoreView);
	}
	private void initAdapter() {
		list = new ArrayList<EquInfo>();
		adapter = new EquListAdapter(this, myHandler, list);
	}
	private void setAdapter() {
		listView.setAdapter(adapter);
	}
	private void setContextMenu() {
		registerForContextMenu(listView);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.equ_list_back:
			finish();
			break;
		case R.id.equ_list_add:
			Intent intent = new Intent(this,AddMoreEquipmentActivity.class);
			startActivityForResult(intent, ADD_SUCCESS);
			break;
		}
	}
	
	/**
	 * Fetches one page on a new thread. It posts CODE_SUCCESS with the rows, NO_EQUIPMENT when
	 * listAE is not 1, CODE_FAILURE with desc, 444 on bad JSON, and CODE_FAILURE then 1001 on an
	 * empty reply. It posts 500 at once when offline and nothing for other server codes.
	 * synchronized covers only the network check and the thread start.
	 */
	private synchronized void getShareInfoData(final int pageNum) {
		if (SystemUtils.isNetworkConnected(this)) {
			new Thread(){
				public void run() {
					super.run();
					String result = HttpRequestSettingClient.requestQueryAddEqu(cellStr, pageNum, ROW_COUNT);
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							

							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								JSONObject resultObj = obj.getJSONObject("result");
								if (resultObj != null) {
									// listAE arrives as a string; only 1 means the "list" array is
									// read.
									int listAE = Integer.parseInt(resultObj.getString("listAE"));
									totalCount = resultObj.getInt("total");
									Log.i("joey", listAE + " lala " + totalCount);
									switch (listAE) {
									case 1:
										JSONArray resArray = resultObj.getJSONArray("list");
										
										// Rows go into a new list and travel in msg.obj, so list
										// itself is changed only on the main thread.
										List<EquInfo> rows = new ArrayList<EquInfo>();
										EquInfo ei = null;
										for (int i = 0; i < resArray.length(); i++) {
											ei = new EquInfo();
											JSONObject object = resArray.getJSONObject(i);
											ei.setORGUID(object.getString("ORGUID"));
											ei.setIMEI(object.getString("IMEI"));
											ei.setNAME(object.getString("NAME"));
											ei.setMOBILE(object.getString("MOBILE"));
											ei.setBundle_orguid(object.getString("bundle_orguid"));
											ei.setBundMobile(object.getString("bundMobile"));
											ei.setBundName(object.getString("bundName"));
											rows.add(ei);
										}
										msg.obj = rows;
										msg.what = CODE_SUCCESS;
										break;
									default:
										msg.what = NO_EQUIPMENT;
										break;
									}
								} else {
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
							default:
								break;
							}
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(444);
						}
					} else {
						// The failure toast shows the bad-connection text, and the 1001 message
						// that follows writes the same text into the footer.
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
	
	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	
	/**
	 * Created on the main thread, so it handles messages from the worker threads there.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			// Every message closes the wait dialog, not only delete results.
			if (dialog != null) {
				dialog.cancel();
			}
			// Delete and modify messages leave loadingMore as it is, so a pending load-more keeps
			// blocking another.
			if (msg.what != REMOVE_LIST && msg.what != MODIFY_LIST && msg.what != TIME_OUT) {
				loadingMore = false;
			}
			
			// This runs posted Runnables such as myRunnable. Their what is 0, so the switch below
			// takes the default branch.
			super.dispatchMessage(msg);
			
			switch (msg.what) {
			case CODE_SUCCESS:

				if (msg.obj != null) {
					// On refresh, list was cleared first, so page 1 replaces the old rows.
					list.addAll((List<EquInfo>) msg.obj);
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				
				Log.i("joey", "list.size() " + list.size());
				if (list.size() == 0) {
					loadMoreView.setBackgroundResource(R.drawable.ic_preference_single_normal);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				} else {
					loadMoreView.setBackgroundResource(R.drawable.ic_preference_last_normal);
					
					// More pages exist while the total exceeds the rows the fetched pages can
					// hold. With 45 rows at page 2, 45 > 40 and the footer invites another load;
					// at page 3, 45 > 60 fails and the footer shows all loaded.
					if (totalCount > pageNum * ROW_COUNT) {
						boolean scrollEnd = false;
						try {
							// The footer is the last visible position only when the list is
							// scrolled to the bottom; any exception counts as not at the end.
							if (listView.getPositionForView(loadMoreView) == listView.getLastVisiblePosition()) {
								scrollEnd = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							scrollEnd = false;
						}
						
						if (scrollEnd) {
							foot_progress.setVisibility(View.GONE);
							foot_more.setText(R.string.pull_to_rerefresh);
						}
					} else {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText(R.string.all_loaded);
					}
					
				}
				

				break;
			case NO_EQUIPMENT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_equ_added));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.all_loaded);
				loadMoreView.setBackgroundResource(R.drawable.ic_preference_last_normal);
				if (list.size() == 0) {
					loadMoreView.setBackgroundResource(R.drawable.ic_preference_single_normal);
				}
				break;
			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			case REMOVE_LIST:
				// obj is the entry captured when the delete was sent. It is removed by identity,
				// so a refresh in between leaves the new rows untouched.
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				// The footer text is recomputed because removing a row may bring the footer into
				// view.
				boolean scrollEnd = false;
				try {
					if (listView.getPositionForView(loadMoreView) == listView.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					scrollEnd = false;
				}

				if (scrollEnd) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.pull_to_rerefresh);
				}
				if (list.size() == 0) {
					loadMoreView.setBackgroundResource(R.drawable.ic_preference_single_normal);
				} else {
					loadMoreView.setBackgroundResource(R.drawable.ic_preference_last_normal);
				}
				break;
			case 444:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.connection_error));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case 500:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			// Sent after the CODE_FAILURE for an empty reply; it leaves the adapter alone and only
			// resets the refresh header and the footer.
			case 1001:
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.bad_connection);
				break;
			case MODIFY_LIST:
				// Replaces the row at index arg1 with obj in place; arg1 must be a valid index
				// into list.
				list.remove(msg.arg1);
				list.add(msg.arg1, (EquInfo)msg.obj);
				adapter.notifyDataSetChanged();
				break;
			// Posted by myRunnable TIME_LIMIT ms after a delete starts, unless the dialog's cancel
			// listener removed it first.
			case TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				toastInfo(getResources().getString(R.string.login_overtime));
				break;
			default:
				break;
			}
		}
	};
	
	private void setListeners() {
		addBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		listView.setOnItemLongClickListener(new MyListLongClickListener());
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Load-more starts only on a scroll-state change, with pages left and the footer
				// at the last visible position.
				if (totalCount > pageNum * ROW_COUNT) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
							scrollEnd = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					
					if (scrollEnd && !loadingMore) {
						if (SystemUtils.isNetworkConnected(EquListActivity.this)) {
							foot_more.setText(R.string.loading);
							foot_progress.setVisibility(View.VISIBLE);
							// Both are set on the main thread before the thread starts, so a later
							// scroll event before the reply finds loadingMore true. The thread
							// reads pageNum's field value when it runs.
							loadingMore = true;
							pageNum++;
							new Thread(){
								public void run() {
									getShareInfoData(pageNum);
								};
							}.start();
						} else {
							myHandler.sendEmptyMessage(500);
						}
					}
				}
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});	
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				if (SystemUtils.isNetworkConnected(EquListActivity.this)) {
					//每次重新加载需要清理掉前一次的数据
					list.clear();
					// Reset so the reply is page 1 and the more-pages test starts again from
					// ROW_COUNT rows.
					pageNum = 1;
					new Thread(){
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
	
	class MyListLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {			
			// The position is shifted down by one, so position 0 gives -1, which the range checks
			// in both context-menu methods reject.
			selectedId = arg2 - 1;
			return false;//需要返回false表示调用父类的方法进一步处理
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are added only for a row within list; other presses get no items.
		if (selectedId >= 0 && selectedId < list.size()) {
			menu.setHeaderTitle(R.string.operate);
			menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, R.string.delete);
			menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, R.string.btn_cancel);
		}
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST://delete
			if (selectedId >= 0 && selectedId < list.size()) {
				// The dialog and the timeout are set up before the request thread starts, and
				// cancelling the dialog removes the timeout.
				getProgressDialog();
				myHandler.postDelayed(myRunnable, TIME_LIMIT);
				// The entry is captured here, so a later long press does not change the target.
				final EquInfo target = list.get(selectedId);
				new Thread(){
					public void run() {
						String result = HttpRequestSettingClient.requestDelEqu(target.getORGUID());
						try {
							// A null reply becomes an empty string, which JSONObject rejects with
							// JSONException, so it is reported as a bad connection.
							JSONObject obj = new JSONObject(result == null ? "" : result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();
								msg.what = REMOVE_LIST;
								msg.obj = target;
								break;
							case CODE_FAILURE:
								msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.what =CODE_FAILURE;
								msg.setData(bundle);
								break;
							default:
								break;
							}
							
							if(msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = CODE_FAILURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc", getString(R.string.bad_connection));
							msg.setData(bundle);
							myHandler.sendMessage(msg);
						}
					};
				}.start();
			}
			break;
		case Menu.FIRST + 1://取消
			break;
		default:
			break;
		}

		// The super result is returned whatever the menu item was.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Each call creates a new WaitDialog and replaces dialog.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(this);// 生成一个小圆圈
		dialog.show("", getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {//按返回键响应事件
			@Override
			public void onCancel(DialogInterface dialog) {
				// Stops myRunnable, so no TIME_OUT message follows a cancelled wait.
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	/**
	 * myHandler runs this TIME_LIMIT ms after a delete starts; it queues TIME_OUT, whose case
	 * shows the timeout toast.
	 */
	Runnable myRunnable = new Runnable(){
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		};
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// && binds tighter than ||, so result code 13 refreshes for any request code, while
		// ADD_SUCCESS refreshes only for the add request.
		if (requestCode == ADD_SUCCESS && resultCode == ADD_SUCCESS || resultCode == 13) {
			listView.clickRefresh();
		}
	}
	/**
	 * The first back press finishes the activity and consumes the event; repeats and other keys
	 * get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}
}
