/*
 * Lists the devices shared through the current account, with a search box, pull-to-refresh, and a
 * long-press menu to call a share's number or delete the share. The account's orgUID and userKey
 * are read from preferences before anything else. Every refresh fetches the shares on a worker
 * thread, which posts them to myHandler. Two lists are kept: list holds everything fetched, and
 * showList is the filtered, sorted subset the adapter displays. Both lists are changed on the UI
 * thread, in myHandler or the text watcher. The long-pressed row is saved in selectedId and read
 * again when a menu item is chosen.
 */
package com.eldatro.activity.equ;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.bean.ShareEquInfo;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.activity.contacts.ShareToHimActivity;
import com.eldatro.adapter.ShareEquAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备共享列表
 * 
 */
public class ShareEquActivity extends Activity implements OnClickListener {

	private Button back; // 返回
	private EditText editinput;                                  // 输入框
	private PullToRefreshListview listView;                      // 共享列表
	
	private View head;

	/**
	 * Index into showList of the row last long-pressed. List positions are offset by two, so a
	 * long-press on the first two positions gives a negative value.
	 */
	private int selectedId;

	/**
	 * Every share from the last fetch, in arrival order. The search filter always starts from this
	 * list.
	 */
	private List<ShareEquInfo> list;
	/**
	 * Rows matching the search text, sorted. The adapter shows this list, so every click looks up
	 * rows by position here.
	 */
	private List<ShareEquInfo> showList;
	private ShareEquAdapter adapter;
	private SharedPreferences sp;
	private PinyinSearch search;

	private String m_orgUID, userKey;
	private WaitDialog dialog;
	
	/**
	 * 2 and 4 come from the server's code field and are reused as message types. The handler also
	 * handles 444 as a connection error and 500 as no network.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int NO_EQUIPMENT = 12;
	private final int TIME_OUT = 7;
	private final int REMOVE_LIST = 14;             // 删除一个设备

	private final long TIME_LIMIT = 30 * 1000;              // 联网时间超过30秒
	/**
	 * Posts TIME_OUT to myHandler when run. Cancelling the wait dialog removes it from the queue.
	 */
	private Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before the first refresh, because the fetch sends m_orgUID and userKey.
        getLocalInfo();
		setContentView(R.layout.share_equ_layout);
		
		initViews(); // 初始化控件
		setListeners(); // 为控件设置监听器
		initAdapter(); // 初始化Adapter
		setAdapter(); // 设置Adapter 给ListView
		setContextMenu();
		// Starts the first load as if the user had pulled to refresh.
		listView.clickRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_equ_back:                        // 返回
			finish();
			break;
		}
	}

	private void setContextMenu() {
		registerForContextMenu(listView);
	}

	/**
	 * 初始化所有控件
	 */
	private void initViews() {
		back = (Button) findViewById(R.id.share_equ_back);
		listView = (PullToRefreshListview) findViewById(R.id.share_equ_list);
		
		list = new ArrayList<ShareEquInfo>();
		showList = new ArrayList<ShareEquInfo>();

		// The search box lives in a list header, so item positions seen by the listeners are
		// shifted.
		head = getLayoutInflater().inflate(R.layout.contact_head, null);
		editinput = (EditText) head.findViewById(R.id.editText1);
		
		listView.addHeaderView(head);
	}

	private void setListeners() {
		back.setOnClickListener(this);

		listView.setOnItemLongClickListener(new MyListLongClickListener());
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Without network nothing is cleared, and message 500 ends the refresh with a
				// prompt.
				if(SystemUtils.isNetworkConnected(ShareEquActivity.this)){
					// Both lists are emptied before the fetch because CODE_SUCCESS appends every
					// received item to both.
					list.clear();
					showList.clear();
					adapter.notifyDataSetChanged();
					getShareInfoData(); 
				}else{
					myHandler.sendEmptyMessage(500);
				}
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions 0 and 1 are not data rows. Position 2 maps to showList.get(0), and
				// position 5 to showList.get(3).
				if(arg2>1){
					ShareEquInfo info=showList.get(arg2-2);
					Intent i=new Intent(ShareEquActivity.this,ShareToHimActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("orguid", info.getOrguid());
					bundle.putString("name",info.getEqu_name());
					bundle.putString("target_orguid", info.getTarget_orguid());
					// The remark name is used as the target name unless it is null, empty or the
					// text "null"; then the target's username is used.
					String name=info.getTarget_remark();
					if(name!=null&&!"".equals(name)&&!"null".equals(name))
						bundle.putString("target_name", name);
					else
						bundle.putString("target_name", info.getTarget_name());
					bundle.putString("target_cell", info.getMobile());
					i.putExtras(bundle);
					startActivity(i);
				}
			}
		});
		
		editinput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String condition = s.toString();

				// 将所有符合的过滤器查询到的数据加入到showList，然后刷新listview;

				boolean show;
				String name = null;
				String sort_key = null;

				if(showList!=null){
					showList.clear();
				}
	
				// With text entered, each fetched row is kept by one of three tests. If the text
				// counts as pinyin and the sort key contains Chinese, the key must match the text
				// with spaces removed. If the text counts as pinyin but the key has no Chinese,
				// the name must start with the text. Otherwise the name must contain the text.
				if (condition.length() > 0) {
					if (list != null && list.size() > 0) {

						Iterator<ShareEquInfo> iter = list.iterator();

						while (iter.hasNext()) {
							ShareEquInfo m_data = iter.next();
							show = false;
							
							sort_key=m_data.getSort_key();
							name=m_data.getEqu_name();

							if (search.isPinYin(condition)) {
								if (search.containCn(sort_key)) {
									show = search.pyMatches(sort_key,
											condition.replaceAll(" ", ""));
								} else {
									if (name != null && name.startsWith(condition)) {
										show = true;
									}
								}
							} else {
								if (name.contains(condition)) {
									show = true;
								}
							}

							if (show) {
								showList.add(m_data);
							}
						}
					}
				} else {
					// Empty text restores every fetched row.
					for (int i = 0; i < list.size(); i++) {
						showList.add(list.get(i));
					}
				}

				// Rows are sorted by ShareEquInfo's own ordering, as after a fetch, so clearing
				// the search gives the same order as the fetch did.
				Collections.sort(showList);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Every message first closes the wait dialog. super.dispatchMessage then runs the
			// default handling before the switch below.
			if (dialog != null) {
				dialog.cancel();
			}
			super.dispatchMessage(msg);
			switch (msg.what) {
			case CODE_SUCCESS:
				// New rows are appended rather than replacing the old ones, which relies on
				// onRefresh having cleared both lists. The rows go into showList whatever the
				// search box holds.
				list.addAll((List<ShareEquInfo>) msg.obj);
				showList.addAll((List<ShareEquInfo>) msg.obj);
				Collections.sort(showList);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
                break;

			case NO_EQUIPMENT: // 没有获得设备
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_equ_added));
				break;
			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			case REMOVE_LIST:
				// showList.remove by index returns the removed row, and that same object is then
				// removed from list. For example, arg1 0 drops the first shown row from both
				// lists. The adapter is set again so the list view reloads.
				list.remove(showList.remove(msg.arg1));
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);            // 重新加载数据
				break;
			case TIME_OUT: // 请求超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.login_overtime));
				break;
			case 444:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			case 500:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				break;
			}
		}

	};

	/**
	 * The lock covers only starting the worker thread; the thread itself runs unlocked.
	 */
	private synchronized void getShareInfoData(){
		if(SystemUtils.isNetworkConnected(ShareEquActivity.this)){
			new Thread() {
				@Override
				public void run() {
					super.run();
					String result = HttpRequestSettingClient.requestShareEqu(
							m_orgUID, userKey);
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);

							int code = obj.getInt("code");

							Message msg = null;

							switch (code) {
							case CODE_SUCCESS:
								msg = new Message();

								JSONObject resultObj = obj
										.getJSONObject("result");
								if (resultObj != null) {
									int status = Integer.parseInt(resultObj
											.getString("equipmentShare"));

									// equipmentShare 1 means there is a list to read. Any other
									// value is reported as NO_EQUIPMENT.
									if (status == 1) {
										JSONArray resArray = resultObj
												.getJSONArray("list");
										// the shares reach list and showList on the UI thread (CODE_SUCCESS)
										List<ShareEquInfo> rows = new ArrayList<ShareEquInfo>();

										for (int i = 0; i < resArray.length(); i++) {
											ShareEquInfo ei = new ShareEquInfo();
											JSONObject object = resArray
													.getJSONObject(i);

											ei.setOrguid(object
													.getString("ORGUID"));
											ei.setDevice_type(object
													.getString("device_type"));
											ei.setEqu_name(object
													.getString("username"));
											ei.setSignature(object
													.getString("autograph"));
											ei.setTarget_name(object
													.getString("target_username"));
											ei.setTarget_remark(object
													.getString("remark_name"));
											String target_orguid = object
													.getString("target_orgUID");
											// Shares whose target is this account itself are
											// skipped, so only shares to other users are listed.
											if (target_orguid
													.equals(m_orgUID))
												continue;
											else
												ei.setTarget_orguid(object
														.getString("target_orgUID"));
											ei.setMobile(object
													.getString("mobile"));
											String sort_key = object
													.getString("sort_key");
											// A missing sort key, or the text "null", is replaced
											// by the pinyin of the device's username so that
											// pinyin search can still match the row.
											if (sort_key == null
													|| "null".equals(sort_key)
													|| "".equals(sort_key)
													|| "".equals(sort_key)) {
												sort_key = search
														.getPingYin(object
																.getString("username"));
											}
											ei.setSort_key(sort_key);
											ei.setId(object.getInt("id"));

											rows.add(ei);
										}
										msg.obj = rows;
										msg.what = CODE_SUCCESS;
									} else {
										msg.what = NO_EQUIPMENT;
									}
								} else {
									// 数据获取失败
									myHandler
											.sendEmptyMessage(444);
									return;
								}
								break;
							// The server's desc text becomes the toast shown to the user.
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							}
							if (msg != null)
								myHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// 数据获取失败
						myHandler
								.sendEmptyMessage(444);
					}
				}

			}.start();
		}else{
			// Without network, message 500 ends the refresh with a prompt instead of starting a
			// request.
			myHandler.sendEmptyMessage(500);
		}
	}

	/**
	 * 导入本地需要的用户数据
	 */
	private void getLocalInfo() {
		// Both account values default to an empty string when the preferences hold none.
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 初始化Adapter
	 */
	private void initAdapter() {
		search = new PinyinSearch();
		// The adapter is bound to showList itself, so changes to that list appear after
		// notifyDataSetChanged.
		adapter = new ShareEquAdapter(this, showList);
	}

	/**
	 * 为listview设置adapter
	 */
	private void setAdapter() {
		listView.setAdapter(adapter);
	}

	class MyListLongClickListener implements OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// Uses the same two-position offset as item clicks. Returning false lets the
			// long-press go on to open the context menu registered in setContextMenu.
			selectedId = arg2 - 2;

			return false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items are added only for a data row, so a long-press on a non-data position leaves the
		// menu empty.
		if (selectedId >= 0 && selectedId < showList.size()) {
			menu.setHeaderTitle(R.string.operate);
			menu.add(1, 1, 1, R.string.call_him);
			menu.add(1, 2, 2, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (2 == item.getItemId()) {
			// Delete needs at least one fetched share and a network connection. Without network,
			// message 500 shows a prompt.
			if (list.size() > 0) {
				if (SystemUtils.isNetworkConnected(this)) {
					getProgressDialog();
					 new Thread() {
		
						@Override
						public void run() {
							// The row chosen at long-press time is deleted. It is removed from
							// showList and list only after the server returns CODE_SUCCESS.
							String result = HttpRequestShareClient
									.deleteShareData(
											showList.get(selectedId).getId(),
											m_orgUID, userKey);
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
			
								Message msg = null;
								switch (code) {
								case CODE_SUCCESS:
									msg=new Message();
									msg.what=REMOVE_LIST;
									// arg1 carries the index held in selectedId when the reply
									// arrived, and REMOVE_LIST removes the row at that index.
									msg.arg1=selectedId;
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
				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
		} else if (1 == item.getItemId()) {
			// Calls the selected share's mobile number directly with the CALL action instead of
			// opening the dialer.
			Intent intent = new Intent("android.intent.action.CALL", Uri
					.parse("tel:" + showList.get(selectedId).getMobile()));
			startActivity(intent);
		}
		return super.onContextItemSelected(item);
	}

	private void getProgressDialog() {
		dialog = new WaitDialog(this);
		dialog.show(null, getResources().getString(R.string.reading));
		dialog.setOnCancelListener(new OnCancelListener() {

               @Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the wait dialog removes any posted timeout runnable.
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen at once and ignores key repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
			finish();
			return true;  
		}

		return super.onKeyDown(keyCode, event); 
	}
}
