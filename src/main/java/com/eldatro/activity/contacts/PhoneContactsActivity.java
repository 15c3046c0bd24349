/*
 * Shows the device's phone contacts in a searchable list and lets the user add or invite one
 * through the server. onCreate opens the local PhoneAdapter store and starts a contacts-provider
 * query. MyAsyncQueryHandler keeps the numbers that pass validation, and a worker thread posts
 * them to the checkAddress service to get a type for each entry, sorts them with TypeComparator
 * and hands them to myHandler, which builds the adapter. Typing in the header's search box drives
 * a single long-lived SearchThread that filters listBasicData and posts the matches back through
 * myHandler. A row tap goes through PhoneCantactHandler, which calls the invite or add endpoint by
 * type, stores a success in the local database and sets isResultFresh, which is returned to the
 * caller on back.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivik.bean.PhoneResult;
import com.garrivik.db.PhoneAdapter;
import com.garrivik.http.HttpRequstData;
import com.garrivik.http.data.HttpRequestContactClient;
import com.eldatro.R;
import com.eldatro.adapter.ContactPhoneAdapter;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.MyLog;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TypeComparator;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机通讯录界面
 */
public class PhoneContactsActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes for myHandler: SEARCH_FINISH carries a filtered list in msg.obj, and
     * LOAD_DATA_FINISH means listBasicData is ready for setAdapter.
     */
    private final int SEARCH_FINISH = 13;

    private final int LOAD_DATA_FINISH = 14;

    private ListView contactsphone_list;
    private Button backBtn;
    private View head;
    /**
     * Rows currently shown. The adapter holds this same instance, so it is cleared and refilled in
     * place, and row clicks index into it.
     */
    private ArrayList<PhoneResult> list = new ArrayList<PhoneResult>();
    private ContactPhoneAdapter adapter;
    /**
     * Full checked and sorted list set by the check thread. It is null until the server reply is
     * processed, and both search and setAdapter treat null as no data.
     */
    private ArrayList<PhoneResult> listBasicData;// 原始数据
    private PhoneCantactHandler mPhoneContactHandler = new PhoneCantactHandler();
    /**
     * Values of the "code" field in the add or invite reply.
     */
    private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private EditText editinput;
	private View contact_phone;
	private WaitDialog dialog;
	/**
	 * Index into list of the tapped row, already shifted past the header. The PHONE_ADD worker
	 * thread reads it later.
	 */
	private int position;
	private int isResultFresh=0;//判断从该界面返回时，是否有更新通讯录列表。0：没有;1:有所更新
	
	private SharedPreferences sp;
	private String localOrgUID;
	private String userKey;

	private PhoneAdapter ldb;
	
	/**
	 * Message code for a failed or empty checkAddress call; PhoneCantactHandler shows its "desc"
	 * in a toast.
	 */
	private final int CODE_GET_ADDRESS = 10;
	
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String SORT_KEY = "sort_key";    
	private AsyncQueryHandler asyncQuery;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_contacts_phone);
		sp= this.getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		
		ldb=new PhoneAdapter(this, localOrgUID);
		ldb.open();

		// asyncQuery is created on the main thread, so its onQueryComplete callback runs there
		// even though the query is started from another thread.
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());

		initViews();
		setListeners();

		new Thread() {
			public void run() {
				SystemClock.sleep(500);
				Uri uri = Uri
						.parse("content://com.android.contacts/data/phones");
				String[] projection = new String[] { "_id", "display_name",
						"data1", "sort_key" };
				// onQueryComplete reads columns 1 to 3 by index, so the projection must keep the
				// order name, number, sort key.
				asyncQuery.startQuery(0, null, uri, projection, null, null,
						"sort_key COLLATE LOCALIZED asc");
			}
		}.start();
		
		System.out.println("--> Phone Contacts Activity create");
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		ldb.close();
		// Interrupting makes the thread's wait throw, which ends run. A scan in progress runs on
		// until it reaches that wait.
		if (searchThread != null) {
			searchThread.interrupt();
		}
	}
	
	private void setListeners() {
		editinput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String condition = s.toString();
				// The first keystroke creates the search thread. Later ones only pass the new text
				// through Search, which makes the thread drop its current scan and start again.
				if (searchThread == null) {
					searchThread = new SearchThread(condition);
					searchThread.start();
				} else {
					searchThread.Search(condition);
				}
			}
		});

	}

	private void initViews() {
		contactsphone_list = (ListView) findViewById(R.id.wzt_contactsphone_list);

		contactsphone_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The header takes ListView position 0, so the first contact row is
						// position 1 and maps to list index 0.
						PhoneContactsActivity.this.position = position - 1;
                        PhoneResult p_result=(PhoneResult) list.get(position-1);
                        int type=p_result.getType();
						// Type 2 only shows the "already added" toast. Any other type starts the
						// add flow in PhoneCantactHandler.
						if (type!=2) {
							mPhoneContactHandler.addphone();			
						} else {
							Toast.makeText(PhoneContactsActivity.this, R.string.contacts_add_already, Toast.LENGTH_LONG).show();
						}         
					}

				});
		head = getLayoutInflater().inflate(R.layout.contact_head, null);
		// the header holds the search box; not a row, so a tap on it picks no contact
		contactsphone_list.addHeaderView(head, null, false);
		editinput = (EditText) head.findViewById(R.id.editText1);
		backBtn = (Button) findViewById(R.id.add_contacts_back);
		backBtn.setOnClickListener(this);
		contact_phone=findViewById(R.id.contacts_phone);
		// This loading view stays visible until setAdapter hides it, so it stays up if no contacts
		// are loaded.
		contact_phone.setVisibility(View.VISIBLE);
	}

	private void setAdapter() {
		// list receives copies of the references, so later search results replace list without
		// touching listBasicData.
		list.clear();
		if(listBasicData !=null){
		for(int i=0;i<listBasicData.size();i++){
			list.add(listBasicData.get(i));
		}
		}
		adapter = new ContactPhoneAdapter(this, list);
		contactsphone_list.setAdapter(adapter);
		contact_phone.setVisibility(View.GONE);
	}

	private void getAddContactsDialog(String info) {
		dialog = new WaitDialog(this);
		dialog.show(null, info);
	}

	/**
	 * Called from the check thread. The message is handled on the main thread, where the toast is
	 * shown.
	 */
	private void sendCheckAddressError() {
		Message msg = new Message();
		msg.what = CODE_GET_ADDRESS;
		Bundle bundle = new Bundle();
		bundle.putString("desc", getString(R.string.no_data));
		msg.setData(bundle);
		mPhoneContactHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.add_contacts_back:
			Bundle bundle=new Bundle();
			bundle.putInt("isResultFresh",  isResultFresh);
			// Result code 115 carries isResultFresh so the caller can tell whether any contact was
			// added.
			setResult(115, getIntent().putExtras(bundle));// 返回信息
			finish();
			break;

		default:
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the same result as the back button before finishing; super.onKeyDown still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle=new Bundle();
			bundle.putInt("isResultFresh",  isResultFresh);
			setResult(115, getIntent().putExtras(bundle));// 返回信息
			finish();
		}
    return super.onKeyDown(keyCode, event);
	}

	private class MyAsyncQueryHandler extends AsyncQueryHandler {
		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// On a null or empty cursor nothing is loaded, listBasicData stays null and the
			// loading view stays up. The cursor is closed in both cases.
			if (cursor != null && cursor.getCount() > 0) {
                final ArrayList<PhoneResult> data = new ArrayList<PhoneResult>();
				cursor.moveToFirst();
				final JSONArray array = new JSONArray();
				for (int i = 0; i < cursor.getCount(); i++) {
					PhoneResult cv=new PhoneResult();
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					String number = cursor.getString(2);
					String sortKey = cursor.getString(3);
					// Only the number changes between the branches: a leading "+86" is removed
					// before validation, so "+8612345" becomes "12345".
					if(number.startsWith("+86")){
						number=number.substring(3);
						cv.setName(name);
						cv.setTel(number);
						cv.setSort_key(sortKey);
						
					}else{
						cv.setName(name);
						cv.setTel(number);
						cv.setSort_key(sortKey);
					}
					// Each number that passes goes into both array and data in the same order. The
					// reply's entry i is later applied to data element i.
					if (Validate.validatePhoneNumber(number )) {
                        array.put(number);
                        System.out.println("the number ="+ number);
                        System.out.println("the name ="+ name);
						data.add(cv);
					}
				}
                // 用线程来判断是否已添加
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // If building the JSON fails, the error is logged and the request is still
                        // sent with whatever was put.
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("orgUID", localOrgUID);
                            jo.put("userKey", userKey);
                            jo.put("mobiles", array);
                        } catch (JSONException e1) {
                            MyLog.e("error", e1.getMessage());
                            e1.printStackTrace();

                        }
                        try {
                            String returnData = HttpRequstData.doPost(
                                    "http://api.example:8080/wzqserver/wzqservice", "AddressService",
                                    "checkAddress", jo.toString());

                            // A null reply is reported the same way as sendCheckAddressError and
                            // leaves listBasicData unset.
                            if (returnData == null) {// 服务端返回null
                                Message msg = new Message();
                                msg.what = CODE_GET_ADDRESS;
                                Bundle bundle = new Bundle();
                                bundle.putString("desc",
                                        getString(R.string.no_data));
                                msg.setData(bundle);
                                mPhoneContactHandler.sendMessage(msg);
                                return;
                            }
                            JSONObject obj = new JSONObject(returnData);
                            JSONArray rowsArr = obj.getJSONArray("result");
                            int length = rowsArr.length();
                            for(int i=0;i<length;i++) {
                                // Each entry is turned into a string and parsed as an int, so both
                                // numeric and string entries are accepted.
                                int type = Integer.parseInt(rowsArr.get(i).toString());
                                data.get(i).setType(type);
                                System.out.println("tester the type=" + type);
                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            sendCheckAddressError();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            sendCheckAddressError();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendCheckAddressError();
                            return;
                        }
                        //根据getType进行排序
                        TypeComparator comparator = new TypeComparator();
                        Collections.sort(data, comparator);
                        listBasicData = data;

                        if (listBasicData.size()>0){
                            myHandler.sendEmptyMessage(LOAD_DATA_FINISH);
                        }
                    }

                }).
                        start();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Created as a field on the main thread, so every message is handled there. Each message first
	 * cancels any open wait dialog, so the progress dialog lasts until the next message arrives.
	 */
	class PhoneCantactHandler extends Handler {

		private final int PHONE_ADD = 0;
		private final int PHONE_ADD_SUCCESS = 1;
		/**
		 * Shares the value 4 with CODE_FAILURE, but this one is a message "what" and that one is a
		 * reply "code".
		 */
		private final int PHONE_ADD_FAILTURE = 4;

		public void addphone() {
			sendEmptyMessage(PHONE_ADD);
		}

		@Override
		public void handleMessage(Message msg) {

			if (dialog != null) {
				dialog.cancel();
			}
			switch (msg.what) {

			case PHONE_ADD:
				getAddContactsDialog(getString(R.string.contacts_add_loading));
				// When offline, message 500 closes the dialog and shows the no-connection toast.
				if (SystemUtils.isNetworkConnected(PhoneContactsActivity.this)) {
					new Thread() {
						public void run() {
							// Reads the tapped entry from list on the worker thread, using the
							// position stored at click time.
							PhoneResult p_result=list.get(position);    
							int type=p_result.getType();
							String result=null;
							// Type 0 invites and type 1 adds. Any other type leaves result null
							// and takes the no-data failure path.
							if (type==0) {
								result = HttpRequestContactClient.invitecontactbyphone(p_result.getName(),p_result.getTel(),p_result.getSort_key(),localOrgUID,userKey);
							}else if (type==1) {
								result = HttpRequestContactClient.addcontactbyphone(p_result.getName(),p_result.getTel(),p_result.getSort_key(),localOrgUID,userKey);						
							}
							System.out.println("phone add ="+result);	
							if (result != null) {
								try {
									JSONObject obj = new JSONObject(result);
									Message msg = null;
									int code = obj.getInt("code");
									// Code 2 passes the whole reply on as a success, and code 4
									// passes the server's "result" text as the failure reason. Any
									// other code gives the generic no-data failure.
									switch (code) {
									case CODE_SUCCESS:
										msg = new Message();
										msg.what = PHONE_ADD_SUCCESS;
										Bundle bundle = new Bundle();
										bundle.putString("result", result);
										msg.setData(bundle);
										break;
									case CODE_FAILURE:
										msg = new Message();
										msg.what = PHONE_ADD_FAILTURE;
										Bundle bundle4 = new Bundle();
										bundle4.putString("desc", obj.getString("result"));
										msg.setData(bundle4);
										break;
									default:
										sendAddFailure();
										break;
									}
									if (msg != null) {
										mPhoneContactHandler.sendMessage(msg);
									}

								} catch (JSONException e) {
									e.printStackTrace();
									sendAddFailure();
								}
							}else {
								Message msg = new Message();
								msg.what = PHONE_ADD_FAILTURE;
								Bundle bundle4 = new Bundle();
								bundle4.putString("desc",
										getString(R.string.no_data));
								msg.setData(bundle4);
								mPhoneContactHandler.sendMessage(msg);
							}						
						}
					}.start();
				} else {
					// 没有网络
					mPhoneContactHandler
							.sendEmptyMessage(500);
				}

				break;

			case PHONE_ADD_SUCCESS:
                String result=msg.getData().getString("result");  
                PhoneResult p_result=new PhoneResult();
    			try {
					// Every field comes from the nested "result" object. Any missing key shows the
					// failure toast and skips the insert.
					JSONObject obj=new JSONObject(result).getJSONObject("result");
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
					toastInfo(getResources().getString(R.string.contacts_add_db_failture));
					break;
				}
				// insert returns -1 on failure. The first success sets isResultFresh to 1, and it
				// stays 1 after that.
				long insert = ldb.insert(p_result);
				if (insert!=-1) {
					if (isResultFresh==0) {
						isResultFresh=1;
					}
					toastInfo(getResources().getString(R.string.contacts_add_success));
				}else {
					toastInfo(getResources().getString(R.string.contacts_add_db_failture));							
				}
				break;

			case PHONE_ADD_FAILTURE:
				// The server's or no-data description is added directly after the failure text.
				toastInfo(getResources().getString(R.string.contacts_add_db_failture)+msg.getData().getString("desc"));
				break;
				
			case CODE_GET_ADDRESS:
				toastInfo(getResources().getString(R.string.contacts_get_addresstype)+msg.getData().getString("desc"));
				break;
				
			case 6:
				new Thread() {
					public void run() {
					}
				}.start();

				break;

			case 500:
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				break;

			default:
				break;
			}
		}

		private void toastInfo(String str) {
			Toast.makeText(PhoneContactsActivity.this, str, Toast.LENGTH_LONG)
			.show();
		}

		/**
		 * Called from the worker thread; the message is handled on the main thread like any other.
		 */
		private void sendAddFailure() {
			Message msg = new Message();
			msg.what = PHONE_ADD_FAILTURE;
			Bundle bundle4 = new Bundle();
			bundle4.putString("desc", getString(R.string.no_data));
			msg.setData(bundle4);
			sendMessage(msg);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private SearchThread searchThread = null;

	/**
	 * One instance serves the activity's whole life. research tells a running scan that a newer
	 * condition has arrived.
	 */
	private class SearchThread extends Thread {
		String condition = null;
		boolean research = false;
		PinyinSearch search = new PinyinSearch();

		SearchThread(String condition) {
			this.condition = condition;
		}

		public void run() {
			while (true) {
				// Cleared at the start of each pass. If Search sets it during the scan, the loop
				// breaks, posting and waiting are skipped, and the outer loop restarts with the
				// newest condition.
				research = false;
				ArrayList<PhoneResult> result = new ArrayList<PhoneResult>();
				if (!TextUtils.isEmpty(condition)) {
					if (listBasicData != null) {
						for (PhoneResult m_data : listBasicData) {
							if (!research) {
								String sort_key=m_data.getSort_key();
								boolean show = false;
								String name=m_data.getName();
								// A condition that isPinYin accepts is matched with pyMatches
								// against a sort key containing Chinese characters, with spaces
								// removed; otherwise it must be a prefix of the name. Other
								// conditions match any substring of the name.
								if (search.isPinYin(condition)) {
									if (search.containCn(sort_key)) {
										show = search.pyMatches(sort_key,
												condition.replaceAll(" ", ""));
									}else {
										if(name!=null && name.startsWith(condition)){
											show=true;
										}
									}
								}else{
									if (name != null && name.contains(condition)) {
										show = true;
									}
								}

								if (show) {
									result.add(m_data);
								}
							} else {
								break;
							}
						}
					}
				} else if (listBasicData != null) {
					for(int i=0;i<listBasicData.size();i++){
						result.add(listBasicData.get(i));
					}
				}
				if (!research) {
					// Each pass builds a new result list, so the message owns it and list copies
					// it on the main thread.
					myHandler.obtainMessage(SEARCH_FINISH, result).sendToTarget();
					System.out.println("--> Search finish");
					// 等待新的搜索条件
					try {
						synchronized (this) {
							// research is checked under the same monitor Search uses, so a
							// condition set before the wait skips it instead of being missed.
							while (!research) {
								wait();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}

		public synchronized void Search(String condition) {
			this.condition = condition;
			research = true;
			notify();
		}
	}

	/**
	 * Created on the main thread, so search and load results are applied to views there. The
	 * handling follows super.dispatchMessage.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
			case SEARCH_FINISH:
				list.clear();
				// Refilled in place so the adapter sees the change. Before setAdapter the adapter
				// is null, and setAdapter later refills list from listBasicData.
				list.addAll((ArrayList<PhoneResult>) msg.obj);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
				
			case LOAD_DATA_FINISH:
				setAdapter();
				break;	
				
			default:
				break;
			}
		}
	};
}
