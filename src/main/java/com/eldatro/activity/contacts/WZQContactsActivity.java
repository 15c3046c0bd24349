/*
 * A contact picker that loads the organisation's saved phone contacts on a background thread,
 * sorts them and shows them in a list under a search field. Each edit of the search text goes to
 * one long-lived SearchThread, which filters the full set (listBasicData) and posts the matches to
 * the UI thread. There, the rows the adapter shows (list) are refilled in place. Tapping a row
 * returns that contact's number to the caller and closes the screen. getLocalInfo must run before
 * initViews, because the PhoneAdapter built there needs the organisation UID.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.eldatro.R;
import com.eldatro.adapter.DisplayPhoneAdapter;
import com.eldatro.util.PinyinSearch;

import java.util.ArrayList;
import java.util.Collections;

public class WZQContactsActivity extends Activity implements View.OnClickListener
{
	private EditText editinput;
	private Button backBtn;
	private View contact_phone;

	private ListView contactsphone_list;
	private DisplayPhoneAdapter adapter;
	private ArrayList<PhoneResult> list = new ArrayList<PhoneResult>();
	private ArrayList<PhoneResult> listBasicData;

	private PhoneAdapter ldb;
	private SharedPreferences sp;
	private String localOrgUID;

	/**
	 * Index of the tapped contact within list, after the header offset is removed.
	 */
	private int position;

	private View head;

	/**
	 * The "what" codes that the loader and search threads send to myHandler.
	 */
	private final int SET_ADAPTER = 11;
	private final int NO_CONTACTS = 12;
	private final int SEARCH_FINISH = 13;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_contacts_phone);
		// The order matters: initViews builds ldb from localOrgUID, and initData then queries
		// through ldb on its own thread.
		getLocalInfo();
		initViews();
		setListeners();
		initData();
		System.out.println("--> WZQ Contacts Activity create");
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.add_contacts_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void initViews()
	{
		contactsphone_list = (ListView) findViewById(R.id.wzt_contactsphone_list);
		head = getLayoutInflater().inflate(R.layout.contact_head, null);
		// The search field sits in this header, so it scrolls with the list and occupies position
		// 0; not a row, so a tap on it picks no contact.
		contactsphone_list.addHeaderView(head, null, false);
		editinput = (EditText) head.findViewById(R.id.editText1);
		backBtn = (Button) findViewById(R.id.add_contacts_back);
		backBtn.setOnClickListener(this);
		contact_phone = (View) findViewById(R.id.contacts_phone);
		// This view stays visible until the background load ends, when SET_ADAPTER or NO_CONTACTS
		// hides it.
		contact_phone.setVisibility(View.VISIBLE);
		ldb = new PhoneAdapter(this, localOrgUID);
	}

	private void getLocalInfo()
	{
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		// If no UID is stored, the empty string is used and passed on to PhoneAdapter.
		localOrgUID = sp.getString("orgUID", "");
	}

	private void setAdapter()
	{
		// The list is refilled in place rather than replaced, because SEARCH_FINISH refills this
		// same object and then calls notifyDataSetChanged on it.
		list.clear();
		if (listBasicData != null)
		{
			for (int i = 0; i < listBasicData.size(); i++)
			{
				list.add(listBasicData.get(i));
			}
		}

		// A fresh adapter is bound to the shared list, so later SEARCH_FINISH messages only need
		// notifyDataSetChanged.
		adapter = new DisplayPhoneAdapter(this, list);
		contactsphone_list.setAdapter(adapter);
		contact_phone.setVisibility(View.GONE);
	}

	private void setListeners()
	{
		contactsphone_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// the list has a header view, so item positions are shifted by one
						WZQContactsActivity.this.position = position - 1;
						// Example: a tap on the first contact arrives as position 1 and reads list
						// index 0.
						PhoneResult p_result = list.get(position - 1);
						Bundle bundle = new Bundle();
						bundle.putString("mobile", p_result.getTel());
						// The caller receives result code 117, and the original intent carries the
						// number under "mobile".
						setResult(117, getIntent().putExtras(bundle));
						finish();
					}
				});

		editinput.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				String condition = s.toString();
				// The first keystroke creates and starts the thread. Later keystrokes only hand
				// over the new text, which wakes the thread or makes it restart its pass.
				if (searchThread == null)
				{
					searchThread = new SearchThread(condition);
					searchThread.start();
				}else{
					searchThread.Search(condition);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

	}
	/**
	 * The handler is created with the activity on the main thread, so these cases run where views
	 * may be touched.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			switch (msg.what)
			{
			case SET_ADAPTER:
				setAdapter();
				break;
			case NO_CONTACTS:
				contact_phone.setVisibility(View.GONE);
				Toast.makeText(WZQContactsActivity.this, getString(R.string.no_contacts_in_wzq), Toast.LENGTH_LONG).show();
				break;
			case SEARCH_FINISH:
				list.clear();
				// msg.obj is the result list that SearchThread built for this pass; its contents
				// are copied into the list the adapter reads.
				list.addAll((ArrayList<PhoneResult>) msg.obj);
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
			}
		}
	};

	private void initData()
	{
		new Thread()
		{
			public void run()
			{
				// The database is opened, queried and closed on this worker thread, which keeps
				// the UI thread free.
				ldb.open();
				listBasicData = ldb.queryAllData();
				ldb.close();
				if (listBasicData != null)
				{
					// The sort uses PhoneResult's natural ordering, so that type must be
					// Comparable.
					Collections.sort(listBasicData);
					myHandler.sendEmptyMessage(SET_ADAPTER);
				}else{
					myHandler.sendEmptyMessage(NO_CONTACTS);
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (searchThread != null)
		{
			// Interrupting breaks the thread's wait(), and its catch block then returns.
			searchThread.interrupt();
		}
	}
	private SearchThread searchThread = null;
	
	// Filters the contacts for the current condition; restarts when the condition
	// changes mid-search, otherwise waits until a new condition arrives.
	private class SearchThread extends Thread{
		String condition = null;
		boolean research = false;
		/**
		 * Each thread has its own PinyinSearch, used only from this thread.
		 */
		PinyinSearch search = new PinyinSearch();

		SearchThread(String condition){
			this.condition = condition;
		}
		@Override
		public void run()
		{
			loop : while(true){
				// The flag is cleared before each pass, so a Search call made during the pass is
				// noticed.
				research = false;
				// the matches reach list on the UI thread (SEARCH_FINISH)
				ArrayList<PhoneResult> result = new ArrayList<PhoneResult>();
				if (!TextUtils.isEmpty(condition))
				{
					if(listBasicData != null){
						for (PhoneResult m_data : listBasicData)
						{
							if(!research){
								boolean show = false;
								String sort_key = m_data.getSort_key();
								String name = m_data.getName();
								// Example: the condition "an" against the name "Dan", with no
								// Chinese in sort_key. If isPinYin accepts "an", only a prefix
								// match counts and "Dan" is left out. Otherwise the substring test
								// includes it.
								if (search.isPinYin(condition))
								{
									if (search.containCn(sort_key))
									{
										show = search.pyMatches(sort_key,
												condition.replaceAll(" ", ""));
									}else if(name != null && name.startsWith(condition)){
										show = true;
									}
								}else{
									if (name != null && name.contains(condition))
									{
										show = true;
									}
								}
								if (show)
								{
									result.add(m_data);
								}
							}else{
								// The partial result is dropped, and the outer loop starts a new
								// pass with the newer condition.
								continue loop ;
							}
						}
					}
				}else if (listBasicData != null){
					for (int i = 0; i < listBasicData.size(); i++)
					{
						result.add(listBasicData.get(i));
					}
				}
				// Results are posted only if no newer condition arrived during the pass; otherwise
				// the loop goes straight round again.
				if(!research){
					myHandler.obtainMessage(SEARCH_FINISH, result).sendToTarget();
					System.out.println("--> Search finish");
					try
					{
						synchronized(this){
							// a condition that came after the check above is not waited past
							while (!research) {
								this.wait();
							}
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						// onDestroy ends the search, as in PhoneContactsActivity
						return;
					}
				}
			}
		}
		/**
		 * Synchronized, so notify() holds the monitor the run loop waits on. Setting research both
		 * ends the wait loop and aborts a pass in progress.
		 */
		public synchronized void Search(String condition){
			this.condition = condition;
			research = true;
			this.notify();
		}
	}
}
