/*
 * Shows the members of one group as a paged, pull-to-refresh list with a search box, a long-press
 * action menu for each member, and a join/leave button. Network work runs on plain threads.
 * initGetData and loadMoreData fill m_obj for the normal listing, while the search click and
 * searchLoadMoreData parse search replies themselves. Each thread reports to `handler` with a
 * message code, and `handler` updates the adapter, footer and join button on the UI thread. `list`
 * backs the adapter and is shared by listing and search; ifSearch decides which paging counters
 * drive load-more. Coordinates go through a correction step before display, and blank addresses
 * are filled later by reverse lookup.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.FunctionResult;
import com.garrivik.bean.HomePageResult;
import com.garrivik.bean.HomePageResultObject;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestHomePageClient;
import com.garrivik.http.data.HttpRequestShareClient;
import com.garrivik.http.object.AmbutisResultSearch;
import com.garrivik.http.object.HomePageResultSearch;
import com.eldatro.R;
import com.eldatro.activity.map.PositionMapActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.adapter.ContactGroupPageListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back and join buttons, which are routed through onClick.
 */
public class ContactsGroupActivity extends Activity implements View.OnClickListener {
	Map<String, Object> map = null;

	ArrayAdapter<CharSequence> dis_adp;
	private PullToRefreshListview ambitus_list = null;
	/**
	 * Index into `list` of the member last long-pressed, computed in onCreateContextMenu. The
	 * member dialog, the menu actions, ifSuccess and handler cases 7 and 8 read it.
	 */
	public int position = 0;
	private Button m_back;
	private Button m_join;
	private TextView group_title;
	private ProgressDialog dialog;

	/**
	 * Accumulated normal listing across all loaded pages. initGetData replaces it, loadMoreData
	 * appends to it, and it becomes null when a first-page fetch returns null, which handler cases
	 * 0, 2 and SEARCH check for.
	 */
	private HomePageResultObject m_obj = new HomePageResultObject();
	/**
	 * The same instance is handed to the adapter, so it is always cleared and refilled in place
	 * rather than reassigned.
	 */
	private ArrayList<HomePageResult> list = new ArrayList<HomePageResult>();
	private ContactGroupPageListAdapter homepagelistapt;
	private SharedPreferences sp;
	/**
	 * One-based page counter for the normal listing. More pages exist while total > pageNum *
	 * rowCount; for example, a total of 20 with pageNum 2 gives 16 < 20, so one more page of 8 is
	 * fetched.
	 */
	private int pageNum = 1;
	private int rowCount = 8;
	private String circle_id = "0";
	private String circle_title = "";
	private String localOrgUID;
	private String userKey;
	private String name;
	private String m_longitude;
	private String m_latitude;
	/**
	 * Membership flag taken from each fetch. "0" labels the button as join and makes dialog 1023
	 * send a join request; "1" does the same for exit. The initial "-1" matches neither branch in
	 * dialog 1023.
	 */
	private String inCircle = "-1";
	private LinearLayout loadMoreView;
	private ProgressBar zbxx_foot_progress;
	private TextView zbxx_foot_more;
	/**
	 * Gates pull-to-refresh. It is set false while a background address pass is resolving rows and
	 * true once a load or pass finishes, so a refresh request during that work is ignored.
	 */
	private boolean ifStart = false;
	private View head;
	private View head1;
	private View head2;
	private View head3;
	private Button search;
	private EditText editinput;
	private ArrayList<Integer> app;
	private Spinner sp1;
	/**
	 * One-shot guard for load-more. loadMoreData and searchLoadMoreData run only while it is true
	 * and clear it at once; handler cases 0, 2 and SEARCH and the search click set it back.
	 */
	private boolean ifScroll = true;
	private ArrayList<FunctionResult> listBasicData;	

	/**
	 * Handles the join/exit round trip. It is created with the activity, so its messages run on
	 * the UI thread even when a worker sends them.
	 */
	private GroupHandler mGroupHandler = new GroupHandler();
	/**
	 * These codes are read by handler1, while handler has its own cases that reuse some of the
	 * same numbers with other meanings. For example, 2 means "position found" on handler1 but
	 * "first page reloaded" on handler, and NO_POSITION is a toast on handler1 but a full reload
	 * on handler.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4 ;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;
	private final int NO_POSITION = 6;
	private final int SEARCH = 111;
	/**
	 * True once search results are shown (handler SEARCH). Clearing the search text or pulling to
	 * refresh sets it false, and the scroll listener uses it to pick normal or search paging.
	 */
	private boolean ifSearch = false;
	
	/**
	 * Reads the group id and title from the launching extras and the account from preferences. If
	 * the extras lack a key, Bundle.getString leaves that field null. The views must exist before
	 * listeners are attached.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_contact_group);
		Bundle myBundle = this.getIntent().getExtras();
		if (myBundle != null) {
			circle_id = myBundle.getString("circle_id");
			circle_title = myBundle.getString("circle_title");
		}
		sp = getSharedPreferences("www.weizhitong.com",
				MODE_PRIVATE);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		name = sp.getString("username", "");
		initViews();
		setListeners();
		// The header and footer are added in initViews before the adapter is set; older Android
		// list views accept header views only before setAdapter.
		setAdapter();
		// NO_POSITION on `handler` (not handler1) starts the first fetch on a worker thread. The
		// 500 ms delay lets the layout finish first.
		handler.sendEmptyMessageDelayed(NO_POSITION, 500);
	}

	/**
	 * Inflates the load-more footer and the search header and attaches both to the list. The
	 * footer's text and progress bar are later reused as the status line for loading, "all
	 * loaded", "bad connection" and "refresh again".
	 */
	private void initViews() {
		m_back = (Button) findViewById(R.id.add_contacts_back);
		m_back.setOnClickListener(this);
		m_join = (Button) findViewById(R.id.add_group_confirm);
		m_join.setOnClickListener(this);
		group_title = (TextView) findViewById(R.id.group_title);
		group_title.setText(circle_title);
		ambitus_list = (PullToRefreshListview) findViewById(R.id.wzt_contact_list);
		loadMoreView = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.listview_footer, null);

		// The footer is a status row, so taps and long-presses on it are not taken as item clicks.
		loadMoreView.setClickable(false);
		loadMoreView.setLongClickable(false);
		head = this.getLayoutInflater()
				.inflate(R.layout.search_head, null);
		search = (Button) head.findViewById(R.id.search);

		zbxx_foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		zbxx_foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		editinput = (EditText) head.findViewById(R.id.editText1);
		ambitus_list.addFooterView(loadMoreView);
		ambitus_list.addHeaderView(head);
	}

	/**
	 * Builds a no-connection prompt. The positive button launches the wireless settings component;
	 * the negative button and a cancel both close the prompt and finish the activity.
	 */
	private Dialog getDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(this.getString(R.string.no_connection_prompt))
				.setTitle(this.getString(R.string.prompt_title))
				.setPositiveButton(
						this.getString(R.string.network_setting_prompt),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent settingIntent = new Intent();
								ComponentName settingComponentName = new ComponentName(
										"com.android.settings",
										"com.androisd.settings.WirelessSettings");
								settingIntent.setComponent(settingComponentName);

								ContactsGroupActivity.this
										.startActivity(settingIntent);
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						this.getResources().getString(R.string.dialog_btn_ok),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ContactsGroupActivity.this.finish();
							}
						})
				.setOnCancelListener(
						new android.content.DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								ContactsGroupActivity.this.finish();
							}
						}).create();

		return dialog;
	}

	/**
	 * Copies the row references of m_obj into `list` and installs a brand-new adapter with circle
	 * type 1. Because it rebuilds from m_obj, calling it (handler cases 2 and ADD_SUCCESS)
	 * discards any search results that were showing. The rows are the same objects as those in
	 * m_obj, so later address updates on m_obj also show in the list.
	 */
	private void setAdapter() {
		list.clear();
		if (m_obj != null) {
			for (int i = 0; i < m_obj.getResultList().size(); i++) {
				list.add(m_obj.getResultList().get(i));
			}
		}
		homepagelistapt = new ContactGroupPageListAdapter(this, list,
				ambitus_list, 1);
		homepagelistapt.setCircle_type(1);
		homepagelistapt.notifyDataSetChanged();
		ambitus_list.setAdapter(homepagelistapt);
	}

	private void setListeners() {
		// The context-menu callback only records the pressed row and opens dialog 1021; it adds no
		// menu items.
		ambitus_list.setOnCreateContextMenuListener(this);
		ambitus_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		ambitus_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Events are forwarded to the pull-to-refresh list first so its header keeps tracking.
			// Load-more then starts only on a scroll-state change, and only when the footer is the
			// last visible row.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ambitus_list.onScrollStateChanged(view, scrollState);
				if(!ifSearch){
					// In normal mode another page exists while the server total exceeds pageNum *
					// rowCount. For example, a total of 8 with pageNum 1 gives 8 > 8, which is
					// false, so nothing loads.
					if (m_obj != null && m_obj.getTotal() > pageNum * rowCount) {
						boolean scrollEnd = false;
						try {
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition())
								scrollEnd = true;
						} catch (Exception e) {
							scrollEnd = false;
							e.printStackTrace();
						}
						if (scrollEnd) {
							zbxx_foot_more.setText(R.string.loading);
							zbxx_foot_progress.setVisibility(View.VISIBLE);
							// loadMoreData blocks until its fetch ends. Message 0 then redraws the
							// list, resets ifScroll and starts the address pass for the new page.
							new Thread() {
								public void run() {
									loadMoreData();
									handler.sendEmptyMessage(0);
								}
							}.start();
						}
					}
				}else{
					//搜索下拉处理
					if (searchCount > searchPageNum * rowCount) {
						// Search mode uses searchCount and searchPageNum in the same way as the
						// normal branch.
						boolean scrollEnd = false;
						try {
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition())
								scrollEnd = true;
						} catch (Exception e) {
							scrollEnd = false;
							e.printStackTrace();
						}
						if (scrollEnd) {
							zbxx_foot_more.setText(R.string.loading);
							zbxx_foot_progress.setVisibility(View.VISIBLE);
							// searchLoadMoreData starts its own fetch thread and returns at once,
							// so this SEARCH message can arrive before the new page does. The
							// inner thread posts SEARCH again once the page is parsed.
							new Thread() {
								public void run() {
									searchLoadMoreData();
									handler.sendEmptyMessage(SEARCH);
								}
							}.start();
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				ambitus_list.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		ambitus_list.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			// A refresh always restarts normal mode at page 1. It runs only when ifStart is true
			// and there is a connection; offline it posts 500.
			public void onRefresh() {
				if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
					if (ifStart) {
						ContactsGroupActivity.this.pageNum = 1;
						ifSearch = false;
						new Thread() {
							public void run() {
								initGetData();
								handler.sendEmptyMessage(2);
							}
						}.start();
					}
				} else {
					handler.sendEmptyMessage(500);
				}
			}
		});

		ambitus_list.setLongClickable(true);
		// Only an emptied box has an effect here: it leaves search mode and restores `list` from
		// m_obj. Typing text does nothing until the search button is pressed.
		editinput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String condition = s.toString();
				if (condition.length() <= 0 && m_obj != null) {
					ifSearch = false;
					// The footer shows a spinner only when more normal pages remain to be loaded.
					if (m_obj.getTotal() <= pageNum * rowCount) {
						zbxx_foot_progress.setVisibility(View.GONE);
						zbxx_foot_more.setVisibility(View.VISIBLE);
					} else {
						zbxx_foot_progress.setVisibility(View.VISIBLE);
						zbxx_foot_more.setVisibility(View.VISIBLE);
					}
					// 刷新usr list data
					list.clear();
					for (int i = 0; i < m_obj.getResultList().size(); i++) {
						list.add(m_obj.getResultList().get(i));
					}
				}
				homepagelistapt.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Starts a search for the trimmed query from page 1. The query is read before the thread
		// starts, so the EditText is touched only on the UI thread.
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
					handler.obtainMessage(500).sendToTarget();
				} else {
					ifScroll = true;
					getPositionSP();
					getProgressDialog();
					// If no reply closes the spinner within 300000 ms (five minutes), the runnable
					// posts TIME_OUT to handler. Its common first step cancels the dialog, and the
					// dialog's cancel listener removes this runnable again.
					handler.postDelayed(runnable, 300000);
					searchPageNum = 1;
					final String name = editinput.getText().toString().trim();
					new Thread(){
						public void run(){
							
							String resultStr = HttpRequestContactClient.searchForGroup(localOrgUID, circle_id, searchPageNum, rowCount, m_longitude, m_latitude, userKey,name);
							if (resultStr != null) {
								// A local list that shadows the field. It is filled off the UI
								// thread and swapped into the adapter's list by handler.post
								// below.
								final ArrayList<HomePageResult> list = new ArrayList<HomePageResult>();
								try {
									JSONObject jo = new JSONObject(resultStr);
									int code = jo.getInt("code");
									// totalCount is read before code is checked. A parse failure or
									// a code other than 2 posts 444 to handler1, which closes the
									// dialog.
									searchCount = jo.getJSONObject("result").getInt("totalCount");
									if(code == 2){
										
											JSONArray rowsArr = jo.getJSONObject("result").getJSONArray("list");
											int length = rowsArr.length();
											for (int i = 0; i < length; i++) {
												HomePageResult result = new HomePageResult();
												JSONObject rowObj = rowsArr
														.getJSONObject(i);
												// Each getString throws JSONException on a missing
												// key, which lands in the catch and shows the
												// connection-error toast. A JSON null comes back as
												// the text "null", which explains the "null" checks
												// below.
												result.setId(rowObj.getInt("id"));
												result.setOrg_id(rowObj
														.getString("orgUID"));
												result.setDistance(rowObj.getString("distance"));
												result.setAutograph(rowObj.getString("autograph"));
												result.setName(rowObj
														.getString("name"));
												result.setRemark_name(rowObj
														.getString("remark_name"));
												String remark_name = rowObj
														.getString("remark_name");
												String targetName;
												if(remark_name == null||"".equals(remark_name)||"null".equals(remark_name)){
													targetName = rowObj.getString("name");
												}
												String sort_key = rowObj
														.getString("sort_key");
												result.setSort_key(rowObj
														.getString("sort_key"));
												String time = rowObj
														.getString("update_datetime");
												result.setUpdate_time(rowObj
														.getString("update_datetime"));
												// A member counts as online only when the update
												// time converts to the same string as today's short
												// date and is at most 300000 ms old. For example, an
												// update 4 minutes ago gives 240000 ≤ 300000, so the
												// result is "1". On another day the time is shown
												// with getDateTime and the member is offline; an
												// empty time leaves the member offline.
												if(time != null && !"".equals(time)){
													String now =TimeUtils.getStringDateShort();
													String update_time = TimeUtils.strToDateLong(time);
													if(now.equals(update_time)){
														long mill = TimeUtils.getLongFromStrTime(time);
														long mill1 = System.currentTimeMillis();
														if (mill1 - mill > 300000){
															result.setIsOnline("0");
														} else{
															result.setIsOnline("1");
														}
														time = TimeUtils.getDisTime(time);
													} else {
														time = TimeUtils.getDateTime(time);
														result.setIsOnline("0");
													}
												} else {
													result.setIsOnline("0");
												}
												result.setTime(time);
												result.setAddress(rowObj
														.getString("address"));
												result.setPic_url(rowObj
														.getString("photo_url"));
												result.setLongitude(rowObj
														.getString("longitude"));
												result.setLatitude(rowObj
														.getString("latitude"));
												
												result.setRemark_name(rowObj
														.getString("remark_name"));
												
												result.setMobile(rowObj
														.getString("mobile"));
												
												result.setCoordinate_type(rowObj
														.getString("coordinate_type"));
												
												list.add(result);
											}
											// Rows whose coordinate_type is not "4" and that have
											// a longitude are gathered with their row index. They
											// are corrected in one batch, and the results are
											// written back by that index. For example, if row 1 is
											// type "4", only rows 0 and 2 are sent and updated. A
											// latitude that is not numeric throws and ends in the
											// 444 toast.
											int i = 0;
									        AmbutisResultSearch obj1=new AmbutisResultSearch();
									        ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
									        for(i=0;i<list.size();i++){
									        	 if(!list.get(i).getCoordinate_type().equals("4")){
									        		    CorrectResult csrObj = new CorrectResult();
														String longitude = list.get(i).getLongitude();
											        	if(longitude!=null&&!longitude.equals("")&&!longitude.equals("null")){
											        		csrObj.setLongitude(Double.parseDouble(list.get(i).getLongitude()));
															csrObj.setLatitude(Double.parseDouble(list.get(i).getLatitude()));
															csrObj.setIndex(i);
															returndata.add(csrObj);
											        	}
													}
									        }
									        if(returndata.size()>0){
									        	returndata = obj1.getAllCorrectObj(returndata,0);
									        	for(i=0; i<returndata.size();i++){
									        		list.get(returndata.get(i).getIndex()).setLatitude(String.valueOf(returndata.get(i).getLatitude()));
									        		list.get(returndata.get(i).getIndex()).setLongitude(String.valueOf(returndata.get(i).getLongitude()));
									        	}
									        	
									        }							
									        // The swap is posted before SEARCH, and the handler
									        // runs messages in order, so `list` already holds the
									        // new rows when SEARCH notifies the adapter.
									        handler.post(new Runnable() {
									        	public void run() {
									        		ContactsGroupActivity.this.list.clear();
									        		ContactsGroupActivity.this.list.addAll(list);
									        	}
									        });
									        handler.obtainMessage(SEARCH).sendToTarget();
									    } else {
									    	handler1.obtainMessage(444).sendToTarget();
									    }
									
								} catch (Exception e) {
									e.printStackTrace();
									handler1.obtainMessage(444).sendToTarget();
								}
							} else {
								// handler has no case 444, so a null reply only runs its common
								// first step: the refresh completes and the spinner closes, with
								// no toast.
								handler.obtainMessage(444).sendToTarget();
							}
						}
					}.start();
				}
			}
		});
	}
	/**
	 * Search paging state. searchCount is the server's totalCount for the current query and drives
	 * the "more results" test, as pageNum and getTotal do for the normal listing.
	 */
	private int searchPageNum = 1;
	private int searchCount;
	private int TIME_OUT = 112;
	
	/**
	 * Receives the member-position result and search errors. It cancels the spinner on every
	 * message but leaves the field set.
	 */
	private Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_SUCCESS:
				// arg1 1 comes only from ifSuccess, whose bundle holds the target's id,
				// coordinates, name and record time; TraceActivity is started with those extras.
				switch(msg.arg1){
				case 1:
					Intent intent = new Intent(
							ContactsGroupActivity.this,
							TraceActivity.class);
					intent.putExtras(msg.getData());
					startActivity(intent);
					break;
				default:
					toastInfo(getString(R.string.no_relative_info));
					break;
				}
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case NO_POSITION:
				toastInfo(getResources().getString(
						R.string.no_relative_position_info));
				break;
			case 444:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			default:
				break;
			}
		}

		private void toastInfo(String str) {
			Toast.makeText(ContactsGroupActivity.this, str, Toast.LENGTH_LONG)
					.show();
		}
	};
	
	/**
	 * Central UI-thread dispatcher. Every message first completes the pull-to-refresh and closes
	 * and clears the spinner, so even codes with no case here, such as TIME_OUT or 444, stop the
	 * loading state.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ambitus_list.onRefreshComplete();
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
			switch (msg.what) {
			// Follows loadMoreData. A null m_obj shows the bad-connection footer; otherwise the
			// footer reads "all loaded" once no pages remain, and case 5 resolves addresses for
			// the new page.
			case 0:
				ambitus_list.onRefreshComplete();
				homepagelistapt.notifyDataSetChanged();
				ifScroll = true;
				if (m_obj == null) {
					ifStart = true;
					handler.sendEmptyMessage(1001);
				} else {
					if (m_obj.getTotal() <= pageNum * rowCount) {
						ifStart = true;
						zbxx_foot_progress.setVisibility(View.GONE);
						zbxx_foot_more.setText(R.string.all_loaded);
					}
					handler.sendEmptyMessage(5);
				}
				break;
			// Resolves blank or "null" addresses only from the first row of the latest page. For
			// example, with pageNum 3 and rowCount 8 it starts at index 16, so earlier pages are
			// not looked up again. A failed lookup stores the unknown-address text. ifStart stays
			// false during the pass, and case 1 redraws at the end.
			case 5:
				new Thread() {
					public void run() {
						AmbutisResultSearch obj = new AmbutisResultSearch();
						if (m_obj != null) {
							for (int i = (pageNum - 1) * rowCount; i < m_obj
									.getResultList().size(); i++) {
								String address = m_obj.getResultList().get(i)
										.getAddress();
								if (address == null || "".equals(address.trim())
										|| "null".equals(address.trim())) {
									ifStart = false;
									address = obj
											.getAdressObj(m_obj.getResultList()
													.get(i).getLatitude(), m_obj
													.getResultList().get(i)
													.getLongitude());
									if (address != null
											&& !"".equals(address.trim())
											&& !"null".equals(address.trim())) {
										m_obj.getResultList().get(i)
												.setAddress(address);
									} else {
										m_obj.getResultList()
												.get(i)
												.setAddress(
														getString(R.string.unknown_address));
									}
								}
							}
							ifStart = true;
							handler.sendEmptyMessage(1);
						}
					}
				}.start();
				break;
			// Follows initGetData. It rebuilds the adapter from m_obj, stamps the refresh header
			// with the current time and scrolls to the top, then either marks the footer offline
			// or starts the address pass.
			case 2:
				setAdapter();
				ifScroll = true;
				ambitus_list.onRefreshComplete(getString(
						R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				ambitus_list.setSelection(0);
				if (!SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
					ifStart = true;
					zbxx_foot_progress.setVisibility(View.GONE);
					zbxx_foot_more.setText(R.string.rerefresh);
				} else {
					if (m_obj == null) {
						ifStart = true;
						handler.sendEmptyMessage(1001);
					} else {
						if (m_obj.getTotal() <= pageNum * rowCount) {
							ifStart = true;
							zbxx_foot_progress.setVisibility(View.GONE);
							zbxx_foot_more.setText(R.string.all_loaded);
						}
						handler.sendEmptyMessage(5);
					}
				}
				break;
			// Runs after every address pass, so the join/exit label always reflects the inCircle
			// value from the latest fetch.
			case 1:
				if (inCircle.equals("0")) {
					m_join.setText(getString(R.string.contacts_join));
				}else {
					m_join.setText(getString(R.string.contacts_exit));
				}
				ambitus_list.onRefreshComplete();
				homepagelistapt.notifyDataSetChanged();
				break;
			case 500:
				ambitus_list.onRefreshComplete();
				Toast.makeText(
						ContactsGroupActivity.this,
						getResources().getString(
								R.string.no_connection_prompt),
						Toast.LENGTH_LONG).show();
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.rerefresh);
				break;
			case 1001:
				ambitus_list.onRefreshComplete();
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.bad_connection);
				break;
			// Sent by handleAddCellFeedback. Only a reply code of 2 with arg1 1 counts as success:
			// it resets paging, asks the list to refresh and, after 1000 ms, rebuilds the adapter
			// through ADD_SUCCESS. A server code of 4 also arrives here, because CODE_FAILURE
			// equals 4, and shows the failure toast.
			case 4:
				int code = msg.getData().getInt("code");
				if (code == 2) {
					if (msg.arg1 == 1) {
						Toast.makeText(
								ContactsGroupActivity.this,
								getString(R.string.denial_share_success),
								Toast.LENGTH_SHORT).show();
						pageNum = 1;
						ambitus_list.clickRefresh();
						handler.sendEmptyMessageDelayed(ADD_SUCCESS, 1000);
					}else{
						Toast.makeText(
								ContactsGroupActivity.this,
								getString(R.string.denial_share_failure),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							ContactsGroupActivity.this,
							getString(R.string.denial_share_failure),
							Toast.LENGTH_LONG).show();
				}
				break;
			case ADD_SUCCESS:
				
				setAdapter();
				ambitus_list.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				ambitus_list.setSelection(0);
				break;
			// Full reload on a worker thread, used at start-up and after a successful join or exit
			// so that inCircle and the list are fetched again.
			case NO_POSITION:
				new Thread() {
					public void run() {
						ifStart = true;
						ContactsGroupActivity.this.initGetData();
						handler.sendEmptyMessage(2);
					}
				}.start();
				break;
			// Cases 7 and 8 index m_obj's rows with `position`, which is computed against `list`.
			// They send their reply to handleAddCellFeedback, which reports through case 4.
			case 7:
				new Thread() {
					public void run() {
						if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
							String result = HttpRequestHomePageClient.setTop(localOrgUID,
									userKey, m_obj.getResultList().get(position).getId());
							handleAddCellFeedback(result);
						} else {
							handler.sendEmptyMessage(500);
						}
					}
				}.start();
				break;
			case 8:
				new Thread() {
					public void run() {
						if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
							String result = HttpRequestShareClient.addShareData(
									m_obj.getResultList().get(position).getOrg_id(),
									localOrgUID, 0, 0, 0, userKey,
									m_obj.getResultList().get(position).getName(),
									ContactsGroupActivity.this.name);
							handleAddCellFeedback(result);
						} else {
							handler.sendEmptyMessage(500);
						}
					}
				}.start();
				break;
			// Shows search results and enters search mode. The footer reads "all loaded" when
			// searchCount ≤ searchPageNum * rowCount; for example, 5 matches on page 1 gives 5 ≤
			// 8. The address pass then covers only the latest search page inside `list`.
			case SEARCH:
				ambitus_list.onRefreshComplete();
				homepagelistapt.notifyDataSetChanged();
				ifSearch = true;
				ifScroll = true;
				if (m_obj == null) {
					ifStart = true;
					handler.sendEmptyMessage(1001);
				} else {
					if (searchCount <= searchPageNum * rowCount) {
						ifStart = true;
						zbxx_foot_progress.setVisibility(View.GONE);
						zbxx_foot_more.setText(R.string.all_loaded);
					}
					new Thread(){
						public void run(){
							AmbutisResultSearch obj = new AmbutisResultSearch();
								for (int i = (searchPageNum - 1) * rowCount; i < list
										.size(); i++) {
									String address = list.get(i).getAddress();
									if (address == null || "".equals(address.trim())
											|| "null".equals(address.trim())) {
										ifStart = false;
										address = obj.getAdressObj(
												list.get(i).getLatitude(),
												list.get(i).getLongitude());
										if (address != null
												&& !"".equals(address.trim())
												&& !"null".equals(address.trim())) {
											list.get(i).setAddress(address);
										} else {
											list.get(i).setAddress(
													getString(R.string.unknown_address));
										}
									}
								}
								ifStart = true;
								handler.sendEmptyMessage(1);
							
						}
					}.start();
				}
				break;
			default:
				break;
			}

		}

		private void toastInfo(String str) {
			Toast.makeText(ContactsGroupActivity.this, str, Toast.LENGTH_LONG)
					.show();
		}
	};
	
	/**
	 * Posted with a five-minute delay by the search click. It goes through handler's common first
	 * step to close a stuck spinner.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			handler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	/**
	 * Shows the spinner and builds the position result on a worker thread; offline it only posts
	 * 500.
	 */
	private void getPosition() {
		if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
			getProgressDialog();
			new Thread() {
				public void run() {
					ifSuccess("");
				}
			}.start();
		} else {
			handler.sendEmptyMessage(500);
		}
	}

	/**
	 * Reads `list` at `position`, not m_obj. If the member has a usable longitude, it sends
	 * CODE_SUCCESS with arg1 1 and a bundle for TraceActivity to handler1; otherwise it sends
	 * handler1 NO_POSITION, which shows a no-position toast.
	 */
	private void ifSuccess(String resultStr) {
			Message msg = new Message();
				msg.what = CODE_SUCCESS;
				msg.arg1 = 1;
				HomePageResult result = list.get(position);
				String longitudeStr = result.getLongitude();
				if (longitudeStr != null && !"".equals(longitudeStr)
						&& !"null" .equals(longitudeStr)) {
					Bundle bundle = new Bundle();
					bundle.putString("target_orgid", result.getOrg_id());
					bundle.putString("orgid", localOrgUID);
					bundle.putString("longitude", longitudeStr);
					bundle.putString("latitude", result.getLatitude());
					// Display name rule used throughout: the remark name, unless it is null, empty
					// or "null", in which case the plain name.
					String remark_name = list.get(position).getRemark_name();
					String targetName;
					if(remark_name == null||remark_name.equals("")||remark_name.equals("null")){
						targetName = list.get(position).getName();
					}else{
						targetName = list.get(position).getRemark_name();
					}
					bundle.putString("targetUserName", targetName);
					bundle.putString("rights_track", "1");
					bundle.putString("record_time", result.getTime());
					bundle.putString("address", result.getAddress());
					msg.setData(bundle);
					handler1.sendMessage(msg);
				} else {
					handler1.sendEmptyMessage(NO_POSITION);
				}
	}

	/**
	 * Fetches page pageNum of the group for the user's stored coordinates and replaces m_obj,
	 * which becomes null if the fetch fails. Callers post message 2 afterwards, and that case
	 * handles the null. It also updates inCircle and corrects coordinates in place by row index,
	 * as the search does.
	 */
	private void initGetData() {
		if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
			getPositionSP();
			HomePageResultSearch homepagelist = new HomePageResultSearch();
			m_obj = homepagelist.getAllGroupListObj(localOrgUID,
					circle_id,userKey, m_longitude,
					m_latitude, pageNum, rowCount);
			if (m_obj != null) {
				inCircle = m_obj.getInCircle();
				int i = 0;
		        AmbutisResultSearch obj1=new AmbutisResultSearch();
		        ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
		        ArrayList<HomePageResult> resultList = m_obj.getResultList();
		        for(i=0;i<resultList.size();i++){
		        	 if(!resultList.get(i).getCoordinate_type().equals("4")){
		        		String longitude = resultList.get(i).getLongitude();
			        	if(longitude!=null&&!longitude.equals("")&&!longitude.equals("null")){
									CorrectResult csrObj = new CorrectResult();
					        		csrObj.setLongitude(Double.parseDouble(resultList.get(i).getLongitude()));
									csrObj.setLatitude(Double.parseDouble(resultList.get(i).getLatitude()));
									csrObj.setIndex(i);
									returndata.add(csrObj);
								}
						}
		        }
		        returndata = obj1.getAllCorrectObj(returndata,0);
		        for(i=0; i<returndata.size();i++){
		        	m_obj.getResultList().get(returndata.get(i).getIndex()).setLatitude(String.valueOf(returndata.get(i).getLatitude()));
		        	m_obj.getResultList().get(returndata.get(i).getIndex()).setLongitude(String.valueOf(returndata.get(i).getLongitude()));
		        }
			}
		} else {
			// Callers still post 2 after this returns, so an offline reload shows both the toast
			// and the offline footer.
			handler.sendEmptyMessage(500);
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens the member dialog instead of a native context menu. Menu info that is not adapter info
	 * is ignored.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// the list has two header rows before the first contact
			this.position = info.position - 2;
			showDialog(1021);
		} catch (ClassCastException e) {
			return;
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case 1021:
			// position is the list index minus the two header rows. It is rejected when it points
			// at a header (negative) or beyond the rows shown in the list.
			if (position >= 0 && position < list.size()) {
				String targetName;
				String remark_name = list.get(position)
						.getRemark_name();
				if (remark_name == null || remark_name.equals("")
						|| remark_name.equals("null")) {
					targetName = list.get(position)
							.getName();
				} else {
					targetName = list.get(position)
							.getRemark_name();
				}
				// The dialog is removed after each choice, so the next long-press creates it again
				// with the new member's name as its title; otherwise showDialog would reuse the
				// cached one.
				dlg = new AlertDialog.Builder(this).setTitle(targetName)
						.setItems(R.array.group_array,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										onMenuItemClick(1021,
												whichButton);
										removeDialog(1021);
									}
								}).setOnKeyListener(new KeyClick(1021)).create();
			}
			break;
		// Join/leave confirmation using a custom layout. The layout is set on the window after
		// show(), once AlertDialog has installed its own content, so it is not overwritten.
		case 1023:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dlg = builder.create();
			dlg.show();
			Window win = dlg.getWindow();
			win.setContentView(R.layout.exit_dialog);
			TextView text = (TextView) win.findViewById(R.id.join_dialog_headsup);
		    TextView title = (TextView) win.findViewById(R.id.join_dialog_title);
		    title.setText(circle_title);
			Button yes = (Button) win.findViewById(R.id.exitBtn0);
			Button no = (Button) win.findViewById(R.id.exitBtn1);
			if(inCircle.equals("0")){
				text.setText(getResources().getString(R.string.group_join_confirm));
			}else if(inCircle.equals("1")){
				text.setText(getResources().getString(R.string.group_exit_confirm));
			}
			final Dialog dialog = dlg;
			yes.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// The worker only hands the request to GroupHandler, whose handler thread then
					// shows the spinner and starts the actual request thread.
					new Thread(){
						public void run(){
							if(inCircle.equals("0")){
								mGroupHandler.addgroup();
							}else if (inCircle.equals("1")){
								mGroupHandler.exitgroup();
							}
						    removeDialog(1023);
						}
					}.start();
					
				}
			});
			no.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		return dlg;
	}

	/**
	 * Turns a server reply into a message for handler. Code 2 becomes what 4 with arg1 1, which
	 * means success. Code 4 becomes what 4 with code 4 in the bundle, which case 4 shows as a
	 * failure. For code 500 or any other code, the blank Message (what 0) is still sent, which
	 * handler treats as a finished load-more. Unparseable JSON sends nothing.
	 */
	private void handleAddCellFeedback(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.getInt("code");
			Message msg = new Message();
			Bundle bundle = new Bundle();
			switch (code) {
			case 2:
				int resultInt = obj.getInt("result");
				msg.what = 4;
				msg.arg1 = 1;
				bundle.putInt("code", code);
				msg.setData(bundle);
				break;
			case 4:
				 msg.what =CODE_FAILURE;
				 bundle.putString("desc",getResources().getString(R.string.set_top_failture)+obj.getString("desc"));
				 bundle.putInt("code", code);
				 msg.setData(bundle);
				break;
			case 500:
				Toast.makeText(ContactsGroupActivity.this,
						getResources().getString(R.string.no_connection_prompt), 1)
						.show();
				break;
			default:
				break;
			}
			if (msg != null) {
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the member dialog choices. 0 places a phone call to the member's mobile (ACTION_CALL
	 * needs the call permission), 1 opens the position lookup if the member has an orgUID, and 2
	 * opens ShareToHimActivity for a result with request code 1335.
	 */
	public void onMenuItemClick(int id, int whichButton) {
		switch (id) {
		case 1021:
			if (whichButton == 0) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + list.get(position).getMobile()));
				startActivity(intent);
			} else if (whichButton == 1) {
				HomePageResult result = list.get(position);
				if(result.getOrg_id()==null||"".equals(result.getOrg_id())){
					Toast.makeText(ContactsGroupActivity.this, getString(R.string.not_a_wzq_user), 1)
					.show();
				}else{
					getPosition();
				}
			} else if (whichButton == 2) {
				HomePageResult result = list.get(position);
				String username = result.getRemark_name();
				if(username == null ||username .equals("" )|| username .equals("null")){
					username = result.getName();
				}
				Intent intent = new Intent(ContactsGroupActivity.this,
						ShareToHimActivity.class);
				Bundle bundle4 = new Bundle();
				bundle4.putString("orguid", localOrgUID);
				bundle4.putString("target_name",
						username);
				bundle4.putString(
						"target_orguid",
						result.getOrg_id());
				bundle4.putString("cell",
						result.getMobile());
				intent.putExtras(bundle4);
				startActivityForResult(intent,
						1335);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends every loaded row, the paging state and either the pressed position or -1 to the map
	 * screen.
	 */
	private void gotoMapPosition(int isLongClick) {
		Intent intent = new Intent(ContactsGroupActivity.this,
				PositionMapActivity.class);
		Bundle b = new Bundle();
		b.putParcelableArrayList("parcelableUser", m_obj.getResultList());
		b.putInt("pageNum", pageNum);
		b.putInt("rowCount", rowCount);
		if (isLongClick == 1) {
			b.putInt("position", position);
		} else {
			b.putInt("position", -1);
		}
		intent.putExtras(b);
		startActivity(intent);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.add_contacts_back:
			this.finish();
			break;
		case R.id.add_group_confirm:
			showDialog(1023);
			break;

		default:
			break;
		}
	}
	/**
	 * synchronized together with ifScroll keeps two scroll-triggered threads from both advancing
	 * pageNum. The page number is raised before the request and rolled back on a null result. For
	 * example, pageNum 2 requests page 3, and a failure returns it to 2 and shows the
	 * bad-connection footer. The calling thread still posts 0 afterwards, and that message resets
	 * ifScroll.
	 */
	private synchronized void loadMoreData() {
		if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
			if(ifScroll){
				ifScroll = false;
				getPositionSP();
				HomePageResultSearch homepagelist = new HomePageResultSearch();
				pageNum++;
				HomePageResultObject m_result = new HomePageResultObject();
				m_result = homepagelist.getAllGroupListObj(localOrgUID,
						circle_id,userKey, m_longitude,
						m_latitude, pageNum, rowCount);
				if (m_result == null) {
					pageNum--;
					handler.sendEmptyMessage(1001);
					return;
				}
				inCircle = m_result.getInCircle();
				AmbutisResultSearch obj1=new AmbutisResultSearch();
		        ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
		        ArrayList<HomePageResult> resultList = m_result.getResultList();
		        for(int i=0;i<resultList.size();i++){
		        	 if(!resultList.get(i).getCoordinate_type().equals("4")){
		        		String longitude = resultList.get(i).getLongitude();
			        	if(longitude!=null&&!longitude.equals("")&&!longitude.equals("null")){
									CorrectResult csrObj = new CorrectResult();
					        		csrObj.setLongitude(Double.parseDouble(resultList.get(i).getLongitude()));
									csrObj.setLatitude(Double.parseDouble(resultList.get(i).getLatitude()));
									csrObj.setIndex(i);
									returndata.add(csrObj);
								}
						}
		        }
		        returndata = obj1.getAllCorrectObj(returndata,0);
		        for(int i=0; i<returndata.size();i++){
		        	m_result.getResultList().get(returndata.get(i).getIndex()).setLatitude(String.valueOf(returndata.get(i).getLatitude()));
		        	m_result.getResultList().get(returndata.get(i).getIndex()).setLongitude(String.valueOf(returndata.get(i).getLongitude()));
		        }
				// The new rows are appended to both m_obj and `list` as the same objects, so the
				// address pass on m_obj also updates what the adapter shows.
				for (int i = 0; i < m_result.getResultList().size(); i++) {
					m_obj.getResultList().add(
							m_result.getResultList().get(i));
					list.add(resultList.get(i));
				}
			}
		} else {
			handler.sendEmptyMessage(500);
		}
	}
	
	/**
	 * Runs join and exit as message steps. GROUP_ADD and GROUP_EXIT show the spinner and start the
	 * request thread. The reply comes back here as GROUP_SUCCESS or GROUP_FAILTURE carrying a
	 * "desc" text, and success triggers a full reload through handler NO_POSITION.
	 */
	class GroupHandler extends Handler {
		private final int GROUP_ADD = 0;
		private final int GROUP_SUCCESS = 1;
		private final int GROUP_FAILTURE = 2;
		private final int GROUP_EXIT = 3;

		public void handleMessage(Message msg) {
			// Every message, including GROUP_ADD itself, cancels the current spinner first, so the
			// spinner opened for a request closes when its result message arrives.
			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {
			case GROUP_EXIT:
				getProgressDialog();
				if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
					new Thread() {
						public void run() {
							String result = HttpRequestContactClient.exitgroup(
									localOrgUID, circle_id, userKey);
							System.out.println("group add =" + result);
							// A null reply, a code other than 2, and a JSON error all end in
							// GROUP_FAILTURE, each with a specific text.
							if (result == null) {
								Message msg = new Message();
								msg.what = GROUP_FAILTURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc",getString(R.string.no_data));
								msg.setData(bundle);
								sendMessage(msg);
							} else {
								try {
									JSONObject jo = new JSONObject(result);
									int code = jo.getInt("code");
									Message msg = null;
									switch (code) {
									case 2:
										msg = new Message();
										msg.what = GROUP_SUCCESS;
										Bundle bundle = new Bundle();
										bundle.putString(
												"desc",
												getString(R.string.contacts_exit_group_success));
										msg.setData(bundle);
										break;
									case 4:
										msg = new Message();
										msg.what = GROUP_FAILTURE;
										Bundle bundle1 = new Bundle();
										bundle1.putString(
												"desc",
												getString(R.string.contacts_exit_group_failture));
										msg.setData(bundle1);
										break;

									default:
										sendFailure(R.string.contacts_exit_group_failture);
										break;
									}
									if (msg != null) {
										sendMessage(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									sendFailure(R.string.contacts_exit_group_failture);
								}
							}
						}
					}.start();
				} else {
					// Offline, case 500 of this handler shows the no-connection toast.
					sendEmptyMessage(500);
				}
				break;
			case GROUP_ADD:
				getProgressDialog();
				if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
					new Thread() {
						public void run() {
							String result = HttpRequestContactClient.addgroup(
									localOrgUID, circle_id, userKey);
							System.out.println("group add =" + result);
							if (result == null) {
								Message msg = new Message();
								msg.what = GROUP_FAILTURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc",getString(R.string.no_data));
								msg.setData(bundle);
								sendMessage(msg);
							} else {
								try {
									JSONObject jo = new JSONObject(result);
									int code = jo.getInt("code");
									Message msg = null;
									switch (code) {
										case 2:
											msg = new Message();
											msg.what = GROUP_SUCCESS;
											Bundle bundle = new Bundle();
											bundle.putString(
													"desc",
													getString(R.string.contacts_join_group_success));
											msg.setData(bundle);
											break;
										case 4:
											msg = new Message();
											msg.what = GROUP_FAILTURE;
											Bundle bundle1 = new Bundle();
											bundle1.putString(
													"desc",
													getString(R.string.contacts_join_group_failture));
											msg.setData(bundle1);
											break;

										default:
											sendFailure(R.string.contacts_join_group_failture);
											break;
									}
									if (msg != null) {
										sendMessage(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									sendFailure(R.string.contacts_join_group_failture);
								}
							}
						}
					}.start();
				} else {
					sendEmptyMessage(500);
				}
				break;
			case GROUP_SUCCESS:
				ContactsGroupActivity.this.handler.sendEmptyMessage(NO_POSITION);
				toastInfo(msg.getData().getString("desc"));
				break;
			case GROUP_FAILTURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case 500:
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				break;
			}
		}

		private void toastInfo(String str) {
			Toast.makeText(ContactsGroupActivity.this, str, Toast.LENGTH_LONG)
					.show();
		}
		/**
		 * Wraps a string resource into a GROUP_FAILTURE message for this handler.
		 */
		private void sendFailure(int descId) {
			Message msg = obtainMessage(GROUP_FAILTURE);
			Bundle bundle = new Bundle();
			bundle.putString("desc", getString(descId));
			msg.setData(bundle);
			sendMessage(msg);
		}
		/**
		 * Entry points used by the worker in dialog 1023; the work itself then starts on this
		 * handler's thread.
		 */
		public void addgroup(){
			sendEmptyMessage(GROUP_ADD);
		}
		public void exitgroup(){
			sendEmptyMessage(GROUP_EXIT);
		}
	}
	/**
	 * Loads the user's own coordinates, which default to "0". This reassigns sp to a different
	 * preferences file, so sp stops pointing at the account preferences read in onCreate.
	 */
	private void getPositionSP() {
		sp = getSharedPreferences("writeposition", MODE_PRIVATE);
		m_longitude = sp.getString("my_longitude", "0");
		m_latitude = sp.getString("my_latitude", "0");
	}

	/**
	 * Replaces the shared dialog field with a new spinner each time. Cancelling it also removes
	 * the pending search timeout.
	 */
	private void getProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(this.getString(R.string.status));
		dialog.setMessage(this.getString(R.string.processing));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handler.removeCallbacks(runnable);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The back key removes the dialog with this id instead of just hiding it, so it is created
	 * again next time, and the key press is consumed.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;
		public KeyClick(int i) {
            this.id=i;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
            	ContactsGroupActivity.this.removeDialog(id);
            	return true;
            }
            
            return false;
        }
		
	}
	
	/**
	 * The first back press finishes the activity; repeated key events from holding the key fall
	 * through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	this.finish();
        	return true;
        } else {
			return super.onKeyDown(keyCode, event);
        }
    }
	/**
	 * Advances searchPageNum and fetches that page on its own thread, appending parsed rows
	 * straight to `list`. Correction covers only the new rows, from list.size() - length; for
	 * example, 8 existing rows plus 5 new ones gives indexes 8 to 12. A null reply posts 444, and
	 * a non-2 code or a parse error posts nothing from this thread. searchPageNum stays advanced
	 * in every case.
	 */
	private synchronized void searchLoadMoreData() {
		if (SystemUtils.isNetworkConnected(ContactsGroupActivity.this)) {
			if(ifScroll){
				ifScroll = false;
				getPositionSP();
		        searchPageNum ++;
				final String name = editinput.getText().toString().trim();
				new Thread(){
					public void run(){
						
						String resultStr = HttpRequestContactClient.searchForGroup(localOrgUID, circle_id, searchPageNum, rowCount, m_longitude, m_latitude, userKey,name);
						if (resultStr != null) {
							try {
								JSONObject jo = new JSONObject(resultStr);
								int code = jo.getInt("code");
								searchCount = jo.getJSONObject("result").getInt("totalCount");
								if(code == 2){
									
										JSONArray rowsArr = jo.getJSONObject("result").getJSONArray("list");
										int length = rowsArr.length();
										for (int i = 0; i < length; i++) {
											HomePageResult result = new HomePageResult();
											JSONObject rowObj = rowsArr
													.getJSONObject(i);
											result.setId(rowObj.getInt("id"));
											result.setOrg_id(rowObj
													.getString("orgUID"));
											result.setDistance(rowObj.getString("distance"));
											result.setAutograph(rowObj.getString("autograph"));
											result.setName(rowObj
													.getString("name"));
											result.setRemark_name(rowObj
													.getString("remark_name"));
											String remark_name = rowObj
													.getString("remark_name");
											String targetName;
											if(remark_name == null||"".equals(remark_name)||"null".equals(remark_name)){
												targetName = rowObj.getString("name");
											}
											String sort_key = rowObj
													.getString("sort_key");
											result.setSort_key(rowObj
													.getString("sort_key"));
											String time = rowObj
													.getString("update_datetime");
											result.setUpdate_time(rowObj
													.getString("update_datetime"));
											if(time != null && !"".equals(time)){
												String now =TimeUtils.getStringDateShort();
												String update_time = TimeUtils.strToDateLong(time);
												if(now.equals(update_time)){
													long mill = TimeUtils.getLongFromStrTime(time);
													long mill1 = System.currentTimeMillis();
													if (mill1 - mill > 300000){
														result.setIsOnline("0");
													} else{
														result.setIsOnline("1");
													}
													time = TimeUtils.getDisTime(time);
												} else {
													time = TimeUtils.getDateTime(time);
													result.setIsOnline("0");
												}
											} else {
												result.setIsOnline("0");
											}
											result.setTime(time);
											result.setAddress(rowObj
													.getString("address"));
											result.setPic_url(rowObj
													.getString("photo_url"));
											result.setLongitude(rowObj
													.getString("longitude"));
											result.setLatitude(rowObj
													.getString("latitude"));
											
											result.setRemark_name(rowObj
													.getString("remark_name"));
											
											result.setMobile(rowObj
													.getString("mobile"));
											
											result.setCoordinate_type(rowObj
													.getString("coordinate_type"));
											
											list.add(result);
										}
										int i = 0;
								        AmbutisResultSearch obj1=new AmbutisResultSearch();
								        ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
								        for(i=list.size()-length;i<list.size();i++){
								        	 if(!list.get(i).getCoordinate_type().equals("4")){
								        		    CorrectResult csrObj = new CorrectResult();
													String longitude = list.get(i).getLongitude();
										        	if(longitude!=null&&!longitude.equals("")&&!longitude.equals("null")){
										        		csrObj.setLongitude(Double.parseDouble(list.get(i).getLongitude()));
														csrObj.setLatitude(Double.parseDouble(list.get(i).getLatitude()));
														csrObj.setIndex(i);
														returndata.add(csrObj);
										        	}
												}
								        }
								        if(returndata.size()>0){
								        	returndata = obj1.getAllCorrectObj(returndata,0);
								        	for(i=0; i<returndata.size();i++){
								        		list.get(returndata.get(i).getIndex()).setLatitude(String.valueOf(returndata.get(i).getLatitude()));
								        		list.get(returndata.get(i).getIndex()).setLongitude(String.valueOf(returndata.get(i).getLongitude()));
								        	}
								        	
								        }							
								        handler.obtainMessage(SEARCH).sendToTarget();
								    }
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							handler.obtainMessage(444).sendToTarget();
						}
					}
				}.start();
			}
		} else {
			handler.sendEmptyMessage(500);
		}
	}
}
