/*
 * Lists the contacts the signed-in user shares with, loads them from the share service, and lets
 * the user filter them, call or delete one, or add more. A pull-to-refresh clears both lists and
 * starts a background thread that calls getShareInfoData. That method parses the JSON reply and
 * posts a Message to myHandler, which updates the lists and adapter on the main thread. list holds
 * every fetched row; showList is the filtered, sorted view the adapter draws, and the search box
 * rebuilds it from list. A long press sets selectedId before the context menu is built, and the
 * menu actions read showList at that index.
 */
package com.eldatro.activity.more;

import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.EquInfo;
import com.garrivik.bean.PhoneResult;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.adapter.MyShareAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享设置
 */
public class ShareSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Preferences store that supplies orgUID, username and userKey in getLocalInfo; all three
	 * default to an empty string when absent.
	 */
	private SharedPreferences sp;
	private TextView whoseShare;													 //谁的分享
	private Button backBtn,addBtn;													 //返回，添加
	private PullToRefreshListview listView;											 //列表
	private MyShareAdapter adapter;													 //适配器
	private PinyinSearch search;													 //拼音搜索
	/**
	 * Full fetched set; the search filter always rebuilds showList from this list, so rows must be
	 * added here to survive a filter change.
	 */
	private ArrayList<PhoneResult> list;											 //联系人列表
	/**
	 * Same object the adapter was built with, so the list can be cleared and refilled in place;
	 * the field must never be replaced by a new list.
	 */
	private ArrayList<PhoneResult> showList;										 //显示联系人列表
	private WaitDialog dialog;                                                       //页面等待提醒框
	
	private EditText editinput;                                                      //查找联系人输入框
	private View head;																 //头
	
	private View loadMoreView;
	
	private String m_orgUID;														 //当前用户的orgUID
	private String name;															 //当前用户的名字
	private int type;
	
	private String userKey;
	
	private int pageNum = 1;//分页显示数据	
	
	private EquInfo equInfo;
	
	/**
	 * Page size sent with pageNum, large enough that one request for page 1 returns the whole
	 * share list.
	 */
	private final int ROW_COUNT = 20000;
	/**
	 * These values serve twice: as the server's "code" field and as Message.what for myHandler.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Posted by myRunnable once TIME_LIMIT (30000 ms, 30 s) has passed, unless cancelling the wait
	 * dialog removed the runnable first.
	 */
	private final int TIME_OUT = 7;                            //请求超时
	private final long TIME_LIMIT = 30000;                     //请求时限
	
	/**
	 * Used as the request code in onClick and also compared with resultCode in onActivityResult,
	 * so the add screen must return 11 as its result code.
	 */
	private final int ADD_SUCCESS = 11;
	private final int REMOVE_LIST = 14;                        //删除分享信息
	private final int MODIFY_LIST = 18;

	/**
	 * Index into showList, taken as the list position minus the two header rows; it is negative
	 * when a header row is long-pressed.
	 */
	private int selectedId ;
	
	/**
	 * Set on the worker thread from the response's "totalCount" field.
	 */
	private int totalCount=0;                                  //总数量

	//用来接收信息处理分享界面
	private Handler myHandler = new Handler() {
		// Overriding dispatchMessage makes every message cancel the wait dialog first, and the
		// dialog's cancel listener then drops the pending timeout.
		public void dispatchMessage(android.os.Message msg) {
		    if (dialog!=null) {
		        dialog.cancel();
            }
			super.dispatchMessage(msg);
			switch (msg.what) {
			// 500 means no network; 444 means the reply had no usable "result" or could not be
			// parsed; 1001 only ends the refresh animation.
			case 500:
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				listView.onRefreshComplete();
				Toast.makeText(ShareSettingActivity.this,
						getResources().getString(R.string.no_connection_prompt),
						Toast.LENGTH_LONG).show();
				break;
			case 444:
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				listView.onRefreshComplete();
              Toast.makeText(ShareSettingActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
              break;
			case 1001:
				listView.onRefreshComplete();
				break;
			// Appends rather than replaces, which relies on onRefresh having cleared both lists
			// before the fetch; only showList is sorted, by PhoneResult's natural order.
			case CODE_SUCCESS:
				ArrayList<PhoneResult> fetched = (ArrayList<PhoneResult>) msg.obj;
				list.addAll(fetched);
				showList.addAll(fetched);
				Collections.sort(showList);
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				// The refresh header is given a label made of the update text plus the current
				// local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				if (list.size()==0) {
				}
				break;
			// The server's "desc" text, or the bad-connection text for an empty reply, is shown as
			// a toast.
			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				listView.onRefreshComplete();
				String desc=msg.getData().getString("desc");
				toastInfo(desc);				
				break;
			case TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				listView.onRefreshComplete();
		        if (dialog!=null && dialog.isShowing()) {
                    dialog.cancel();
                }
				String info = getResources().getString(R.string.login_overtime);
				toastInfo(info);
				break;
			// The same row object comes from the delete thread, so remove(Object) takes it out of
			// both lists.
			case REMOVE_LIST:
				showList.remove(msg.obj);
				list.remove(msg.obj);
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				break;
			}					
		};
	};
	
	//如果请求超过了时限，则弹出超时提示
	private Runnable myRunnable = new Runnable() {	
		@Override
		public void run() {
			// The runnable is posted through myHandler, so the timeout message is handled on the
			// main thread.
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_more_share_setting);
		// Order matters: orgUID and userKey must be read before any fetch, listView must exist
		// before the adapter takes it, and listeners must be set before the first refresh.
		getLocalInfo();
		initViews();
		initAdapter();
		setAdapter();
		setListener();
		setContextMenu();
		
		listView.clickRefresh();                     //模拟点击刷新列表
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 同计时器配合使用，表示进入Activity
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 同计时器配合使用，表示退出当前Activity
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews(){
		whoseShare = (TextView)findViewById(R.id.share_setting_who);
		
		backBtn = (Button)findViewById(R.id.share_setting_back);
		addBtn = (Button)findViewById(R.id.share_setting_add);		
		listView = (PullToRefreshListview)findViewById(R.id.share_setting_listview);
		// The search header, together with the refresh header, puts two rows ahead of the data,
		// which is why positions are offset by 2.
		head = getLayoutInflater().inflate(R.layout.contact_head, null);
		editinput = (EditText)head.findViewById(R.id.editText1);
		listView.addHeaderView(head);
	}
	
	   /**
     * 页面等待提醒框
     */
    private void getProgressDialog() {
        // A new dialog replaces the field on each call.
        dialog = new WaitDialog(this);
        dialog.show(null, getResources().getString(R.string.reading));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
     	   @Override
	public void onCancel(DialogInterface dialog) {
        		// Stops the timeout toast once the dialog is cancelled, which myHandler does on
        		// the first reply.
        		myHandler.removeCallbacks(myRunnable);
		}
        });
    }
	
	
	/**
	 * 联网获取相应用户分享信息列表
	 * @param pageNum 起始页
	 */
	private synchronized void getShareInfoData(final int pageNum){
		if (SystemUtils.isNetworkConnected(this)) {
			new Thread(){
				public void run() {
					super.run();
					String result = HttpRequestShareClient.showShareDataM(m_orgUID, null, pageNum, ROW_COUNT, userKey);					
					// A null or empty reply is reported as CODE_FAILURE with the bad-connection
					// text, followed by 1001.
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch(code){
							case CODE_SUCCESS:
								
								msg = new Message();
								// A missing "result" key makes getJSONObject throw, and the catch
								// turns that into message 444.
								JSONObject resObj = obj.getJSONObject("result");
								if(resObj!=null){
									ArrayList<PhoneResult> fetched = new ArrayList<PhoneResult>();
									JSONArray resArray = resObj.getJSONArray("list");
									totalCount = resObj.getInt("totalCount");
									for(int i=0;i<resArray.length();i++){
										JSONObject object = resArray.getJSONObject(i);
										PhoneResult phoneResult = new PhoneResult();
										String address_id_str = object.getString("address_id");
										// org.json's getString returns the text "null" for a JSON
										// null, so address_id is set only when it holds a real
										// value.
										if(address_id_str!=null&&!"null".equals(address_id_str)) {
											phoneResult.setAddress_id(object.getInt("address_id"));
										}
										String target_orguid = object.getString("target_orgUID"); //target_orgUID与m_orgUID相同则跳过；否则，继续
										// The user's own entry is left out of the list.
										if (target_orguid.equals(m_orgUID)) {
											continue;
										}else{
											phoneResult.setTarget_orguid(target_orguid);
										}										
										phoneResult.setPic_url(object.getString("photo_url"));										
										String remark_name_str = object.getString("remark_name");
										phoneResult.setRemake_name(remark_name_str);
										phoneResult.setId(object.getInt("id"));
										String nameStr = object.getString("target_username");
										phoneResult.setName(nameStr);
										phoneResult.setSignature(object.getString("autograph"));
										String sort_key  = object.getString("sort_key");
										// When the server sends no sort key, the key is the pinyin
										// of the remark name, or of target_username when the
										// remark is also "null"; the filter depends on this key.
										if(sort_key==null||"null".equals(sort_key)){
											if(remark_name_str==null||"null".equals(remark_name_str)){
												sort_key = search.getPingYin(nameStr);
											}else{
												sort_key = search.getPingYin(remark_name_str);
											}
										}
										phoneResult.setSort_key(sort_key);
										phoneResult.setTel(object.getString("mobile"));
										fetched.add(phoneResult);
									}	
									msg.obj = fetched;
								}else{
									myHandler.sendEmptyMessage(444);
									return;
								}
								msg.what = CODE_SUCCESS;
								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);						
								break;
						} 
						// A code other than 2 or 4 sends no message.
						if(msg != null){
							myHandler.sendMessage(msg);	
						}
					} catch (JSONException e) {
						e.printStackTrace();
						myHandler.sendEmptyMessage(444);
					}						
				} else {
					Message msg = new Message();
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", getString(R.string.bad_connection));
					msg.setData(bundle);
					myHandler.sendMessage(msg);
					// Both messages are sent: the first shows the toast and the second ends the
					// refresh.
					myHandler.sendEmptyMessage(1001);
				}
			}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}
	
	/**
	 * 显示信息提示
	 * @param str 要提示的字符串
	 */
	private void toastInfo(String str){
		Toast.makeText(ShareSettingActivity.this, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 获取用户的orgUID和当前用户名
	 */
	private void getLocalInfo(){
		// Empty defaults mean a missing login sends empty orgUID and userKey to the service.
		sp = this.getSharedPreferences("www.weizhitong.com", 0);
		m_orgUID = sp.getString("orgUID", "");
		name = sp.getString("username", "");
		userKey = sp.getString("userKey", "");
	}
	
	/**
	 * 初始化Adapter
	 */
	private void initAdapter(){
		search = new PinyinSearch();
		list = new ArrayList<PhoneResult>();
		showList = new ArrayList<PhoneResult>();
		// The adapter keeps showList itself, so changing showList and then calling
		// notifyDataSetChanged is enough to redraw.
		adapter = new MyShareAdapter(this, showList, listView);
	}
	
	/**
	 * 设置Adapter
	 */
	private void setAdapter(){
		listView.setAdapter(adapter);
	}
	
	/**
	 * 设置上下文菜单
	 */
	private void setContextMenu(){
		registerForContextMenu(listView);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.share_setting_back: //返回
			finish();
			break;
		case R.id.share_setting_add: //添加
			// The add screen receives the user's name, orguid and type 2; a result code of
			// ADD_SUCCESS triggers a reload.
			Intent intent = new Intent(ShareSettingActivity.this, ShareMyToActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putString("orguid", m_orgUID);
			bundle.putInt("type", 2);
			intent.putExtras(bundle);
			startActivityForResult(intent, ADD_SUCCESS);
		    break;
		}
	}
	
	/**
	 * 设置监听
	 */
	private void setListener(){
		addBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		listView.setOnItemLongClickListener(new MyListLongClickListener());		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			public void onRefresh() {
				if (SystemUtils.isNetworkConnected(ShareSettingActivity.this)) {
					// Clearing here on the main thread, before the worker starts, is what lets the
					// CODE_SUCCESS handler simply append.
					list.clear();//先清空这两个集合
					showList.clear();
					new Thread(){
						public void run() {
								getShareInfoData(pageNum);	   //刷新联系人列表
						}
					}.start();					
				}else{
					myHandler.sendEmptyMessage(500);
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// 列表前两项为刷新头和搜索框
				if (position>1) {
					// Position 2 maps to showList index 0; a row with no target orgUID cannot open
					// a detail page.
					PhoneResult result = showList.get(position-2);
					String target_org = result.getTarget_orguid();
					if (target_org==null||"".equals(target_org)) {
						Toast.makeText(ShareSettingActivity.this, getString(R.string.not_a_wzq_user), Toast.LENGTH_LONG).show();
					} else{
						Intent intent = new Intent(ShareSettingActivity.this, ContactDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("phoneResult", (Serializable) showList.get(position-2));
						intent.putExtras(bundle);
						startActivityForResult(intent,113);
					}
				}				
			}
	    });
		
		editinput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			     // Each keystroke empties showList and refills it from list. Pinyin input is
			     // matched with pyMatches against a Chinese sort key, with spaces removed, or as a
			     // prefix of the remark name otherwise. Other input matches anywhere in the remark
			     // name; for example "小" keeps the remark "王小明". Empty input copies every row.
			     String condition = s.toString();
			     boolean 	show = false;
			     if(showList != null){
			    	 showList.clear();
			     }
			     if(condition.length()>0){
			    	 if(list!=null&&list.size()>0){
				    	 for(PhoneResult m_data:list){
				    		 String sort_key = m_data.getSort_key();
				    		 String name = m_data.getRemake_name();
				    		 if(search.isPinYin(condition)){
								if(search.containCn(sort_key)){
									 if(search.pyMatches(sort_key,condition.replaceAll(" ",""))) {
										show = true;
									 }else {
										show = false;
									 } 
								}else{
									if (name!=null && name.startsWith(condition))
						    		 show = true; 
						    		 else 
						    		 show = false; 
									}
							}else{     		 
								if (name.contains(condition))
								   show = true; 
								else show = false;
				    		 }
				    		 if(show){
				    			 showList.add(m_data);
				    		 } 
					     }	 
			    	 }	     
			     }else{
			    	 for(int i=0;i<list.size();i++){
			    		 showList.add(list.get(i));
			    	 }
			     }
			     // Re-sorting keeps the filtered view in the same order as a fresh load.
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
	
	/**
	 * 创建ContextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are added only when selectedId falls inside list's range, so a long press on a
		// header row gives an empty menu.
		if(selectedId>=0 && selectedId< list.size()){
			menu.setHeaderTitle(R.string.operate);
			menu.add(1, 1, 1, R.string.call_him);
			menu.add(1, 2, 2, R.string.delete);
		}		
	}
	
	/**
	 * 创建ContextMenu事件响应处理
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids 2 (delete) and 1 (call) match the ids given in onCreateContextMenu.
		if (2 == item.getItemId()) {
			if (list.size() > 0) {
				if(SystemUtils.isNetworkConnected(ShareSettingActivity.this)){
					getProgressDialog();
					// The timeout is armed before the request starts; any reply reaches
					// dispatchMessage, which cancels the dialog and with it this runnable.
					myHandler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread(){
						public void run() {
							// showList and selectedId are read when the thread runs, not when the
							// menu item was chosen.
							String result = HttpRequestShareClient.deleteShareData(showList.get(selectedId).getId(),m_orgUID,userKey);
							try {
								JSONObject obj = new JSONObject(result);			
								int code = obj.getInt("code");
								Message msg = null;
								switch (code) {
								case CODE_SUCCESS:
									// The row is handed to the handler, which removes the same
									// object from showList and list, so both lists stay in step.
									msg = new Message();
									msg.what = REMOVE_LIST;
									msg.obj = showList.get(selectedId);
									break;
								// switch matching does not depend on case order, so every code
								// other than 2 or 4 becomes 444.
								default:
									msg = new Message();
									msg.what = 444;
									break;
								case CODE_FAILURE:
									msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("desc", obj.getString("desc"));
									msg.what = CODE_FAILURE;
									msg.setData(bundle);
									break;
								} 
								if(msg != null){
									myHandler.sendMessage(msg);	
								}
							} catch (JSONException e) {
								e.printStackTrace();
								myHandler.sendEmptyMessage(444);
							}				
						}
					}.start();
				}else{
					myHandler.sendEmptyMessage(500);
				}
			
			}
		} else if (1 == item.getItemId()) { // 打电话
			// ACTION_CALL dials the stored number directly instead of opening the dialer.
			Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + showList.get(selectedId).getTel()));
			startActivity(intent);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reload only happens when the add screen returns ADD_SUCCESS; clickRefresh goes through
		// onRefresh, which clears showList as well.
		if(resultCode == ADD_SUCCESS){ //添加成员成功后，刷新列表
			list.clear();
			listView.clickRefresh();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 内部类，长按列表事件响应处理
	 *
	 */
	class MyListLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// The two header rows are subtracted; returning false leaves the event unconsumed, so
			// the registered context menu still opens.
			selectedId = position - 2;
			return false;
		}		
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	// Only the first back event closes the screen; repeated events from a held key go to the
	// default handling.
	if (keyCode == KeyEvent.KEYCODE_BACK
		&& event.getRepeatCount() == 0) {
	    ShareSettingActivity.this.finish();
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }
	
}
