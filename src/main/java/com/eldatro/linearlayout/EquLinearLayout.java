/*
 * Shows the user's equipment in a pull-to-refresh list with a search box, a side bar and two or
 * three header views of its own, and handles delete, share and navigation for a long-pressed row.
 * A refresh starts a worker thread whose parsed rows go into orgList; bindRefresh then posts a
 * message to myHandler, and on the main thread the handler rewrites the local table, copies
 * orgList into list (the adapter's rows) and updates the view. The delete, navigation and position
 * requests use the same thread-then-message pattern and also open a wait dialog with a 30-second
 * timeout; any message that reaches myHandler cancels that dialog, and with it the timeout.
 * head2Shown must stay in step with the headers actually attached, since click and context-menu
 * positions are offset by the header count.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.SelectEquInfo;
import com.garrivik.db.EquAdapter;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.equ.AddMoreEquipmentActivity;
import com.eldatro.activity.equ.EquDetailActivity;
import com.eldatro.activity.equ.ShareEquActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.activity.more.EquListActivity;
import com.eldatro.adapter.EquListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.SideBar;
import com.eldatro.ui.WaitDialog;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.BaiduMapUtils;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquLinearLayout extends wztLinearLayout {
    
	private List<SelectEquInfo> bindList;
	private PullToRefreshListview listView;
	private View head;
	private View head1;
	private View head2;
	/** head2 is one of the list's header views (set by BIND_ADAPTER and UNBIND_ADAPTER) */
	private boolean head2Shown;
	private EditText search;
	private ProgressBar  foot_progress;
	private TextView foot_more;
	private View loadMoreView;
	private Button add ;
	private Button refresh;
	private EquAdapter equAdapter;
	private EquListAdapter adapter;
	private SharedPreferences sp;
	private SharedPreferences sp1;
	private WindowManager windowManager;
	private SideBar sideBar;
	private TextView characterTxt;
	private String cellStr;
	private String m_orgUID;
	private Context mContext;
	private String userKey;
	private String ifBind;
	private PinyinSearch pysearch;
	private WaitDialog dialog;
	private String longitude;
	private String latitude;
	private double longitude_double;
	private double latitude_double;
	private String target_orguid;
	private int rights_position;
	private int rights_track;
	private int position;
	private double navi_longitude;
	private double navi_latitude;
	private String target_name;
	private String update_datetime;
	private String address;
	/**
	 * Full result of the last load. The search filter and initShowData rebuild list from it, which
	 * also undoes any REMOVE_LIST or MODIFY_LIST edit that was made to list alone.
	 */
	private List<SelectEquInfo> orgList = new ArrayList<SelectEquInfo>();
	/**
	 * Rows the EquListAdapter shows; the position field and the click offsets index into this
	 * list, not into orgList.
	 */
	private List<SelectEquInfo> list = new ArrayList<SelectEquInfo>();
	
    /**
     * Server "code" values: 2 means success and 4 means failure with a "desc" text. The same
     * constants are reused as handler message codes.
     */
    private final int CODE_SUCCESS = 2;
    private final int CODE_FAILURE = 4;
    /**
     * Handler message codes. The literals 444 (parse error or empty reply), 500 (no network) and
     * 1001 (only calls onRefreshComplete) are used alongside them.
     */
    private final int NO_EQUIPMENT = 12;
	private final int REMOVE_LIST = 14;
	private final int MODIFY_LIST = 111;
	private final int EQU_DISPLAY = 18;
	private final int SET_ADAPTER = 19;
	private final int BIND_ADAPTER = 20;
	private final int UNBIND_ADAPTER = 21;
	/**
	 * NOT_REPORT and SUCCESS are values of a reply flag carried in arg1, not message codes.
	 */
	private final int NOT_REPORT = 0;
	private final int NAVI_SUCCESS = 10001;
	private final int NAVI_FAIL = 10002;
	private final int TIME_OUT = 7;
	/**
	 * Delay in milliseconds (30 s) before myRunnable posts TIME_OUT; getProgressDialog shows how
	 * the delay is withdrawn.
	 */
	private final long TIME_LIMIT = 30000L;
	private int totalCount = 0;
	private final int ADD_SUCCESS = 11;
	private final int ROW_COUNT = 20;
	private final int SUCCESS = 1;
	private final int POSITION_SUCCESS = 13;
	/**
	 * Item id of the single options-menu entry.
	 */
	private final int MENU_EQU_LIST = 1;
	
	public EquLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EquLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Context ctx) {
		// Order matters: the preferences supply m_orgUID before EquAdapter is built with it, the
		// stored location is read before the first request sends it, and the views exist before
		// listeners attach. Startup ends with the same clickRefresh call that the refresh button
		// uses.
		super.onCreate(ctx);
		mContext = ctx;
		getLocalInfo();
		getLocation();
		initViews();
		initAdapter();
		setAdapter();
		setListeners();
		listView.clickRefresh();
	}
	
	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	
	/**
	 * Casts mContext to MainActivity and Activity, so this layout works only inside MainActivity.
	 * Only head and head1 are attached here; head2 is inflated but attached only by BIND_ADAPTER.
	 */
	private void initViews() {
		listView = (PullToRefreshListview)findViewById(R.id.wzt_equ_list);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		characterTxt = (TextView) LayoutInflater.from(mContext).inflate(R.layout.list_position, null);
		
		head = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.contact_head, null);
		search = (EditText)head.findViewById(R.id.editText1);
		
		
		head1 = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.equ_head, null);
		refresh = (Button)findViewById(R.id.wzt_equ_map);
		
		head2 = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.equ_head2, null);
		
		listView.addHeaderView(head);
		listView.addHeaderView(head1);
		
		// The add button lives in the activity's layout, not in this view, so the lookup goes
		// through the Activity.
		add = (Button)((Activity)mContext).findViewById(R.id.wzt_equ_add);
		// characterTxt is added straight to the window as an invisible, non-focusable,
		// non-touchable overlay and handed to the side bar; onDestroy must remove it again.
		characterTxt.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(characterTxt, lp);
		sideBar.setTextView(characterTxt);
		pysearch = new PinyinSearch();
	}
	
	/**
	 * Missing keys default to empty strings, so m_orgUID is "" until it has been stored.
	 */
	private void getLocalInfo() {
		sp = mContext.getSharedPreferences("www.weizhitong.com", 0);
		cellStr = sp.getString("cell", "");
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		ifBind = sp.getString("ifBind", "");
	}
	
	private void initAdapter() {
		// The local table is scoped to m_orgUID; it is opened here and closed in onDestroy.
		equAdapter = new EquAdapter(mContext, m_orgUID);
		adapter = new EquListAdapter(mContext, list, myHandler);
		equAdapter.open();
	}
	
	private void setAdapter() {
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onDestroy() {
		// Undoes initAdapter and initViews. An overlay added through WindowManager stays attached
		// unless it is removed explicitly.
		equAdapter.close();
		windowManager.removeView(characterTxt);
	}
	

	/**
	 * Sends the stored location with the user's orgUID and parses the equipment list on a new
	 * thread. synchronized guards only the start of the thread; the request runs after the lock is
	 * released. With no network, 500 is posted at once.
	 */
	private synchronized void getShareInfoData() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			new Thread() {
				
			
				public void run() {
					super.run();
					String result = HttpRequestSettingClient.requestListEqu(m_orgUID, longitude, latitude); 
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								// Rows are parsed into a local list and assigned to orgList only
								// after the whole array is read. A JSONException part-way through
								// therefore leaves the previous orgList intact and posts 444.
								List<SelectEquInfo> parsed = new ArrayList<SelectEquInfo>();
								JSONObject resultObj = obj.getJSONObject("result");
								if (resultObj != null) {
									// A "getlist" value other than 1 stores an empty orgList and
									// posts NO_EQUIPMENT. bundle_orguid is kept as target_orguid
									// for getPosition and the delete path.
									int listAE = Integer.parseInt(resultObj.getString("getlist"));
									target_orguid = resultObj.getString("bundle_orguid");
									target_name = resultObj.getString("name");
									boolean ifEmpty = false;
									// The text "null" counts as no target, just like null or "".
									// ifEmpty then decides in bindRefresh whether head2 is shown.
									if (target_orguid == null || "".equals(target_orguid) || "null".equals(target_orguid)) {
										ifEmpty = true;
									}
									if (listAE == 1) {
										JSONArray resArray = resultObj.getJSONArray("list");
										for (int i=0; i<resArray.length(); i++) {
											SelectEquInfo ei = new SelectEquInfo();
											JSONObject object = resArray.getJSONObject(i);
											String nameStr = object.getString("NAME");
											ei.setNAME(nameStr);
											ei.setAddress(object.getString("address"));
											ei.setAutograph(object.getString("autograph"));
											ei.setDevice_type(object.getString("device_type"));
											String dis = object.getString("distance");
											// org.json's getString returns JSON null as the text
											// "null", which becomes a distance of 0.
											if (dis != null && !"null".equals(dis)) {
												ei.setDistance(Double.parseDouble(dis));
											} else {
												ei.setDistance(0);
											}
											ei.setTime(object.getString("update_datetime"));
											String sort_key = object.getString("sort_key");
											// Without a server sort key, the pinyin of the name is
											// used, so the search still has a key to match.
											if (sort_key == null || "null".equals(sort_key) || "".equals(sort_key)) {
												sort_key = pysearch.getPingYin(nameStr);
											}
											ei.setSort_key(sort_key);
											ei.setOrguid(object.getString("orguid"));
											ei.setBundle_orguid(object.getString("bundle_orguid"));
											parsed.add(ei);
											Log.i("robin", "orglist "+ (orgList == null));
										}
										// A filled list posts nothing from here; bindRefresh alone
										// sends BIND_ADAPTER, UNBIND_ADAPTER or CODE_SUCCESS.
										orgList = parsed;
										bindRefresh(ifEmpty);
									} else {
										orgList = parsed;
										msg = new Message();
										msg.what = NO_EQUIPMENT;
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
							// Reply codes other than 2 and 4 leave msg null, so nothing is posted.
							if (msg != null) {
								myHandler.sendMessage(msg);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(444);
						}
					} else {
						// A null or empty reply is reported as CODE_FAILURE with the
						// bad-connection text, followed by 1001, which only calls
						// onRefreshComplete again.
						Message msg = new Message();
						msg.what = CODE_FAILURE;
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
	 * Bound to the looper of the thread that built this view. Each message first cancels a showing
	 * wait dialog; that dialog's cancel listener removes the pending myRunnable, so any reply,
	 * success or error, also stops the timeout.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			switch (msg.what) {
			
			case NO_EQUIPMENT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_equ_added));
				break;
				
			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				Bundle bundle = msg.getData();
				toastInfo(bundle.getString("desc"));
				break;
				
			// Replaces the whole local table with the fresh rows and reads them back. The parsed
			// items never had an id set, and the delete path passes getId() of these read-back
			// rows to deleteOneByID. list is then refilled and the adapter set again, which
			// BIND_ADAPTER and UNBIND_ADAPTER rely on after detaching it.
			case CODE_SUCCESS:
				if (orgList != null) {
					equAdapter.deleteAllData();
					equAdapter.inserEqusResult(orgList);
					orgList = equAdapter.queryAllData();
				}
				
				initShowData();
				setAdapter();
				
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(mContext.getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				sideBar.setListView(listView, 1);
				sideBar.setVisibility(View.VISIBLE);
				break;
				
			case TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.login_overtime));
				break;
				
			// Like CODE_SUCCESS, but for rows that onRefresh has already read from the table, so
			// nothing is written and the adapter is not reset.
			case EQU_DISPLAY:
				initShowData();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(mContext.getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				sideBar.setListView(listView, 1);
				sideBar.setVisibility(View.VISIBLE);
				break;
				
			case SET_ADAPTER:
				listView.setAdapter(adapter);
				break;
				
			case 444:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(mContext.getResources().getString(R.string.connection_error));
				break;
				
			case 500:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(mContext.getResources().getString(R.string.no_connection_prompt));
				break;
				
			// REMOVE_LIST and MODIFY_LIST carry an index into list in arg1, and MODIFY_LIST also
			// carries the new row in obj. myHandler is also passed to EquListAdapter. Only list
			// changes, so the next search or load restores the rows from orgList.
			case REMOVE_LIST:
				list.remove(msg.arg1);
				adapter.notifyDataSetChanged();
				break;
				
			case 1001:
				listView.onRefreshComplete();
				break;
				
			case MODIFY_LIST:
				list.remove(msg.arg1);
				list.add(msg.arg1, (SelectEquInfo)msg.obj);
				adapter.notifyDataSetChanged();
				break;

			case POSITION_SUCCESS:
				
				// arg1 is the getAddress flag from ifSuccess. 0 gives a not-reported toast, 1
				// opens TraceActivity with the coordinates, time and address that ifSuccess
				// stored, and any other value gives a no-info toast.
				switch (msg.arg1) {
				
				case NOT_REPORT:
					toastInfo(mContext.getString(R.string.not_report));
					break;
				
				case SUCCESS:
					Intent intent = new Intent(mContext, TraceActivity.class);			
					Bundle bundle1 = new Bundle();
					bundle1.putString("target_orgid", target_orguid);
					bundle1.putString("orgid", m_orgUID);
					bundle1.putString("latitude", String.valueOf(latitude_double));
					bundle1.putString("longitude", String.valueOf(longitude_double));
					bundle1.putString("rights_track", String.valueOf(rights_track));
					bundle1.putString("targetUserName", target_name);
					bundle1.putString("record_time", update_datetime);
					bundle1.putString("address", address);
					intent.putExtras(bundle1);
					mContext.startActivity(intent);
					break;
	
				default:
					toastInfo(mContext.getString(R.string.no_relative_info));
					break;
				}
				break;
				
			case BIND_ADAPTER:
				// Rebuilds the headers in the order head, head2, head1 while the adapter is
				// detached, and CODE_SUCCESS then sets the adapter again. With head2 attached,
				// item rows start one position later, which head2Shown records for onItemClick and
				// onCreateContextMenu. setPosition gets 3 here and 2 in UNBIND_ADAPTER.
				listView.rHeadView();
				listView.removeHeaderView(head);
				listView.removeHeaderView(head2);
				listView.removeHeaderView(head1);
				listView.setAdapter(null);
				listView.aHeadView();
				listView.addHeaderView(head);
				listView.addHeaderView(head2);
				head2Shown = true;
				listView.addHeaderView(head1);
				adapter.setPosition(3);
				myHandler.sendEmptyMessage(CODE_SUCCESS);
				break;
				
			case UNBIND_ADAPTER:
				// Same rebuild as BIND_ADAPTER, but leaves head2 out.
				listView.rHeadView();
				listView.removeHeaderView(head);
				listView.removeHeaderView(head2);
				listView.removeHeaderView(head1);
				listView.setAdapter(null);
				listView.aHeadView();
				listView.addHeaderView(head);
				listView.addHeaderView(head1);
				head2Shown = false;
				adapter.setPosition(2);
				myHandler.sendEmptyMessage(CODE_SUCCESS);
				break;
				
			case NAVI_SUCCESS:
				// arg1 is getRights from ifNaviSuccess. For 1, the own position is re-read from
				// preferences first, so the route starts from the latest stored point ("0.0" if
				// none), and the target is the pair that ifNaviSuccess stored.
				switch (msg.arg1) {
				
				case SUCCESS:
					getLocation();
					BaiduMapUtils.baiduNavi(((MainActivity)mContext), Float.parseFloat(latitude), Float.parseFloat(longitude), 
							(float)navi_latitude, (float)navi_longitude);
					break;

				default:
					toastInfo(mContext.getString(R.string.no_relative_position_info));
					break;
				}
				break;
				
			case NAVI_FAIL:
				String desc = msg.getData().getString("desc");
				toastInfo(getResources().getString(R.string.contacts_navi_failture)+desc);
				break;
				
			default:
				break;
			}
		}
	};
	
	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Posted with TIME_LIMIT when a wait dialog opens. If no reply message arrives and the dialog
	 * is not canceled within 30 s, it posts TIME_OUT, which closes the dialog and shows a toast.
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	private void setListeners() {
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull refresh empties list and the search box before loading. Without network,
				// list is left as it is and 500 is posted.
				if (SystemUtils.isNetworkConnected(mContext)) {
					list.clear();
					search.setText("");
					search.clearFocus();
					getShareInfoData();
				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// header rows come first: three without head2, four with it
				SelectEquInfo equInfo;
				// Example: with five rows and no head2, positions 3 to 7 map to list entries 0 to
				// 4, and position 8, one past the last row, is ignored like the header positions.
				if (!head2Shown) {
					if (arg2 == 0 || arg2 == 1 || arg2 == 2 || arg2 == list.size()+3) {
						return;
					}
					equInfo = list.get(arg2 - 3);
				} else {
					if (arg2 == 0 || arg2 == 1 || arg2 == 2 || arg2 == 3 || arg2 == list.size()+4) {
						return;
					}
					equInfo = list.get(arg2 - 4);
				}
						
				// The result for request code 1330 comes back through onBuddyActivityResult.
				Intent intent = new Intent(mContext, EquDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("equInfo", equInfo);
				intent.putExtras(bundle);
				((Activity)mContext).startActivityForResult(intent, 1330);
			}
		});
		
		listView.setOnCreateContextMenuListener(((MainActivity)mContext));
		
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AddMoreEquipmentActivity.class);
				((Activity)mContext).startActivityForResult(intent, 1326);
			}
		});
		
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This local PinyinSearch named search hides the EditText field of that name. Each
				// change rebuilds list from orgList: empty input copies every row; input that
				// isPinYin accepts is matched against the sort key by pinyin (spaces dropped) when
				// the key contains Chinese, and otherwise against the start of the name; any other
				// input matches a substring of the name.
				PinyinSearch search = new PinyinSearch();
				String condition = s.toString();
				if (list != null) {
					list.clear();
				}
				if (condition.length() > 0) {
					if (null != orgList && orgList.size() > 0) {
						for (SelectEquInfo m_data : orgList) {
							boolean show = false;
							String sort_key = m_data.getSort_key();
							String name = m_data.getNAME();
							if (search.isPinYin(condition)) {
								if (search.containCn(sort_key)) {
									show = search.pyMatches
											(sort_key, condition.replaceAll(" ", ""));
								} else if (name != null && name.startsWith(condition)) {
									show = true;
								}
							} else {
								if (name.contains(condition)) {
								    show = true;
								}
							}
							if(show) {
							    list.add(m_data);
							}
							
						}
						
					}
				} else {
					for (int i=0; i<orgList.size(); i++) {
						list.add(orgList.get(i));
					}
				}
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
		
		head1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ShareEquActivity.class);
				mContext.startActivity(intent);
			}
		});
				
		head2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on head2 fetches the position of the target from the last load.
				getPosition();
			}
		});
		
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.clickRefresh();
			}
		});;
	}
	
	private void getLocation() {
		// Own position from the "writeposition" preferences, "0.0" when missing. It is kept as
		// strings because getShareInfoData sends it as text.
		sp1 = mContext.getSharedPreferences("writeposition", 0);
		longitude = sp1.getString("my_longitude", "0.0");
		latitude = sp1.getString("my_latitude", "0.0");
	}
	
	/**
	 * Copies the rows into list instead of aliasing orgList, so filtering can clear list without
	 * emptying the loaded rows.
	 */
	private void initShowData() {
		list.clear();
		if (null != orgList) {
			for (int i = 0; i < orgList.size(); i++) {
				list.add(orgList.get(i));
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// Turns the pressed row into an index into list with the same header offset as
			// onItemClick; for example, info.position 5 with head2 shown gives 1. A header row
			// gives a negative index, for which onCreateDialog builds nothing. A menuInfo of
			// another type is ignored.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (!head2Shown) {
				position = info.position - 3;
			} else {
				position = info.position - 4;
			}
			((MainActivity)mContext).showDialog(1325);
		} catch (ClassCastException e) {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The menu opens the equipment list, where each device can be renamed, bound or unbound and
	 * shared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_EQU_LIST, Menu.NONE, R.string.device_management);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_EQU_LIST) {
			mContext.startActivity(new Intent(mContext, EquListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Only id 1325 is built, and only for a valid position; the dialog is titled with that
		// row's name and passes the chosen item index to onMenuItemClick. Every other id returns
		// null.
		AlertDialog dialog = null;
		switch (id) {
		case 1325:
			// removeDialog after a choice, Back or a cancel makes the next long press build a new dialog
			// titled with that row's name, instead of reusing the cached one.
			if (position >= 0 && position < list.size()) {
				String nickName = list.get(position).getNAME();
				dialog = new AlertDialog.Builder(mContext)
				.setTitle(nickName)
				.setItems(R.array.equ_click, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						onMenuItemClick(1325, which);
						((MainActivity)mContext).removeDialog(1325);
					}

				})
				.setOnKeyListener(new KeyClick(1325))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((MainActivity)mContext).removeDialog(1325);
					}
				}).create();
			}
			break;

		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * Back removes the dialog and returns true to consume the key; other keys return false and
	 * keep their default handling.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;
		public KeyClick (int id) {
			this.id = id;
		}
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				((MainActivity)mContext).removeDialog(id);
				flag = true;
			}
			return flag;
		}

	}
	
	/**
	 * type is the dialog id and pos the chosen item. 0 deletes the row on the server and in the
	 * table, 1 opens sharing for it with type 2, and 2 starts navigation to it. Each branch uses
	 * the position field set by onCreateContextMenu.
	 */
	public void onMenuItemClick(int type, int pos) {
		switch (type) {
		case 1325:
			if (pos == 0) {
				if (SystemUtils.isNetworkConnected(mContext)) {
					getProgressDialog();
					myHandler.postDelayed(myRunnable, TIME_LIMIT);
					
				
					new Thread() {

						@Override
						public void run() {
							// The row is taken before the request, and orgList.remove(info) drops
							// that same object once the server confirms with delAE 1.
							SelectEquInfo info = list.get(position);
							String bundel_orguid = info.getBundle_orguid();
							String result = HttpRequestSettingClient.requestDelEqu(list.get(position).getOrguid());
							if (result != null && !"".equals(result) && !"".equals(result)) {
								try {
									JSONObject obj = new JSONObject(result);

									int code = obj.getInt("code");
									Message msg = null;
									switch (code) {
									case CODE_SUCCESS:
										int res = Integer.parseInt(obj.getJSONObject("result").getString("delAE"));
										if (res == 1) {	
											long i = equAdapter.deleteOneByID(list.get(position).getId());
											orgList.remove(info);
											// If deleteOneByID does not report one row, or the
											// reply code is neither 2 nor 4, no message is posted,
											// and the wait dialog stays open until TIME_OUT.
											if (i == 1) {
												// With a bound target, head2 is dropped when the
												// deleted device was bound to this user. Otherwise
												// the list reloads from the table.
												if (target_orguid != null && !"".equals(target_orguid)
														&& bundel_orguid != null && bundel_orguid.equals(m_orgUID)) {
													bindRefresh(true);
												} else {
													onRefresh();
												}
											}
										} else {
											msg = new Message();
											msg.what = CODE_FAILURE;
											Bundle bundle = new Bundle();
											bundle.putString("desc", mContext.getString(R.string.operate_failure));
											msg.setData(bundle);
										}
										break;
									case CODE_FAILURE:
										msg = new Message();
										Bundle bundle = new Bundle();
										bundle.putString("desc", obj.getString("desc"));
										msg.what = CODE_FAILURE;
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
								myHandler.sendEmptyMessage(444);
							}
						}
					}.start();
				} else {
					myHandler.sendEmptyMessage(500);
				}
			} 
			
			else if (pos == 1) {
				Intent intent = new Intent(mContext, ShareMyToActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", list.get(position).getNAME());
				bundle.putString("orguid", list.get(position).getOrguid());
				bundle.putInt("type", 2);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
			
			else if (pos == 2){
				getNaviPosition();
			}
			break;

		default:
			break;
		}
	}
	
	private void getNaviPosition() {
		// Asks for the chosen row's position using the own orgUID, the row's orguid and userKey.
		// The reply is parsed on the worker thread by ifNaviSuccess.
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {
					String result = HttpRequestSettingClient.requestShareAndPosition
							(m_orgUID, list.get(position).getOrguid(), userKey);
					ifNaviSuccess(result);
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
		
	}
	
	private void ifNaviSuccess(String resultStr) {
		// Coordinates are written to fields before the message is posted, so the handler can read
		// them on the main thread. A null reply posts 444. A JSONException, or a code other than 2
		// or 4, posts nothing and leaves the dialog to TIME_OUT.
		if (resultStr != null) {
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					int getRights = Integer.parseInt(resObject.getString("getRights"));
					msg.what = NAVI_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == 1) {
						navi_longitude = resObject.getDouble("longitude");
						navi_latitude = resObject.getDouble("latitude");
					}
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = NAVI_FAIL;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null) {
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}
	}
	
	/**
	 * Re-reads the table on a worker thread and posts EQU_DISPLAY; the delete path uses this when
	 * no header change is needed.
	 */
	public void onRefresh() {
		new Thread() {
			public void run() {
				orgList = equAdapter.queryAllData();
				myHandler.sendEmptyMessage(EQU_DISPLAY);
			};
		}.start();
	}
	
	
	/**
	 * The cancel listener is the only place where myRunnable is removed, and the handler triggers
	 * it by canceling the dialog on every message.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(mContext);
		dialog.show("", mContext.getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	/**
	 * Public entry that onBuddyActivityResult uses after a device is added or changed.
	 */
	public void refresh() {
		listView.clickRefresh();
	}

	/**
	 * A device added (request 1326, result 1327) or changed on its details screen (request 1330,
	 * result 1331 with isResultFresh 1) reloads the list.
	 */
	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1326 && resultCode == 1327) {
			refresh();
		} else if (requestCode == 1330 && resultCode == 1331 && data != null
				&& data.getExtras().getInt("isResultFresh") == 1) {
			refresh();
		}
	}
	
	/**
	 * Requests the position of target_orguid, taken from bundle_orguid in the last load; the reply
	 * goes through ifSuccess.
	 */
	private void getPosition() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {
					String result = HttpRequestSettingClient.requestBindEquPosition(target_orguid, userKey);
					ifSuccess(result);
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}
	
	private void ifSuccess(String resultStr) {
		// On getAddress 1, both rights fields are set to 1 and the coordinates, time and address
		// are stored for the TraceActivity launch in POSITION_SUCCESS. A code-4 reply is posted as
		// CODE_FAILURE, which also ends the list refresh. JSON errors post nothing.
		if (resultStr != null) {
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					int getAddress = Integer.parseInt(resObject.getString("getAddress"));
					msg.what = POSITION_SUCCESS;
					msg.arg1 = getAddress;
					if (getAddress == 1) {
						rights_position = 1;
						rights_track = 1;
						longitude_double = resObject.getDouble("longitude");
						latitude_double = resObject.getDouble("latitude");
						update_datetime = resObject.getString("update_datetime");
						address = resObject.getString("address");
					}
				}  else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null) {
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}
	}
	
	public void bindRefresh(boolean ifEmpty) {
		// Decides whether the headers must change. With head2 absent and a target present it posts
		// BIND_ADAPTER; with head2 present and no target it posts UNBIND_ADAPTER; otherwise it
		// posts CODE_SUCCESS directly. Both rebuild messages end by posting CODE_SUCCESS. Example:
		// on a first load with a target, head2Shown is false and ifEmpty is false, so BIND_ADAPTER
		// is posted.
		bindList = new ArrayList<SelectEquInfo>();
		bindList.addAll(list);
		// The shown rows are replaced by initShowData on the main thread (CODE_SUCCESS); this runs
		// on the request thread, where emptying the adapter's list under a layout crashes the list.
		if (!head2Shown) {
			if (!ifEmpty) {
				myHandler.sendEmptyMessage(BIND_ADAPTER);
			} else {
				myHandler.sendEmptyMessage(CODE_SUCCESS);
			}
		} else {
			if (ifEmpty) {
				myHandler.sendEmptyMessage(UNBIND_ADAPTER);
			} else {
				myHandler.sendEmptyMessage(CODE_SUCCESS);
			}
		}
	}
}
