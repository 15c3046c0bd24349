/*
 * Drives the home page tab inside MainActivity: a pull-to-refresh list of other users, loaded
 * eight rows per page, with header rows for search, contacts, messages and optional log and
 * navigation entries. onCreate reads the stored account keys, builds the views and, after 500 ms,
 * posts message 9 to handler. That starts a chain of handler messages: fetch the enabled-function
 * list (9), rebuild the headers (10), load page one (6, then 2), fill in missing addresses (13)
 * and, the first time only, fetch the unread-message count (11). Network work runs on plain
 * background threads. Results come back as handler messages on the UI thread, and rows are shown
 * through the shared fields list and m_obj. Long-pressing a row picks it as position and opens a
 * per-row menu whose entries go through onMenuItemClick, resultHandler and PhoneCantactHandler.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.garrivik.bean.PhoneResult;
import com.garrivik.db.PhoneAdapter;
import com.garrivik.http.HttpRequstData;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestHomePageClient;
import com.garrivik.http.data.HttpRequestMessageClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestShareClient;
import com.garrivik.http.object.AmbutisResultSearch;
import com.garrivik.http.object.FunctionResultSearch;
import com.garrivik.http.object.HomePageResultSearch;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.Homepage.MessageActivity;
import com.eldatro.activity.HomepageTopDialog;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.activity.contacts.ContactsOpenActivity;
import com.eldatro.activity.map.PickLocationActivity;
import com.eldatro.activity.map.PositionMapActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.adapter.HomePageListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.BaiduMapUtils;
import com.eldatro.util.MyLog;
import com.eldatro.util.PackageManagerUtil;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the lifecycle hooks of wztLinearLayout, and handles clicks for the map and top-dialog
 * buttons itself through onClick.
 */
public class HomePageLinearLayout extends wztLinearLayout implements View.OnClickListener{
	private View baidu_navi;
	private View head3;
    private EditText editinput; 
    private TextView message;
    private Button search;
	private Button zbxx_fresh; 
	ArrayAdapter<CharSequence> dis_adp;
	Map<String, Object >map = null;
	private PullToRefreshListview ambitus_list=null;
	/**
	 * Index into list of the row last long-pressed. onCreateContextMenu sets it, and the menu,
	 * sharing, navigation and trace code all read it.
	 */
	public int position=0;
    /**
     * Holds every row of every home page loaded so far, before any search filtering. The text
     * watcher and setAdapter rebuild list from it.
     */
    private HomePageResultObject m_obj=new HomePageResultObject(); //首页列表数据
	private HomePageListAdapter homepagelistapt;
	/**
	 * Backing list of the adapter. Rows are added to it through handler.post, so the adapter only
	 * sees changes on the UI thread.
	 */
	private ArrayList<HomePageResult> list=new ArrayList<HomePageResult>();
    private TextView zbxx_foot_more; 
    private ProgressBar zbxx_foot_progress;
    private LinearLayout loadMoreView;
    private Context mContext;
    /**
     * One-based page counter for the home list. Together with rowCount it decides whether more
     * rows remain (total > pageNum * rowCount).
     */
    private int pageNum=1;
    /**
     * Page size sent with every home and search request. Address lookups also use it to start at
     * the first row of the newest page, (pageNum - 1) * rowCount.
     */
    private int rowCount=8;
	private String localOrgUID;
	/**
	 * Server-reported total for the current search. It is compared with searchPageNum * rowCount
	 * the same way pageNum is compared for the home list.
	 */
	private int searchCount;
	private String userKey;
	private String name;
	private ProgressDialog dialog;
	private SharedPreferences sp;
	private Spinner sp1;
	private String m_longitude;
	private String m_latitude;
	private Button position_map;
	/**
	 * Gate for pull-to-refresh: a refresh only starts when this is true. It is set false while
	 * address lookups run and true once loading finishes or fails.
	 */
	private boolean ifStart=false;
	/**
	 * Gate for load-more: loadMoreData and searchLoadMoreData clear it before fetching, and
	 * handler messages 0, 2 and SEARCH set it back. A scroll that fires again mid-fetch is
	 * therefore ignored.
	 */
	private boolean ifScroll=true;
	private int forCount=0;
	/**
	 * Static, so the delayed unread-count fetch in handler case 1 happens once per process, not
	 * once per layout instance.
	 */
	private static boolean isFrist=true;
	private ArrayList<Integer> app;
	
	/**
	 * Enabled-function list from the server. Header layout, the context-menu row offset and
	 * firstInstallUpload all read it.
	 */
	private ArrayList<FunctionResult> listBasicData;

	
	private PhoneAdapter phoneAdapter;
	/**
	 * Handles the add-contact and navigate menu actions on the UI thread. Its message codes are
	 * separate from handler's codes.
	 */
	private PhoneCantactHandler mPhoneContactHandler= new PhoneCantactHandler();  //添加联系人和导航
	
	private View head = null;
	private View head1 = null;
	private View head2 = null;
	 
	
	public HomePageLinearLayout(Context context) {
		super(context);
	}

	public HomePageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Order matters here: prefs and the contact database come first because listeners and requests
	 * use them. Views must exist before setListeners and setAdapter touch them.
	 */
	@Override
	public void onCreate(Context ctx) {
		mContext = ctx;
		// Reads the account's orgUID, userKey and user name, defaulting to empty strings. Every
		// request in this class sends these.
		sp= mContext.getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		name = sp.getString("username", "");
		phoneAdapter = new PhoneAdapter(mContext,localOrgUID);
		// Stays open for the life of the layout and is closed in onDestroy. Menu dialogs query it
		// to see whether a row is already a contact.
		phoneAdapter.open();
		initViews();
		setListeners();
		setAdapter();
		forCount=0;
		// Starts the load chain after a short delay: case 9 fetches the function list, and later
		// messages load and display the rows.
		handler.sendEmptyMessageDelayed(9, 500);
	}

	/**
	 * Inflates the list's headers and footer and finds their controls. It casts the context to
	 * MainActivity, so the layout must be hosted by MainActivity.
	 */
	private void initViews() 
	{	
		position_map = (Button) findViewById(R.id.homepage_map);
		position_map.setOnClickListener(this);
		zbxx_fresh = (Button) findViewById(R.id.homepage_fresh);
	    zbxx_fresh.setOnClickListener(this);
		ambitus_list = (PullToRefreshListview)this.findViewById(R.id.wzt_homepage_list);
		// The footer serves as the load-more indicator. It is not clickable, so taps on it do not
		// count as item clicks.
		loadMoreView = (LinearLayout)((MainActivity)mContext).getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setLongClickable(false);
		head = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.search_head, null);
		search=(Button)head.findViewById(R.id.search);
		head1 = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.contact_head1, null);
		head2 = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.homepage_head1, null);
		message=(TextView)head2.findViewById(R.id.message);
		head3 = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.homepage_head2, null);
		baidu_navi = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.homepage_navi, null); 
		zbxx_foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more); 
		zbxx_foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		editinput=(EditText)head.findViewById(R.id.editText1);
		// Footer and the three base headers are attached before setAdapter runs in onCreate. head3
		// and baidu_navi are only added later by onRefresh or onRefresh1, depending on which
		// functions are enabled.
		ambitus_list.addFooterView(loadMoreView);
		ambitus_list.addHeaderView(head);
		ambitus_list.addHeaderView(head1);
		ambitus_list.addHeaderView(head2);     	    
	}
	
	@Override   
	public void onRestart() {   
	}
	@Override 
	public void onUpdate() {
	}
	 /**
	  * Builds a no-connection prompt. Its positive button opens the wireless settings screen, and
	  * the negative button or cancelling finishes the hosting activity.
	  */
	 private Dialog getDialog() {
		return new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.no_connection_prompt))
                .setTitle(mContext.getString(R.string.prompt_title))
                .setPositiveButton(mContext.getString(R.string.network_setting_prompt),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	Intent settingIntent = new Intent();
                                // Targets the system wireless-settings activity by explicit
                                // component name rather than by a settings action.
                                ComponentName settingComponentName = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
                                settingIntent.setComponent(settingComponentName);
                                mContext.startActivity(settingIntent);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(mContext.getResources().getString(R.string.dialog_btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							((Activity) mContext).finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						((Activity) mContext).finish();
					}
				}).create();
	}
	
	/**
	 * Closes the contact database opened in onCreate.
	 */
	@Override
	public void onDestroy()
	{
		phoneAdapter.close();
	}
	/**
	 * Wires the header rows, list scrolling, pull-to-refresh, the search box and the search
	 * button. It needs initViews to have run first, because it dereferences all of those views.
	 */
	private void setListeners() 
	{
		head1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ContactsOpenActivity.class);
				mContext.startActivity(intent);
			}
		}); 
		// head3 only gets a click target here. It is shown as a header only when the log function
		// is enabled.
		head3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DybaUpdateLinearLayout.class);
				mContext.startActivity(intent);
			}
		});
		   
		head2.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Hides the unread badge and writes "0" to the system settings key unread_message
				// before opening the message screen, so the count is cleared as the user views it.
				message.setVisibility(View.GONE);
				Intent intent = new Intent(mContext, MessageActivity.class);
				Settings.System.putString(mContext.getContentResolver(), "unread_message", "0");
				mContext.startActivity(intent);
			}
		});
		
		baidu_navi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {		
						// Checks the installed package names through ifInstallNavi. It launches
						// the navigation app if it is present and otherwise offers to download it.
						if(ifInstallNavi()){
							Intent intent = new Intent();
							intent = mContext.getPackageManager()
									.getLaunchIntentForPackage("com.baidu.navi");
							// The flags start the navigation app in its own task and bring an
							// existing instance to the front instead of stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							mContext.startActivity(intent);
							
						}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					    builder.setMessage(mContext.getString(R.string.not_install_navi));
					    builder.setTitle(mContext.getString(R.string.hint_alert));
					    builder.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
					    {
					        public void onClick(DialogInterface dialog, int which) 
					        {
					            dialog.dismiss();
					            // Opens the download page through ACTION_VIEW, which leaves the
					            // handling of the link to the browser.
					            Uri uri = Uri.parse("http://shouji.baidu.com/map/navi/BaiduNavi_baidu.apk");     
					        	Intent intent  = new Intent(Intent.ACTION_VIEW, uri);     
					        	mContext.startActivity(intent);
					        }
					    });
					    builder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
					    {
					        public void onClick(DialogInterface dialog, int which) 
					        {
					            dialog.dismiss();
					        }
					    });
					    builder.create().show();
					 	}
					}
		});
		
		// Long presses are routed through MainActivity as the context-menu creator, which is where
		// onCreateContextMenu's position bookkeeping begins.
		ambitus_list.setOnCreateContextMenuListener((MainActivity)mContext);
		ambitus_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) 
			{
				
			}
		});
		
		// Chooses between paging the home list and paging search results based on ifSearch. It
		// also forwards every event to the list's own handlers so the pull-to-refresh header keeps
		// working.
		ambitus_list.setOnScrollListener(new AbsListView.OnScrollListener() 
		{ 
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) 
	        {
	            ambitus_list.onScrollStateChanged(view, scrollState);
	            if(!ifSearch){
	            	// More pages remain only while the total exceeds the rows requested so far.
	            	// For example, total 20 with pageNum 2 gives 20 > 16, so page 3 may load;
	            	// total 16 stops here.
	            	if (m_obj != null && m_obj.getTotal() > pageNum*rowCount){
	                    boolean scrollEnd = false; 
	                    try 
	                    {  
	                        // Loads only when the footer is the last visible row, meaning the user
	                        // has scrolled to the bottom. getPositionForView can throw if the
	                        // footer is detached, and that case counts as not at the end.
	                        if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
	                            scrollEnd = true; 
	                    } catch (Exception e) {  
	                        scrollEnd = false;
	                        e.printStackTrace();
	                    }
	                    
	                    if(scrollEnd)  
	                    {
	                        zbxx_foot_more.setText(R.string.loading);
	                        zbxx_foot_progress.setVisibility(View.VISIBLE);
	                        // Runs the page fetch off the UI thread. Message 0 then refreshes the
	                        // adapter, re-enables ifScroll and checks whether everything is
	                        // loaded.
	                        new Thread()
	                        {
	                            public void run() {
	                            	loadMoreData();
									handler.sendEmptyMessage(0);
	                            };
	                        }.start();
	                        } 
	                }
	            }
	            else{
	            	// Same end-of-list test for search results, using searchCount and
	            	// searchPageNum in place of m_obj's total and pageNum.
	            	if (searchCount > searchPageNum*rowCount){
	            		boolean scrollEnd = false; 
	                    try 
	                    {  
	                        if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
	                            scrollEnd = true; 
	                    } catch (Exception e) {  
	                        scrollEnd = false;
	                        e.printStackTrace();
	                    }
	                    
	                    if(scrollEnd)  
	                    {
	                        zbxx_foot_more.setText(R.string.loading);
	                        zbxx_foot_progress.setVisibility(View.VISIBLE);
	                        new Thread()
	                        {
	                            public void run() {	  
	                            	searchLoadMoreData();
									handler.sendEmptyMessage(SEARCH);
									
	                            };
	                        }.start();
	                        } 
	            	}
	            }
	      }
	    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        ambitus_list.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
});
		
	//下拉刷新
	ambitus_list.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				 // A refresh is ignored while ifStart is false, meaning a load or address fill is
				 // still running. Without a network connection, only message 500 is sent.
				 if(SystemUtils.isNetworkConnected(mContext)) {
					 if(ifStart){
						 ifSearch=false;
						 pageNum=1;
						 // Clearing the search box fires the text watcher, which restores list
						 // from m_obj before the new page one arrives.
						 editinput.setText("");
						 new Thread() 
						{
							public void run() {
								initGetData();
								handler.sendEmptyMessage(2);
							};
						}.start();
				} 
				}else {handler.sendEmptyMessage(500);}         
			}
		});
		ambitus_list.setLongClickable(true); 
		editinput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only an empty query changes data here: list is rebuilt from m_obj, and the
				// footer spinner shows only if more home pages remain (for example, total 20 > 1 *
				// 8). Non-empty text just re-notifies the adapter.
				String condition=s.toString();
				if(condition.length()<=0 && m_obj!=null)			//搜索字段为空时恢复完整列表
				{
					if (m_obj.getTotal() > pageNum*rowCount){
						zbxx_foot_progress.setVisibility(View.VISIBLE);
						zbxx_foot_more.setVisibility(View.VISIBLE);
					}
					else{
						zbxx_foot_progress.setVisibility(View.GONE);
						zbxx_foot_more.setVisibility(View.VISIBLE);
					}
					list.clear();
					for (int i = 0; i < m_obj.getResultList().size(); i++) {
						list.add(m_obj.getResultList().get(i));
					}
				}
				homepagelistapt.notifyDataSetChanged();	
			}		
		});
		
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection, this only posts message 500. Otherwise it resets
				// search paging to page 1, re-reads the stored position, shows the progress dialog
				// and starts the request.
				if (!SystemUtils.isNetworkConnected(mContext)) {
					handler.obtainMessage(500).sendToTarget();
				} else {
					ifScroll = true;
					searchPageNum = 1;
					getPositionSP();
					getProgressDialog();
					// Schedules TIME_OUT after 300 * 1000 ms, which is five minutes. Cancelling
					// the progress dialog removes this callback. When TIME_OUT does arrive,
					// handler closes the dialog and ends the refresh animation.
					handler.postDelayed(runnable, 300 * 1000); // 过了一定时间还没有刷新就出错
					// The query text is read here on the UI thread, before the worker starts, so
					// the thread never touches the EditText.
					final String name = editinput.getText().toString().trim();
					new Thread() {
						public void run() {
							String resultStr = HttpRequestHomePageClient
									.searchForHomepage(localOrgUID,
											searchPageNum, rowCount,
											Double.parseDouble(m_longitude),
											Double.parseDouble(m_latitude),
											userKey, name);
				
							if (resultStr != null) {
								final ArrayList<HomePageResult> list = new ArrayList<HomePageResult>();
								try {
									JSONObject jo = new JSONObject(resultStr);
									int code = jo.getInt("code");
									// totalCount is read before the code is checked, so a reply
									// without a result object throws here and ends up as
									// LOAD_FAILURE.
									searchCount = (jo.getJSONObject("result"))
											.getInt("totalCount");
									switch (code) {
									case 2:	
										JSONArray rowsArr = (jo.getJSONObject("result")).getJSONArray("list");
										int length = rowsArr.length();
										
										for (int i = 0; i < length; i++) {
											HomePageResult result = new HomePageResult();
											JSONObject rowObj = rowsArr
													.getJSONObject(i);
											result.setId(rowObj.getInt("id"));
											result.setOrg_id(rowObj
													.getString("orgUID"));
											result.setDistance(rowObj
													.getString("distance"));
											result.setAutograph(rowObj
													.getString("autograph"));
											result.setName(rowObj
													.getString("name"));
											result.setRemark_name(rowObj.getString("remark_name"));
											String remark=rowObj
													.getString("remark_name");
											if (remark == null
													|| "".equals(remark)
													|| "null".equals(remark)) {
												rowObj.getString("name");
											}
											rowObj.getString("sort_key");
											result.setSort_key(rowObj
													.getString("sort_key"));
											
											String time = rowObj.getString("update_datetime");
											result.setUpdate_time(rowObj.getString("update_datetime"));
										 	// A row is online only if its update is from today and
										 	// no older than five minutes. For example, an update
										 	// at 10:00 seen at 10:03 is 180000 ms ≤ 300000, so
										 	// "1"; at 10:06 it is 360000, so "0". Today's times
										 	// use getDisTime, and older dates use getDateTime.
										 	if (time != null && !"".equals(time)) {
											String now = TimeUtils.getStringDateShort();
											String update_time = TimeUtils.strToDateLong(time);
											if (now.equals(update_time)) {
												long mill = TimeUtils.getLongFromStrTime(time);
												if((System.currentTimeMillis() - mill) > 5*60*1000){
													result.setIsOnline("0");//离线
													}else{
														result.setIsOnline("1");//在线
													}												
												time = TimeUtils.getDisTime(time);
											} else {
												time = TimeUtils.getDateTime(time);
												result.setIsOnline("0");//离线
												}
											} else {
												result.setIsOnline("0");//离线
												}
											result.setTime(time);
											result.setAddress(rowObj.getString("address"));
											result.setPic_url(rowObj.getString("photo_url")); 
											result.setLongitude(rowObj.getString("longitude"));
											result.setLatitude(rowObj.getString("latitude"));
											result.setRemark_name(rowObj
													.getString("remark_name"));
											result.setMobile(rowObj.getString("mobile"));
											result.setCoordinate_type(rowObj
													.getString("coordinate_type"));
											list.add(result);
										}
										AmbutisResultSearch obj = new AmbutisResultSearch();
										ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
										// Collects rows whose coordinate_type is not "4" and that
										// have a usable longitude, remembering each row's index.
										// Only these rows are sent for coordinate correction.
										for (int i = 0; i < list.size(); i++) {
											if (!list.get(i).getCoordinate_type()
													.equals("4")) {
												CorrectResult csrObj = new CorrectResult();
												String longitude = list.get(i).getLongitude();
												if (longitude != null&& !longitude.equals("")
														&& !longitude.equals("null")) {
											        csrObj.setLongitude(Double
															.parseDouble(list.get(i).getLongitude()));
													csrObj.setLatitude(Double.parseDouble(list.get(i).getLatitude()));
													csrObj.setIndex(i);
													returndata.add(csrObj);
												}
											}
										}
										if (returndata.size() > 0) {
											// Writes the corrected latitude and longitude back
											// into the row at each result's saved index. Rows that
											// were skipped keep their server coordinates.
											returndata = obj.getAllCorrectObj(
													returndata, 0);
											for (int i = 0; i < returndata.size(); i++) {
												list.get(
														returndata.get(i).getIndex())
														.setLatitude(String.valueOf(returndata
																.get(i).getLatitude()));
												list.get(
														returndata.get(i).getIndex())
														.setLongitude(String.valueOf(returndata
																.get(i).getLongitude()));
											}
										} 
										// The list swap is posted before the SEARCH message is
										// queued, so it runs first on the UI thread and SEARCH
										// notifies the adapter about the new rows.
										handler.post(new Runnable() {
											public void run() {
												HomePageLinearLayout.this.list.clear();
												HomePageLinearLayout.this.list.addAll(list);
											}
										});
										handler.obtainMessage(SEARCH).sendToTarget();
										break;
									default:
										// Any code other than 2, and any parsing error, shows the
										// bad-connection footer. A null reply goes to
										// resultHandler as HTTP_ERROR instead.
										handler.sendEmptyMessage(LOAD_FAILURE);
										break;
									}
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(LOAD_FAILURE);
								}
							} else {
							resultHandler.obtainMessage(HTTP_ERROR).sendToTarget();
							}
						};
					}.start();
				}
			}
		});
	}
	
	/**
	 * Copies every loaded home row from m_obj into list and installs a new adapter over it. An
	 * m_obj left null by a failed load just yields an empty list.
	 */
	private void setAdapter() 
	{
		list.clear();
		if(m_obj!=null){
	    for (int i = 0; i < m_obj.getResultList().size(); i++) 
	    {
			list.add(m_obj.getResultList().get(i));
		}
    	}
	    homepagelistapt = new HomePageListAdapter(mContext, list,ambitus_list,0);
	    homepagelistapt.notifyDataSetChanged();
	    ambitus_list.setAdapter(homepagelistapt);
	    
	}
	
	
	/**
	 * Reads the user's own stored position and address, with defaults "0", "0" and "". PHONE_NAVI
	 * uses these as the navigation start point.
	 */
	public void getPosition(Context context){
		SharedPreferences settings = context.getSharedPreferences("writeposition", Context.MODE_PRIVATE);
		_lng=(settings.getString("my_longitude", "0"));
		_lat=(settings.getString("my_latitude", "0"));	
		_address=(settings.getString("address", ""));
	}
	
	/**
	 * Rebuilds the optional headers from the given function list, then reloads the rows from
	 * m_obj. listBasicData is assigned first because firstInstallUpload reads it. A null list
	 * leaves the view untouched apart from clearing list.
	 */
	public void onRefresh(ArrayList<FunctionResult> m_result){
		listBasicData = m_result;
		list.clear();
		ambitus_list.indexOfChild(head3); 	
		ambitus_list.indexOfChild(baidu_navi); 
	 	boolean hasLog = false;
	 	boolean hasNavi = false;
	        	if(m_result!= null){
				for(int i=0; i<m_result.size();i++){
					// A function counts as enabled when its name contains the localized log or
					// navigation label and its status contains "1".
					if(m_result.get(i).getApp_name().contains(mContext.getString(R.string.log))&&m_result.get(i).getStatus().contains("1")){
						hasLog = true;
					}
					if(m_result.get(i).getApp_name().contains(mContext.getString(R.string.navi))&&m_result.get(i).getStatus().contains("1")){
						hasNavi = true;
					}
				}
				
				// On first install, the enabled states are uploaded and the headers depend only on
				// the log function: with log, both head3 and baidu_navi are shown; without it,
				// only the three base headers are shown.
				if(((WeiZhiTongApp)((Activity)mContext).getApplication()).isFirstInstall()){
					firstInstallUpload();
					if(hasLog){
						ambitus_list.rHeadView();
						ambitus_list.removeHeaderView(head);
						ambitus_list.removeHeaderView(head1);
						ambitus_list.removeHeaderView(head2);   				
						ambitus_list.removeHeaderView(head3); 
						ambitus_list.removeHeaderView(baidu_navi);
						ambitus_list.removeFooterView(loadMoreView);			
						// Headers are re-added only after the adapter is detached, so they come
						// back in the fixed order head, head1, head2, then the optional ones. The
						// new adapter is set afterwards.
						ambitus_list.setAdapter(null);//按顺序先添加顶部视图
						ambitus_list.aHeadView();
						ambitus_list.addHeaderView(head);
						ambitus_list.addHeaderView(head1);
						ambitus_list.addHeaderView(head2);  
						ambitus_list.addHeaderView(head3);
						ambitus_list.addHeaderView(baidu_navi);
					}else{
						ambitus_list.rHeadView();
						ambitus_list.removeHeaderView(head);
						ambitus_list.removeHeaderView(head1);
						ambitus_list.removeHeaderView(head2);   				
						ambitus_list.removeHeaderView(head3);
						ambitus_list.removeHeaderView(baidu_navi) ;
						ambitus_list.removeFooterView(loadMoreView);			
						ambitus_list.setAdapter(null);//按顺序先添加顶部视图
						ambitus_list.aHeadView();
						ambitus_list.addHeaderView(head);
						ambitus_list.addHeaderView(head1);
						ambitus_list.addHeaderView(head2);  
					}					
				}else{
				// Each of the four log/navigation combinations removes every header and the
				// footer, then re-adds the base three plus head3 for log and baidu_navi for
				// navigation.
				if(hasLog&&hasNavi){
				ambitus_list.rHeadView();
				ambitus_list.removeHeaderView(head);
				ambitus_list.removeHeaderView(head1);
				ambitus_list.removeHeaderView(head2);   				
				ambitus_list.removeHeaderView(head3); 
				ambitus_list.removeHeaderView(baidu_navi) ;							
				ambitus_list.removeFooterView(loadMoreView);			
				ambitus_list.setAdapter(null);//重新加载头部视图
				ambitus_list.aHeadView();//改变head里定义的值
				ambitus_list.addHeaderView(head);//重新添加
				ambitus_list.addHeaderView(head1);
				ambitus_list.addHeaderView(head2);  
				ambitus_list.addHeaderView(head3);
				ambitus_list.addHeaderView(baidu_navi); 
			    }else if(hasLog&&!hasNavi){
				ambitus_list.rHeadView();
				ambitus_list.removeHeaderView(head);
				ambitus_list.removeHeaderView(head1);
				ambitus_list.removeHeaderView(head2);   				
				ambitus_list.removeHeaderView(head3);
				ambitus_list.removeHeaderView(baidu_navi) ;
				ambitus_list.removeFooterView(loadMoreView);			
				ambitus_list.setAdapter(null);
				ambitus_list.aHeadView();
				ambitus_list.addHeaderView(head);
				ambitus_list.addHeaderView(head1);
				ambitus_list.addHeaderView(head2);  
				ambitus_list.addHeaderView(head3);
			    }else if(!hasLog&&!hasNavi){
				ambitus_list.rHeadView();
				ambitus_list.removeHeaderView(head);
				ambitus_list.removeHeaderView(head1);
				ambitus_list.removeHeaderView(head2);   				
				ambitus_list.removeHeaderView(head3);
				ambitus_list.removeHeaderView(baidu_navi) ;
				ambitus_list.removeFooterView(loadMoreView);			
				ambitus_list.setAdapter(null);
				ambitus_list.aHeadView();
				ambitus_list.addHeaderView(head);
				ambitus_list.addHeaderView(head1);
				ambitus_list.addHeaderView(head2);  
			    }else if(!hasLog&&hasNavi){
				ambitus_list.rHeadView();
				ambitus_list.removeHeaderView(head);
				ambitus_list.removeHeaderView(head1);
				ambitus_list.removeHeaderView(head2);   				
				ambitus_list.removeHeaderView(head3);
				ambitus_list.removeHeaderView(baidu_navi) ;
				ambitus_list.removeFooterView(loadMoreView);			
				ambitus_list.setAdapter(null);
				ambitus_list.aHeadView();
				ambitus_list.addHeaderView(head);
				ambitus_list.addHeaderView(head1);
				ambitus_list.addHeaderView(head2);
				ambitus_list.addHeaderView(baidu_navi);
			    }
		      }			
				if(m_obj!=null){
				for (int i = 0; i < m_obj.getResultList().size(); i++) {
					list.add(m_obj.getResultList().get(i));
				}		
			}
			// A fresh adapter is built over the refilled list. The footer is re-attached when it
			// is no longer a child of the list after the removals above.
			homepagelistapt = new HomePageListAdapter(mContext, list,ambitus_list,0);
		    homepagelistapt.notifyDataSetChanged();
			ambitus_list.setAdapter(homepagelistapt);
			if(ambitus_list.indexOfChild(loadMoreView)==-1)
			ambitus_list.addFooterView(loadMoreView);
		}  
	    }
	
	/**
	 * Delivers an unread count to handler as DASHBOARD_MESSAGE, which shows the badge only for a
	 * number above zero.
	 */
	public void disMessageNum(String sum) {
		Message msg = new Message();
		msg.what = DASHBOARD_MESSAGE;
		Bundle bundle = new Bundle();
		bundle.putString("num", sum);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
    /**
     * Reloads home page one on a worker thread, then message 2 resets the adapter and scrolls to
     * the top.
     */
    public void disAll(){
    	pageNum=1;
    	new Thread() 
		{
			public void run() {
				initGetData();
				handler.sendEmptyMessage(2);
			};
		}.start();
    	
	}
	
	/**
	 * Same header rebuild as onRefresh, but driven by handler case 10 with the freshly fetched
	 * list. It ends by sending message 6, which loads page one. On first install it branches only
	 * on hasLog.
	 */
	public void onRefresh1(ArrayList<FunctionResult> m_result){
		list.clear();
	 	boolean hasLog = false;
	 	boolean hasNavi = false;
				if(m_result!= null){
					for(int i=0; i<m_result.size();i++){
						if(m_result.get(i).getApp_name().contains(mContext.getString(R.string.log))&&m_result.get(i).getStatus().contains("1")){
							hasLog = true;
						}
						if(m_result.get(i).getApp_name().contains(mContext.getString(R.string.navi))&&m_result.get(i).getStatus().contains("1")){
							hasNavi = true;
						}
					}
					if(((WeiZhiTongApp)((Activity)mContext).getApplication()).isFirstInstall()){
						firstInstallUpload();
						if(hasLog){
						ambitus_list.rHeadView();
						ambitus_list.removeHeaderView(head);
						ambitus_list.removeHeaderView(head1);
						ambitus_list.removeHeaderView(head2);   				
						ambitus_list.removeHeaderView(head3);
						ambitus_list.removeHeaderView(baidu_navi);						
						ambitus_list.removeFooterView(loadMoreView);			
						ambitus_list.setAdapter(null);
						ambitus_list.aHeadView();
						ambitus_list.addHeaderView(head);
						ambitus_list.addHeaderView(head1);
						ambitus_list.addHeaderView(head2);
						ambitus_list.addHeaderView(head3);
						ambitus_list.addHeaderView(baidu_navi);
						}else{
						ambitus_list.rHeadView();
						ambitus_list.removeHeaderView(head);
						ambitus_list.removeHeaderView(head1);
						ambitus_list.removeHeaderView(head2);   				
						ambitus_list.removeHeaderView(head3);
						ambitus_list.removeHeaderView(baidu_navi);
						ambitus_list.removeFooterView(loadMoreView);			
						ambitus_list.setAdapter(null);//按顺序先添加顶部视图
						ambitus_list.aHeadView();
						ambitus_list.addHeaderView(head);
						ambitus_list.addHeaderView(head1);
						ambitus_list.addHeaderView(head2);  
						}					
					}
					else if(hasLog&&hasNavi){
					ambitus_list.rHeadView();
					ambitus_list.removeHeaderView(head);
					ambitus_list.removeHeaderView(head1);
					ambitus_list.removeHeaderView(head2);   				
					ambitus_list.removeHeaderView(head3);
					ambitus_list.removeHeaderView(baidu_navi);
					ambitus_list.removeFooterView(loadMoreView);			
					ambitus_list.setAdapter(null);
					ambitus_list.aHeadView();
					ambitus_list.addHeaderView(head);
					ambitus_list.addHeaderView(head1);
					ambitus_list.addHeaderView(head2);  
					ambitus_list.addHeaderView(head3); 
					ambitus_list.addHeaderView(baidu_navi); 
				    }else if(hasLog&&!hasNavi){
					ambitus_list.rHeadView();
					ambitus_list.removeHeaderView(head);
					ambitus_list.removeHeaderView(head1);
					ambitus_list.removeHeaderView(head2);   				
					ambitus_list.removeHeaderView(head3);
					ambitus_list.removeHeaderView(baidu_navi) ;						
					ambitus_list.removeFooterView(loadMoreView);			
					ambitus_list.setAdapter(null);
					ambitus_list.aHeadView();
					ambitus_list.addHeaderView(head);
					ambitus_list.addHeaderView(head1);
					ambitus_list.addHeaderView(head2);  
					ambitus_list.addHeaderView(head3);
				    }else if(!hasLog&&!hasNavi){
					ambitus_list.rHeadView();
					ambitus_list.removeHeaderView(head);
					ambitus_list.removeHeaderView(head1);
					ambitus_list.removeHeaderView(head2);   				
					ambitus_list.removeHeaderView(head3);
					ambitus_list.removeHeaderView(baidu_navi) ;					
					ambitus_list.removeFooterView(loadMoreView);			
					ambitus_list.setAdapter(null);
					ambitus_list.aHeadView();
					ambitus_list.addHeaderView(head);
					ambitus_list.addHeaderView(head1);
					ambitus_list.addHeaderView(head2);
				    }else if(!hasLog&&hasNavi){
					ambitus_list.rHeadView();
					ambitus_list.removeHeaderView(head);
					ambitus_list.removeHeaderView(head1);
					ambitus_list.removeHeaderView(head2);   				
					ambitus_list.removeHeaderView(head3);
					ambitus_list.removeHeaderView(baidu_navi) ;
					ambitus_list.removeFooterView(loadMoreView);			
					ambitus_list.setAdapter(null);
					ambitus_list.aHeadView();
					ambitus_list.addHeaderView(head);
					ambitus_list.addHeaderView(head1);
					ambitus_list.addHeaderView(head2);
					ambitus_list.addHeaderView(baidu_navi);
				    }
				if(m_obj!=null){
				for (int i = 0; i < m_obj.getResultList().size(); i++) {
					list.add(m_obj.getResultList().get(i));
				}		
				}
				homepagelistapt = new HomePageListAdapter(mContext, list,ambitus_list,0);
			    homepagelistapt.notifyDataSetChanged();
				ambitus_list.setAdapter(homepagelistapt);
				if(ambitus_list.indexOfChild(loadMoreView)==-1)
				ambitus_list.addFooterView(loadMoreView);
				handler.sendEmptyMessage(6);
				}
			}
	 
	
	
	//查询对方的位置共享权限
	private void getPosition()
	{
		// Asks the server whether the user at position shares their location. The reply goes
		// through ifSuccess to resultHandler, which opens the trace screen or shows a toast.
		if( SystemUtils.isNetworkConnected(mContext))
		{
			getProgressDialog();
			new Thread()
			{
				public void run()
				{
					String result = HttpRequestSettingClient.requestShareAndPosition(localOrgUID, list.get(position).getOrg_id(), userKey);
					ifSuccess(result);
				}
			}.start();
		} else {
			handler.sendEmptyMessage(500);
		}
	}
	
	/**
	 * Turns the share-rights reply into a resultHandler message. Code 2 becomes CODE_SUCCESS with
	 * getRights in arg1, code 4 becomes CODE_FAILURE with the server's desc, and a null reply
	 * becomes HTTP_ERROR.
	 */
	private void ifSuccess(String resultStr) {
        if (resultStr == null)
            resultHandler.sendEmptyMessage(HTTP_ERROR);
        else {
            Message msg = null;
            try {
                JSONObject obj = new JSONObject(resultStr);
                int code = obj.getInt("code");
                if (code == 2) {
                    msg = new Message();
                    JSONObject resObject = obj.getJSONObject("result");
                    int getRights = Integer.parseInt(resObject
                            .getString("getRights"));
                    msg.what = CODE_SUCCESS;
                    msg.arg1= getRights;
                   
                    // Trace data is bundled only when getRights is 1, because resultHandler opens
                    // TraceActivity only for arg1 == 1.
                    if (getRights == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("target_orgid", list
                                .get(position).getOrg_id());
                        bundle.putString("orgid", localOrgUID);
                        bundle.putString("longitude", resObject.getString("longitude"));
                        bundle.putString("latitude",resObject.getString("latitude"));

                        // Falls back to the plain name when the remark name is null, empty or the
                        // text "null". The same fallback appears wherever a display name is
                        // chosen.
                        String remarkName = list.get(position).getRemark_name();
                        if (remarkName == null || remarkName.equals("")
                                || remarkName.equals("null")) {
                            remarkName = list.get(position).getName();
                        }
                        bundle.putString("targetUserName", remarkName);
                        bundle.putString("rights_track",resObject.getString("rights_track"));  
                        //最近记录时间
                        bundle.putString("record_time",resObject.getString("update_datetime"));  
                        bundle.putString("address",resObject.getString("address")); 
                        msg.setData(bundle);
                    }
                } else if (code == 4) {
                    msg = new Message();
                    String desc = obj.getString("desc");
                    msg.what = CODE_FAILURE;
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", desc);
                    msg.setData(bundle);
                }
                resultHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Loads home page pageNum into m_obj, replacing whatever was loaded before, and corrects
	 * coordinates like the search path does. It runs on worker threads, and callers follow it with
	 * message 2 to show the result.
	 */
	private void initGetData() 
	{
		if( SystemUtils.isNetworkConnected(mContext))
		{
			getPositionSP();
			HomePageResultSearch homepagelist = new HomePageResultSearch();
			// Uses the position read from prefs just above, so the request always carries the
			// latest stored coordinates.
			m_obj = homepagelist.getAllHomepageListObj(localOrgUID,userKey,m_longitude,m_latitude,pageNum,rowCount);
		  if(m_obj!=null) {
			AmbutisResultSearch obj = new AmbutisResultSearch();
			ArrayList<CorrectResult> returndata=new ArrayList<CorrectResult>();
			ArrayList<HomePageResult> resultList=m_obj.getResultList();
			for(int i=0;i<resultList.size();i++)
			{
				if(!resultList.get(i).getCoordinate_type().equals("4"))
				{
					CorrectResult csrObj=new CorrectResult();
					String longitude=resultList.get(i).getLongitude();
					if(longitude!=null&&!longitude.equals("")&&!longitude.equals("null"))
					{
						csrObj.setLongitude(Double.parseDouble(resultList.get(i).getLongitude()));
						csrObj.setLatitude(Double.parseDouble(resultList.get(i).getLatitude()));
						csrObj.setIndex(i);
						returndata.add(csrObj);
					} 
				}
			}
			
			if(returndata.size()>0){
				returndata=obj.getAllCorrectObj(returndata,0);
				for(int i=0;i<returndata.size();i++)
				{
					m_obj.getResultList().get(returndata.get(i).getIndex()).setLatitude(String.valueOf(returndata.get(i).getLatitude()));
					m_obj.getResultList().get(returndata.get(i).getIndex()).setLongitude(String.valueOf(returndata.get(i).getLongitude()));
				}
			}
		  }
		}
		else{handler.sendEmptyMessage(500);}
	} 
	
	/**
	 * Converts the adapter position, which counts header rows, into an index into list. The offset
	 * is four with neither optional header and grows by one for each enabled log or navigation
	 * header. For example, with both enabled, adapter position 6 becomes row 0.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		boolean hasLog = false;
 	    boolean hasNavi = false;
        if(listBasicData!= null){
			for(int i=0; i<listBasicData.size();i++){
				//记录功能是否开启
				if(listBasicData.get(i).getApp_name().contains(mContext.getString(R.string.log))&&listBasicData.get(i).getStatus().contains("1")){
					hasLog = true;
				}
				//导航功能是否开启
				if(listBasicData.get(i).getApp_name().contains(mContext.getString(R.string.navi))&&listBasicData.get(i).getStatus().contains("1")){
					hasNavi = true;
				}
			}
        }
		try{			
			AdapterView.AdapterContextMenuInfo contextmenuinfo =  (AdapterView.AdapterContextMenuInfo) menuInfo;
				if(!hasLog && !hasNavi){
					position=contextmenuinfo.position-4;
				}
				else if(hasLog&&!hasNavi || !hasLog&&hasNavi){
				     position=contextmenuinfo.position-5;
				}
				else if(hasLog&&hasNavi){
					position=contextmenuinfo.position-6;
				}				
			((MainActivity)mContext).showDialog(HOMEPAGE_ITEM);
		}catch(ClassCastException e){
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean	onOptionsItemSelected(MenuItem item) {	
		return super.onOptionsItemSelected(item); 
	}
	
	/**
	 * Builds the row menu for HOMEPAGE_ITEM, titled with the row's display name. It returns null
	 * when position is outside list.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog1 = null;
		switch (id) {
		case HOMEPAGE_ITEM:
			if (position >= 0 && position < list.size()) {
				String remark_name = list.get(position).getRemark_name();
				String orgUID = list.get(position).getOrg_id();
				if (remark_name == null || remark_name.equals("") || remark_name.equals("null")) {
					remark_name = list.get(position).getName();
				}
				// A row already in the local contact database gets the shorter menu, which has no
				// add-contact entry.
				PhoneResult phoneResult = phoneAdapter.queryData(orgUID);
				if (phoneResult != null) {
					//已是联系人时菜单少一项，序号后移对齐
					dialog1 = new AlertDialog.Builder(mContext).setTitle(remark_name)
							.setItems(R.array.homepage_array2, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Maps the shorter menu back onto the full menu's numbering: 0
									// and 1 stay, 2 becomes 3 (navigate) and 3 becomes 4 (pick
									// location). Index 2 (add contact) is skipped.
									int menuIndex = which;
									if (which > 1) {
										menuIndex = which + 1;
									}
									onMenuItemClick(HOMEPAGE_ITEM, menuIndex);
									((MainActivity) mContext).removeDialog(HOMEPAGE_ITEM);
								}
							}).setOnKeyListener(new KeyClick(HOMEPAGE_ITEM))
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									((MainActivity) mContext).removeDialog(HOMEPAGE_ITEM);
								}
							}).create();
				} else {
					dialog1 = new AlertDialog.Builder(mContext).setTitle(remark_name)
							.setItems(R.array.homepage_array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onMenuItemClick(HOMEPAGE_ITEM, which);
									((MainActivity) mContext).removeDialog(HOMEPAGE_ITEM);
								}
							}).setOnKeyListener(new KeyClick(HOMEPAGE_ITEM))
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									((MainActivity) mContext).removeDialog(HOMEPAGE_ITEM);
								}
							}).create();
				}
			}
			break;
		default:
			break;
		}
		return dialog1;
	}
	
	
	/**
	 * Every way of closing the row menu calls removeDialog, so the activity drops its cached
	 * dialog and onCreateDialog rebuilds it for the next row pressed.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;
		public KeyClick(int id) {
			this.id = id;
		}
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	       // Consumes the back key after removing the dialog. Other keys are passed on.
	       if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	   ((MainActivity)mContext).removeDialog(id);
	           return true;
	        }
	        return false;
		}
	}
	
	/**
	 * Handles share-rights and HTTP-error results. It closes the progress dialog first, whatever
	 * message arrives.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog != null)
				dialog.cancel();
			switch (msg.what) {
			case CODE_SUCCESS:
			    // arg1 carries getRights from ifSuccess. Only 1 opens the trace screen, with the
			    // bundle built there.
			    switch(msg.arg1){
			    case 1:
					Intent intent = new Intent(mContext,
							TraceActivity.class);
					intent.putExtras(msg.getData());
					mContext.startActivity(intent);
				break;
				default:
					toastInfo(mContext.getString(R.string.no_relative_info));
				        break;
				}
				break;
			case CODE_FAILURE:
				String desc = msg.getData().getString("desc");
				toastInfo(desc);
				break;
			case HTTP_ERROR:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			default:
				break;
			}
		}

		private void toastInfo(String text) {
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show(); 
		}
	};
	
	
	/**
	 * Reports a share or set-top reply to handler. Codes 2 and 4 both go out as what 4
	 * (CODE_FAILURE), and the bundled code is what tells handler case 4 success from failure.
	 */
	private void handleAddCellFeedback(String result) {
        if (result == null) {
            resultHandler.sendEmptyMessage(HTTP_ERROR);
            return;
        }
        try {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            switch (code) {
            case 2:
                obj.getInt("result");
                msg.what = CODE_FAILURE;
                // arg1 = 1 with code 2 is the combination handler case 4 treats as success.
                msg.arg1 = 1;
                bundle.putInt("code", code);
                msg.setData(bundle);
                break;
            case 4:
                msg.what = CODE_FAILURE;
                bundle.putString(
                        "desc",
                        getResources().getString(R.string.set_top_failture)
                                + obj.getString("desc"));
                bundle.putInt("code", code);
                msg.setData(bundle);
                break;
            case 500:
                mPhoneContactHandler.sendEmptyMessage(SETTING_NONET);
                break;
            }
            if (msg != null)
                handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * UI-thread dispatcher for the load chain. Several cases start worker threads that send
	 * further messages back to it.
	 */
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) {
			// Every message, including TIME_OUT and ones with no matching case, ends the pull
			// animation and cancels and clears the progress dialog.
			ambitus_list.onRefreshComplete();
			if(dialog!=null)
			{
				dialog.cancel();
				dialog=null;
			}
			switch(msg.what)
			{
			// Follows a load-more page. With total 15 and pageNum 2, 15 ≤ 16, so the footer shows
			// all_loaded. Then message 13 looks up addresses for the new page.
			case 0:
				ambitus_list.onRefreshComplete();
				homepagelistapt.notifyDataSetChanged(); 
				ifScroll=true;
				if(m_obj==null){
					ifStart=true;
					handler.sendEmptyMessage(LOAD_FAILURE);
					break;
				}
				if(m_obj.getTotal() <= pageNum*rowCount){
					ifStart=true;
					zbxx_foot_progress.setVisibility(View.GONE);
					zbxx_foot_more.setText(R.string.all_loaded);
			    }
				handler.sendEmptyMessage(13);
				break;
			case 1:
				ambitus_list.onRefreshComplete(); 
				homepagelistapt.notifyDataSetChanged();
				// The first completed load schedules the unread-count fetch (case 11) 500 ms
				// later.
				if(isFrist){
					isFrist=false;
					handler.sendEmptyMessageDelayed(11, 500);
				}
				break;
			// Follows a page-one load. It rebuilds the adapter, resets the scroll gate, stamps the
			// refresh time and jumps to the top. Offline it only offers a retry, and otherwise it
			// checks for more pages and fills in addresses.
			case 2:
				setAdapter();
				ifScroll=true;
				ambitus_list.onRefreshComplete(mContext.getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				ambitus_list.setSelection(0);
				if (!SystemUtils.isNetworkConnected(mContext)) {
					ifStart=true;
					zbxx_foot_progress.setVisibility(View.GONE);
					zbxx_foot_more.setText(R.string.rerefresh);
					}
				else {				
					if(m_obj==null){
						ifStart=true;
						handler.sendEmptyMessage(LOAD_FAILURE);
						break;
					}
					if(m_obj.getTotal() <= pageNum*rowCount){
						ifStart=true;
						zbxx_foot_progress.setVisibility(View.GONE);
						zbxx_foot_more.setText(R.string.all_loaded);
				    }
					handler.sendEmptyMessage(13);
        }
			 break;
			// Rebuilds the adapter and scrolls to the top without the all-loaded checks. Case 4
			// uses it one second after a successful share change.
			case 3:
				setAdapter();
				ambitus_list.onRefreshComplete(mContext.getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				ambitus_list.setSelection(0);
				break;
			// Reached from handleAddCellFeedback. Success (code 2 with arg1 1) triggers a pull
			// refresh from page one, and anything else shows a failure toast.
			case 4:
				if (msg.getData().getInt("code") == 2) {
					if (msg.arg1 == 1) {
						Toast.makeText(
								mContext,
								mContext.getString(R.string.denial_share_success),
								Toast.LENGTH_SHORT).show();
						pageNum=1;
						ambitus_list.clickRefresh();
						handler.sendEmptyMessageDelayed(3, 1000);
					} else {
						Toast.makeText(mContext,
								mContext.getString(R.string.denial_share_failure),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext,
							mContext.getString(R.string.denial_share_failure),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 5:
				String num = msg.getData().getString("num");
				// The badge appears only when num is a number greater than zero. A null, empty or
				// "null" value, or 0, leaves it as it is.
				if (num != null && !"".equals(num) && !"null".equals(num)) {
					int number=Integer.parseInt(num);
					if(number>0){
						message.setVisibility(View.VISIBLE);
						message.setText(num);
					}
				} 
				break; 
			// Sets ifStart before loading so pull-to-refresh is allowed again. Message 2 then
			// shows page one.
			case 6:						
					new Thread(){
						public void run() {
							ifStart=true;
							initGetData();
							handler.sendEmptyMessage(2);
						};
					}.start();					
				break;
				
			// Sets the row at position to top by its id. The reply goes through
			// handleAddCellFeedback.
			case 7:
				new Thread() {
					public void run() {
						if (SystemUtils.isNetworkConnected(mContext)) {
							String result = HttpRequestHomePageClient.setTop(localOrgUID,userKey,list.get(position).getId());
							handleAddCellFeedback(result);
						} else {
							handler.sendEmptyMessage(500);
						}
					}
				}.start();
				break;
			// Sends a share entry for the row at position, with zero flags and both display names.
			// The reply goes through handleAddCellFeedback.
			case 8:
				new Thread() {
					public void run() {
						if (SystemUtils.isNetworkConnected(mContext)) {
							String result = HttpRequestShareClient.addShareData(list.get(position).getOrg_id(), localOrgUID, 0, 0, 0, userKey, 
									list.get(position).getName(), name);
							handleAddCellFeedback(result);
						} else {
							handler.sendEmptyMessage(500);
						}
					}
				}.start();
				break;
			// Fetches the enabled-function list and then posts message 10 to rebuild the headers.
			case 9:
				new Thread()
    			{
    				@Override
    				public void run() {
    					if( SystemUtils.isNetworkConnected(mContext)) 
						{
    						FunctionResultSearch fuctionlist = new FunctionResultSearch();
    						listBasicData =fuctionlist.getAllFunctionListObj(localOrgUID,userKey);
							handler.sendEmptyMessage(10);
						}
						else 
						{
							// Inside this thread, sendEmptyMessage resolves to the enclosing
							// handler, so the no-network case ends up in SETTING_NONET.
							sendEmptyMessage(SETTING_NONET);
						}
    				}
    			}.start();
				break;
			case 10:
				onRefresh1(listBasicData);
				break;
			// Fetches the unread count. Code 2 becomes DASHBOARD_MESSAGE with the count, a null
			// reply becomes message 12 with a fixed notice, and other codes or parse errors send
			// nothing.
			case 11:				
				new Thread() {
					public void run() {
						if (SystemUtils.isNetworkConnected(mContext)) {						
							String result = HttpRequestMessageClient.getmessagenum(localOrgUID,userKey);
							if (result == null) {
								Message msg = new Message();
								msg.what = 12;
								Bundle bundle = new Bundle();
								bundle.putString("desc", "空数据");
								msg.setData(bundle);
								sendMessage(msg);
							} else {
								try {
									JSONObject obj = new JSONObject(result);
									int code = obj.getInt("code");
                                  switch (code) {
                                    case 2:
                                     Message msg = new Message();
						             msg.what = DASHBOARD_MESSAGE;
						             String num= obj.getString("result");
						             Bundle bundle = new Bundle();
						             bundle.putString("num", num);
						             msg.setData(bundle);
						     		 sendMessage(msg);
						     		 break;
						     	   }
							
						     	     } catch (JSONException e) {
							          e.printStackTrace(); 
							           }
				                    }
				           } else {
						          sendEmptyMessage(SETTING_NONET);
					              }
				          }
		        }.start();
		        break;
			case 12:
				String des = msg.getData().getString("desc");
				toastInfo(des);
		        break;	
			// Looks up addresses only for rows of the newest page that have none (null, blank or
			// "null"), starting at (pageNum - 1) * rowCount; for page 2 that is index 8. Rows
			// whose lookup fails get a fixed unknown-address label. Message 1 then redraws.
			case 13:
				new Thread()
				{
				    @Override 
					public void run() {
				    	AmbutisResultSearch obj = new AmbutisResultSearch();
				    	if(m_obj!=null){
							for(int i=(pageNum-1)*rowCount;i<m_obj.getResultList().size();i++){	
								String address=m_obj.getResultList().get(i).getAddress();
								if((address==null)||"".equals(address.trim())||"null".equals(address.trim())){
									// ifStart is cleared once a lookup is needed, which blocks
									// pull-to-refresh until the loop finishes.
									ifStart=false;
									address = obj.getAdressObj(m_obj.getResultList().get(i).getLatitude() ,m_obj.getResultList().get(i).getLongitude());
									if (address != null && !"".equals(address.trim())&& !"null".equals(address.trim())) 
										m_obj.getResultList().get(i).setAddress(address);
									else 
										m_obj.getResultList().get(i).setAddress("未知地址");
								}
							}
							ifStart=true;
							handler.sendEmptyMessage(1);
						}
				    }
				}.start();
				break;
			case SETTING_NONET:
				ambitus_list.onRefreshComplete();
				Toast.makeText(mContext,mContext.getResources().getString(R.string.no_connection_prompt),Toast.LENGTH_LONG).show();
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.rerefresh);
		        break;
			case LOAD_FAILURE:
				ambitus_list.onRefreshComplete();
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.bad_connection);
		        break;
			case SEARCH:
				ambitus_list.onRefreshComplete();
				homepagelistapt.notifyDataSetChanged();			
				ifSearch=true;
				ifScroll=true;
				if(m_obj==null){
				ifStart=true;
				handler.sendEmptyMessage(LOAD_FAILURE);
				break;
				}
				// With searchCount 10 and searchPageNum 2, 10 ≤ 16, so the footer shows
				// all_loaded.
				if(searchCount <= searchPageNum*rowCount){
				ifStart=true;
				zbxx_foot_progress.setVisibility(View.GONE);
				zbxx_foot_more.setText(R.string.all_loaded);
		        }	
				new Thread()
				{
				    @Override 
					public void run() {
				    	AmbutisResultSearch obj = new AmbutisResultSearch();	
							// Same address fill as case 13, but over list from the newest search
							// page onward, using the localized unknown-address string.
							for(int i=(searchPageNum-1)*rowCount;i<list.size();i++)
							{	
								String address=list.get(i).getAddress();
								if((address==null)||"".equals(address.trim())||"null".equals(address.trim())){
									ifStart=false;
									address = obj.getAdressObj(list.get(i).getLatitude() ,list.get(i).getLongitude());
									if (address != null && !"".equals(address.trim())&& !"null".equals(address.trim())) 
										list.get(i).setAddress(address);
									else
										list.get(i).setAddress(mContext.getString(R.string.unknown_address));
								}
							}
							ifStart=true;
							handler.sendEmptyMessage(1);
				    }
				}.start();
		        break;	
		    }
		}
			private void toastInfo(String text) {
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show(); 
			}
	};
	/**
	 * Acts on the full-menu index for the row at position: 0 shares, 1 opens contact details, 2
	 * adds the row as a contact, 3 navigates to it, and 4 picks a location.
	 */
	public void onMenuItemClick(int id, int item) {
		switch (id) {
		case HOMEPAGE_ITEM:
			switch (item) {
			case 0:
				handler.sendEmptyMessage(8);
				break;
			case 1:
                             
				// Builds a temporary PhoneResult from the home row so ContactDetailActivity
				// receives the same shape as for a saved contact. The result returns under
				// END_POINT_REQUEST.
				HomePageResult result = list.get(position);
				Intent intent = new Intent(mContext,ContactDetailActivity.class);
				PhoneResult tmp = new PhoneResult(); //建立临时phoneresult
				tmp.setPic_url(result.getPic_url());
                tmp.setTarget_orguid(result.getOrg_id());
                tmp.setRemake_name(result.getRemark_name());
                tmp.setName(result.getName());
                tmp.setTel(result.getMobile());
                Bundle bundle = new Bundle();
                bundle.putSerializable("phoneResult", tmp);
         		bundle.putString("type", result.getCoordinate_type());
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent,
                                                    END_POINT_REQUEST); 
				break;
			case 2:
				mPhoneContactHandler.addphone();				
				break;
			case 3:
				mPhoneContactHandler.naviPhone();
				break;
			case 4:
				String orguid = list.get(position).getOrg_id();
				// Location picking needs the row's orgUID. Without it, a toast is shown instead.
				if (orguid != null && !"".equals(orguid)) {
					intent=new Intent(mContext, PickLocationActivity.class);
				    Bundle bundle1 = new Bundle();
		 	        bundle1.putString("orguid", orguid);
		 	        intent.putExtras(bundle1);
		 	        mContext.startActivity(intent);
				}	else Toast.makeText(mContext, mContext.getString(R.string.no_guide), Toast.LENGTH_LONG).show();	
	           break;
			}
			break;	
		}
	}
	
	
	
	/**
	 * Opens the map with all loaded home rows and the paging state. The position passed is the
	 * long-pressed row only when isLongClick is 1, and -1 otherwise. It relies on m_obj having
	 * been loaded.
	 */
	private void gotoMapPosition(int isLongClick)
	{
		Intent intent = new Intent(mContext,PositionMapActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("parcelableUser", m_obj.getResultList());
		bundle.putInt("pageNum", pageNum);
		bundle.putInt("rowCount", rowCount);
		if(isLongClick == 1)
		{
			bundle.putInt("position", position);
		}else{
			bundle.putInt("position", -1);
		}
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode, Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onKeyDown() {
		super.onKeyDown();
	}
	
	/**
	 * The map button shows every loaded row with no row selected, and the fresh button opens the
	 * top dialog.
	 */
	@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.homepage_map:
				gotoMapPosition(0);
				break;
			case R.id.homepage_fresh:
				Intent intent = new Intent(mContext,HomepageTopDialog.class);
				mContext.startActivity(intent);
				break;
			}
		}
	
	/**
	 * Fetches the next home page and appends it. It is synchronized and guarded by ifScroll so
	 * overlapping scroll events fetch a page only once. Callers send message 0 afterwards.
	 */
	private synchronized void loadMoreData() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			if (ifScroll) {
				ifScroll = false;
				getPositionSP();
				HomePageResultSearch homepagelist = new HomePageResultSearch();
				// pageNum moves forward before the request and moves back if the reply is null, so
				// a failed page can be fetched again.
				pageNum++;
				HomePageResultObject m_result=new HomePageResultObject();
				m_result = homepagelist.getAllHomepageListObj(localOrgUID,userKey,m_longitude,m_latitude,pageNum,rowCount);
				if (m_result == null) {
					pageNum--;
					handler.sendEmptyMessage(LOAD_FAILURE);
					return;
				}
				AmbutisResultSearch obj = new AmbutisResultSearch();
				ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
				ArrayList<HomePageResult> resultList=m_result.getResultList();
				for(int i=0;i<resultList.size();i++){
					if(!resultList.get(i).getCoordinate_type().equals("4")){
						String longitude=resultList.get(i).getLongitude();
						if(longitude!=null&&!longitude.equals("")&&!longitude.equals("null")){
							CorrectResult csrObj=new CorrectResult();
							csrObj.setLongitude(Double.parseDouble(resultList.get(i).getLongitude()));
							csrObj.setLatitude(Double.parseDouble(resultList.get(i).getLatitude()));
							csrObj.setIndex(i);
							returndata.add(csrObj);
						}
					}
				}
				returndata=obj.getAllCorrectObj(returndata,0);
				for(int i=0;i<returndata.size();i++){
					m_result.getResultList().get(returndata.get(i).getIndex()).setLatitude(String.valueOf(returndata.get(i).getLatitude()));
					m_result.getResultList().get(returndata.get(i).getIndex()).setLongitude(String.valueOf(returndata.get(i).getLongitude()));
				}
				// Rows go into m_obj directly on this thread, but into list through handler.post,
				// so the adapter's data only changes on the UI thread.
				for (int i = 0; i < m_result.getResultList().size(); i++) 
				{
					m_obj.getResultList().add(m_result.getResultList().get(i));
					final HomePageResult item = resultList.get(i);
					handler.post(new Runnable() {
						public void run() {
							list.add(item);
						}
					});
			      }										
			   }
		} else {
			handler.sendEmptyMessage(500);
		}
	}
	
	/**
	 * Fetches the next search page. The lock and ifScroll gate only cover the page increment,
	 * because the request runs on a further nested thread that appends to list and sends SEARCH.
	 */
	private synchronized void searchLoadMoreData() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			if (ifScroll) {
				ifScroll = false;
				getPositionSP();
				searchPageNum++;
				// Reads the query text from the EditText again for this page.
				final String name = editinput.getText().toString().trim();
				new Thread() {
					public void run() {
						String resultStr = HttpRequestHomePageClient
								.searchForHomepage(localOrgUID,
										searchPageNum, rowCount,
										Double.parseDouble(m_longitude),
										Double.parseDouble(m_latitude),
										userKey, name);   
		
						if (resultStr != null) {
							final ArrayList<HomePageResult> list = new ArrayList<HomePageResult>();
							try {
								JSONObject jo = new JSONObject(resultStr);
								int code = jo.getInt("code");
								searchCount = (jo.getJSONObject("result"))
										.getInt("totalCount");
								switch (code) {
								case 2:	
									JSONArray rowsArr = (jo.getJSONObject("result")).getJSONArray("list");
									int length = rowsArr.length();
									
									for (int i = 0; i < length; i++) {
										HomePageResult result = new HomePageResult();
										JSONObject rowObj = rowsArr
												.getJSONObject(i);
										result.setId(rowObj.getInt("id"));
										result.setOrg_id(rowObj
												.getString("orgUID"));
										result.setDistance(rowObj
												.getString("distance"));
										result.setAutograph(rowObj
												.getString("autograph"));
										result.setName(rowObj
												.getString("name"));
										result.setRemark_name(rowObj.getString("remark_name"));
										String remark=rowObj
												.getString("remark_name");
										if (remark == null
												|| "".equals(remark)
												|| "null".equals(remark)) {
											rowObj.getString("name");
										}
										rowObj.getString("sort_key");
										result.setSort_key(rowObj
												.getString("sort_key"));
										
										String time = rowObj.getString("update_datetime");
										result.setUpdate_time(rowObj.getString("update_datetime"));
									 	if (time != null && !"".equals(time)) {
										String now = TimeUtils.getStringDateShort();
										String update_time = TimeUtils.strToDateLong(time);
										if (now.equals(update_time)) {
											long mill = TimeUtils.getLongFromStrTime(time);
											if((System.currentTimeMillis() - mill) > 5*60*1000){
												result.setIsOnline("0");//离线
												}else{
													result.setIsOnline("1");//在线
												}												
											time = TimeUtils.getDisTime(time);
										} else {
											time = TimeUtils.getDateTime(time);
											result.setIsOnline("0");//离线
											}
										} else {
											result.setIsOnline("0");//离线
											}
										result.setTime(time);
										result.setAddress(rowObj.getString("address"));
										result.setPic_url(rowObj.getString("photo_url")); 
										result.setLongitude(rowObj.getString("longitude"));
										result.setLatitude(rowObj.getString("latitude"));
										result.setRemark_name(rowObj
												.getString("remark_name"));
										result.setMobile(rowObj.getString("mobile"));
										result.setCoordinate_type(rowObj
												.getString("coordinate_type"));
										list.add(result);
									}
									AmbutisResultSearch obj = new AmbutisResultSearch();
									ArrayList<CorrectResult> returndata = new ArrayList<CorrectResult>();
									for (int i = 0; i < list.size(); i++) {
										if (!list.get(i).getCoordinate_type()
												.equals("4")) {
											CorrectResult csrObj = new CorrectResult();
											String longitude = list.get(i).getLongitude();
											if (longitude != null&& !longitude.equals("")
													&& !longitude.equals("null")) {
										        csrObj.setLongitude(Double
														.parseDouble(list.get(i).getLongitude()));
												csrObj.setLatitude(Double.parseDouble(list.get(i).getLatitude()));
												csrObj.setIndex(i);
												returndata.add(csrObj);
											}
										}
									}
									if (returndata.size() > 0) {
										returndata = obj.getAllCorrectObj(
												returndata, 0);
										for (int i = 0; i < returndata.size(); i++) {
											list.get(
													returndata.get(i).getIndex())
													.setLatitude(String.valueOf(returndata
															.get(i).getLatitude()));
											list.get(
													returndata.get(i).getIndex())
													.setLongitude(String.valueOf(returndata
															.get(i).getLongitude()));
										}
									} 
									// Appends to the search results rather than replacing them,
									// unlike the first search page.
									handler.post(new Runnable() {
										public void run() {
											HomePageLinearLayout.this.list.addAll(list);
										}
									});
									handler.obtainMessage(SEARCH).sendToTarget();
									break;
								default:
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
						resultHandler.obtainMessage(HTTP_ERROR).sendToTarget();
						}
					};
				}.start();
			}
		} else {
			handler.sendEmptyMessage(500);
		}
	}
	
	   /**
	    * Carries the add-contact and navigation actions for the row at position. PHONE_ADD does
	    * the network call and posts the result back to this same handler.
	    */
	   class PhoneCantactHandler extends Handler
	    {		
		    private final int PHONE_ADD = 0;
		    private final int PHONE_ADD_SUCCESS = 1;
		    private final int PHONE_ADD_FAILTURE = 4;
		    private final int PHONE_NAVI = 5;	
		    
		    @Override
			public void handleMessage(Message msg)
			{
			    // Cancels any progress dialog on every message but leaves the field set, unlike
			    // handler.
			    if(dialog!=null)   
			    {
				    dialog.cancel();
			    }
				switch(msg.what)
				{
				case PHONE_ADD:
					getProgressDialog();
					if(SystemUtils.isNetworkConnected(mContext))
					{
						new Thread(){
							@Override 
							public void run()
							{
								// The contact is saved under the remark name when there is one,
								// otherwise under the plain name, with a sort key from
								// PinyinSearch.
								HomePageResult p_result=list.get(position);
								String username=p_result.getRemark_name();
								if(username==null||username.equals("")||username.equals("null")){
								    username=p_result.getName();
								}
								PinyinSearch search = new PinyinSearch();
								String sort_key = search.getPingYin(username);								
								String result = HttpRequestContactClient.addcontactbyphone(username, p_result.getMobile(),sort_key,localOrgUID, userKey);
							    System.out.println("phone add ="+result);
								if (result == null) {
									sendAddFailure();
								} else {
									try {
										JSONObject obj = new JSONObject(result);
										int code = obj.getInt("code");
										Message msg = null;
										// Code 2 passes the raw reply on so PHONE_ADD_SUCCESS can
										// parse and store it. Code 4 passes the server's result
										// text as the reason, and any other code falls back to
										// sendAddFailure.
										switch (code) {
										case 2:  
											msg = new Message();
											msg.what = PHONE_ADD_SUCCESS;
											Bundle bundle1 = new Bundle();
											bundle1.putString("result", result);
											msg.setData(bundle1);
											break; 
										case 4:
											msg = new Message();
											msg.what = PHONE_ADD_FAILTURE;
											Bundle bundle = new Bundle();
											bundle.putString("desc", obj.getString("result"));
											msg.setData(bundle);
											break;
										}
										if(msg != null)
											sendMessage(msg);
										else
											sendAddFailure();
									} catch (JSONException e) {
										e.printStackTrace();
										sendAddFailure();
									}
								}
							}
						}.start();
					} else {
						sendEmptyMessage(SETTING_NONET);
					}
					break;
				// Parses the added contact from the reply and inserts it into the local database.
				// A parse error ends the case without a toast.
				case PHONE_ADD_SUCCESS:
					String result = msg.getData().getString("result");
					PhoneResult p_result = new PhoneResult();
					try {
						JSONObject obj = new JSONObject(result)
								.getJSONObject("result");
						p_result.setAddress_id(obj.getInt("id"));
						p_result.setSignature(obj.getString("autograph"));
						p_result.setPic_url(obj.getString("photo_url"));
						p_result.setName(obj.getString("name"));
						p_result.setSort_key(obj.getString("sort_key"));
						p_result.setRemake_name(obj.getString("remark_name"));
						p_result.setHomepage(obj.getInt("homepage"));
						p_result.setTel(obj.getString("mobile"));
						p_result.setTarget_orguid(obj.getString("target_orguid"));
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
					// An insert result of -1 is treated as a database failure. On success, the
					// contact-refresh broadcast tells other screens to reload.
					if(phoneAdapter.insert(p_result)!=-1)
					{
						toastInfo(getResources().getString(R.string.contacts_add_success));
						Intent intent = new Intent("com.weizhiquan.intent.action.CONTACT_FRESH");
						mContext.sendBroadcast(intent);
					} else {
						toastInfo(getResources().getString(R.string.contacts_add_db_failture));
					}
					
					break;
				case PHONE_ADD_FAILTURE:
					toastInfo(getResources().getString(R.string.contacts_add_db_failture)+msg.getData().getString("desc"));
					break;
				// Navigation needs a network connection and both target coordinates. The start
				// point comes from getPosition(context), and all four values are parsed as floats
				// for BaiduMapUtils.baiduNavi, in the order latitude then longitude.
				case PHONE_NAVI:
					HomePageResult item = list.get(position);
					if (!SystemUtils.isNetworkConnected(mContext)) {
						mPhoneContactHandler.sendEmptyMessage(
								SETTING_NONET);
					} else {
						if (TextUtils.isEmpty(item.getLatitude())
								|| TextUtils.isEmpty(item
										.getLongitude())) {
							Toast.makeText(
									mContext,
									mContext.getString(R.string.ta_location_not_exist),
									Toast.LENGTH_LONG).show();
						} else {			
							getPosition(mContext);
							System.out.println("navi end location the lon="+item.getLongitude()+" the lat ="+item.getLatitude());
							BaiduMapUtils.baiduNavi((MainActivity)mContext,Float.parseFloat(_lat),Float.parseFloat(_lng),Float.parseFloat(item.getLatitude()), Float.parseFloat(item.getLongitude()));
						}
					}
					break;
				case SETTING_NONET:
					toastInfo(getResources().getString(R.string.no_connection_prompt));
					break;
				default:
					break;
				}
		    }
			private void toastInfo(String text) {
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show(); 
			}
			
			/**
			 * Reports a failed add, with the no-data string as the reason.
			 */
			private void sendAddFailure() {
				Message msg = new Message();
				msg.what = PHONE_ADD_FAILTURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", mContext.getString(R.string.no_data));
				msg.setData(bundle);
				sendMessage(msg);
			}
			
			public void addphone(){
				sendEmptyMessage(PHONE_ADD);
			}
			
			public void naviPhone(){
				sendEmptyMessage(PHONE_NAVI);
			}
	    }
	   
		/**
		 * Posted with a delay by the search button. It only sends TIME_OUT, which handler treats
		 * like any other message by closing the dialog.
		 */
		Runnable  runnable = new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(TIME_OUT);	
			}
		};
	
		
		
    /**
     * Refreshes m_longitude and m_latitude from the stored position, defaulting to "0". It also
     * repoints sp at that prefs file.
     */
    private void getPositionSP(){
    	sp = mContext.getSharedPreferences("writeposition", Context.MODE_PRIVATE);
		m_longitude=sp.getString("my_longitude", "0");
		m_latitude=sp.getString("my_latitude", "0");
		System.out.println("tester start get the positionsp the long="+m_longitude+" the lat ="+m_latitude);
    } 
    
    /**
     * Shows a cancelable spinner and keeps it in dialog, so any handler message can close it.
     * Cancelling it removes the pending search timeout.
     */
    private void getProgressDialog() {
		dialog = new ProgressDialog(mContext);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(mContext.getString(R.string.status));
		dialog.setMessage(mContext.getString(R.string.processing));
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
    
	private String _address;
	private String _lat;
	private String _lng;
	private boolean ifSearch = false;
	private int searchPageNum = 1;
	/**
	 * Message codes shared by the handlers. CODE_SUCCESS and CODE_FAILURE reuse server reply codes
	 * 2 and 4, and SETTING_NONET equals the literal 500 sent throughout.
	 */
	private static final int CODE_SUCCESS = 2;
	private static final int CODE_FAILURE = 4;
	private static final int HTTP_ERROR = 444;
	private static final int SETTING_NONET = 500;
	private static final int LOAD_FAILURE = 1001;	
	private static final int FIND_SUCCESS = 1;
	private static final int ADD_SUCCESS = 3;
	private static final int TIME_OUT = 112;
    /**
     * Dialog id used with MainActivity showDialog and removeDialog for the row menu.
     */
    private static final int HOMEPAGE_ITEM = 1021;
    private final int END_POINT_REQUEST = 113;
    private static final int DASHBOARD_MESSAGE = 5;
    private final int SEARCH = 111;
  

	//首次安装时上传各功能的开启状态
	private void firstInstallUpload(){
		// Sends each function's app_id and status, together with orgUID and userKey, as one JSON
		// parameter in the request URL. It reads listBasicData, so the caller must set that field
		// first.
		new Thread()
		{
			@Override
			public void run() {
				if( SystemUtils.isNetworkConnected(mContext))
				{
					JSONObject jo=new JSONObject();
					JSONArray array = new JSONArray();
					ArrayList<Integer> app = new ArrayList<Integer>();
					try {
					for (int i = 0; i < listBasicData.size(); i++) {
						JSONObject tmp = new JSONObject();
						tmp.put("app_id", listBasicData.get(i).getApp_id());
						tmp.put("status", listBasicData.get(i).getStatus());
						// Enabled functions, and the navigation function whatever its status, are
						// also gathered into the local app list.
						if (listBasicData.get(i).getStatus().equals("1")) {
							app.add(Integer.valueOf(listBasicData.get(i).getApp_id()));
						}
						else if (listBasicData.get(i).getApp_name().equals(mContext.getString(R.string.navi))) {
							app.add(Integer.valueOf(listBasicData.get(i).getApp_id()));
						}	 	
						array.put(tmp);
					}
					jo.put("orgUID",localOrgUID);
					jo.put("userKey", userKey);
					jo.put("apps", array);
					} catch (JSONException e) {
					MyLog.e("error", e.getMessage());
					e.printStackTrace();
					}
					String url = HttpRequstData.getDecodeStr("http://service.wzq.example:8080/wzqserver/wzqservice", "?serviceName=IndexService", "&method=manageApp",
							"&parmJson=", jo.toString());
					try {
						// Exceptions from the request and from parsing its reply are caught and
						// only logged.
						String returnData = HttpRequstData.doRequest(url);
						if (returnData != null) {
							JSONObject jsonObject = new JSONObject(returnData);
							jsonObject.getInt("code");
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						System.out.println("网络问题或是没添加网络权限");
					} 
				}else {
					handler.sendEmptyMessage(500);
				}
			}
		}.start();
	}
	
	/**
	 * Returns true only when a name in the installed package list exactly matches the navigation
	 * package id, and false for an empty list.
	 */
	private boolean ifInstallNavi(){ 
		List<String> all = PackageManagerUtil.getAllAppsName(mContext);
		for(int i = 0; i < all.size();i++){
		if(all.get(i).equals("com.baidu.navi")){
	       return true;
		}
		}
		return false;
	} 
 

	
}
