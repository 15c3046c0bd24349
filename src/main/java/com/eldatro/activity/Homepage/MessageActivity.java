/*
 * Shows the user's messages, fetched from the server and cached in a local message database, and
 * acts on each entry. onCreate opens the message and phone databases and asks FunctionHandler to
 * load. A worker thread fetches, stores and re-reads the rows, and the handler then binds them to
 * MessageListAdapter. Rows of message type "0" offer adding the sender as a contact through
 * PhoneCantactHandler, other rows request the sender's position and open TraceActivity, and a long
 * press offers deletion. Background threads report back only by posting messages to the two
 * handlers, which share the wait dialog and the selected position field.
 */
package com.eldatro.activity.Homepage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.MessageResult;
import com.garrivik.bean.PhoneResult;
import com.garrivik.db.MessageAdapter;
import com.garrivik.db.PhoneAdapter;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.object.MessageResultSearch;
import com.eldatro.R;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements OnClickListener
{
	private Button back;

	private ListView mListView;

	/**
	 * Rows shown in the list. After each load they are replaced by a database read, and
	 * MessageListAdapter holds this same list by reference, so removals and status changes here
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<MessageResult> listBasicData;

	private MessageAdapter messageDb;

	private PhoneAdapter phoneDb;

	private SharedPreferences sp;

	/**
	 * Read once in onCreate from preferences with an empty default; passed to every server request
	 * and database adapter.
	 */
	private String localOrgUID;

	private String userKey;

	private PhoneCantactHandler mPhoneContactHandler = new PhoneCantactHandler();

	private MessageListAdapter adapter;

	/**
	 * Wait dialog shared by both handlers; each handled message cancels it first, so any reply
	 * ends the wait.
	 */
	private WaitDialog dialog;

	/**
	 * Milliseconds before a position request is reported as overtime: 30000 ms is 30 s.
	 */
	private final long TIME_LIMIT = 30000;

	/**
	 * Message code posted by myRunnable when TIME_LIMIT expires.
	 */
	private final int TIME_OUT = 16;

	/**
	 * Index into listBasicData of the row last clicked or long-pressed; -1 until then. The
	 * add-contact thread, the delete menu and the add-success case all read it, so it must still
	 * point at the same row when they run.
	 */
	public int position = -1;

	/**
	 * Server result code for success; also used as the FunctionHandler message code that carries a
	 * position reply.
	 */
	private final int CODE_SUCCESS = 2;

	private final int CODE_FAILURE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_layout);
		// Order matters: the org ID and key must be read before the database adapters are built
		// with localOrgUID, and both databases must be open before the first load message is
		// handled.
		sp = getSharedPreferences("www.weizhitong.com", 0);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		messageDb = new MessageAdapter(MessageActivity.this, localOrgUID);
		messageDb.open();
		phoneDb = new PhoneAdapter(MessageActivity.this, localOrgUID);
		phoneDb.open();
		initView();
		setListeners();
		mMessageHandler.getlist();
	}

	@Override
	protected void onDestroy()
	{
		// Closing and nulling the adapters lets late background work detect that the activity is
		// gone: the load thread then opens its own temporary adapter, and the add-contact success
		// case stops.
		super.onDestroy();
		messageDb.close();
		messageDb = null;
		phoneDb.close();
		phoneDb = null;
	}

	/**
	 * Wraps the current listBasicData, by reference, in a new adapter; a null list gives an empty
	 * list view.
	 */
	private void setAdapter()
	{
		adapter = new MessageListAdapter(listBasicData);
		adapter.notifyDataSetChanged();
		mListView.setAdapter(adapter);
	}

	private void initView()
	{
		back = (Button) findViewById(R.id.message_back);
		mListView = (ListView) findViewById(R.id.wzt_message_list);
	}

	private void setListeners()
	{
		back.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag;
		// Only the first back press finishes; auto-repeated back events and other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Back-key listener for dialogs built in onCreateDialog: it removes the dialog so that
	 * showDialog will rebuild it, and it consumes the key.
	 */
	class KeyClick implements DialogInterface.OnKeyListener
	{
		int id;

		public KeyClick(int id)
		{
			this.id = id;
		}

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			boolean bol = false;
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				removeDialog(id);
				bol = true;
			}
			return bol;
		}
	}

	/**
	 * Builds the long-press menu for id 1022, titled with the selected row's user name, and
	 * returns null when position is outside the list. Each choice removes the dialog afterwards,
	 * because the activity keeps one created dialog per id and would otherwise show the old title
	 * for the next row.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 1022:
				if (position >= 0 && position < listBasicData.size())
				{
					String remark_name = listBasicData.get(position).getUserName();
					dialog = new AlertDialog.Builder(MessageActivity.this).setTitle(remark_name).setItems(
							R.array.message_array, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								onMenuItemClick(1022, which);
								removeDialog(1022);
							}
						}).setOnKeyListener(new KeyClick(1022)).create();
				}
				break;
		}
		return dialog;
	}

	/**
	 * Every item of menu 1022 deletes the selected row, first from the message database by its ID
	 * and then from listBasicData; the shared list lets notifyDataSetChanged redraw without it.
	 * The database result is only printed.
	 */
	public void onMenuItemClick(int type, int pos)
	{
		long index;
		switch (type)
		{
			case 1022:
				index = messageDb.deleteOneByID(listBasicData.get(position).getId());
				System.out.println("zhangwei the index =" + index);
				listBasicData.remove(position);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.message_back:
				finish();
				break;
		}
	}

	/**
	 * Posted by getPosition with the TIME_LIMIT delay; it reports TIME_OUT unless the wait
	 * dialog's cancel listener removes it first.
	 */
	Runnable myRunnable = new Runnable()
	{
		public void run()
		{
			mMessageHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	/**
	 * Handler for the list load and for position replies. Codes: 0 load, 5 show the list, 2 and 4
	 * server success or failure, 444 empty reply, 500 no network, 16 timeout, 3 finish and show a
	 * description.
	 */
	class FunctionHandler extends Handler
	{
		private final int MESSAGE_LIST = 0;

		private final int MESSAGE_TOAST = 3;

		private final int MESSAGE_DISPLAY = 5;

		@Override
		public void handleMessage(Message msg)
		{
			// Every message, whatever its code, first ends the current wait.
			if (dialog != null)
			{
				dialog.cancel();
			}
			switch (msg.what)
			{
				case MESSAGE_LIST:
					getProgressDialog();
					// Network and database work runs on a separate thread, and its results come
					// back only through sendEmptyMessage.
					new Thread()
					{
						@Override
						public void run()
						{
							if (SystemUtils.isNetworkConnected(MessageActivity.this))
							{
								MessageResultSearch messagelist = new MessageResultSearch();
								// A null fetch still falls through to the database read below, so
								// cached rows display even when the server returns nothing.
								listBasicData = messagelist.getAllMessageListObj(localOrgUID, userKey);
								boolean openedHere = false;
								// If onDestroy has already closed the shared adapter, a temporary
								// one is opened and closed here, so the thread never works on a
								// closed database.
								if (messageDb == null)
								{
									messageDb = new MessageAdapter(MessageActivity.this, localOrgUID);
									messageDb.open();
									openedHere = true;
								}
								if (listBasicData != null)
								{
									messageDb.insertMessageResult(listBasicData);
								}
								// The list shown always comes from the database, combining rows
								// stored earlier with those just inserted.
								listBasicData = messageDb.queryAllData();
								if (openedHere)
								{
									messageDb.close();
									messageDb = null;
								}
								sendEmptyMessage(MESSAGE_DISPLAY);
							}
							else
							{
								sendEmptyMessage(500);
							}
						}
					}.start();
					break;
				case CODE_SUCCESS:
					// arg1 holds getRights from ifSuccess. Only 1 comes with the bundle of
					// position data that becomes TraceActivity's extras; any other value shows a
					// no-information toast.
					switch (msg.arg1)
					{
						case 1:
							Intent intent = new Intent(MessageActivity.this, TraceActivity.class);
							intent.putExtras(msg.getData());
							MessageActivity.this.startActivity(intent);
							break;
						default:
							toastInfo(getString(R.string.no_relative_info));
							break;
					}
					break;
				case CODE_FAILURE:
					toastInfo(msg.getData().getString("desc"));
					break;
				case 444:
					toastInfo(getResources().getString(R.string.connection_error));
					break;
				case 500:
					Toast.makeText(MessageActivity.this, getResources().getString(R.string.no_connection_prompt),
							Toast.LENGTH_LONG).show();
					break;
				case MESSAGE_DISPLAY:
					setAdapter();
					break;
				case TIME_OUT:
					toastInfo(getResources().getString(R.string.overtime));
					break;
				case MESSAGE_TOAST:
					finish();
					toastInfo(msg.getData().getString("desc"));
					break;
			}
		}

		private void toastInfo(String text)
		{
			Toast.makeText(MessageActivity.this, text, Toast.LENGTH_LONG).show();
		}

		/**
		 * 获取列表
		 */
		public void getlist()
		{
			sendEmptyMessage(MESSAGE_LIST);
		}
	}

	/**
	 * 手机联系人设置对象
	 */
	class PhoneCantactHandler extends Handler
	{
		private final int PHONE_ADD = 0;

		private final int PHONE_ADD_SUCCESS = 1;

		private final int PHONE_ADD_FAILTURE = 4;

		/**
		 * Handles adding the selected row's sender as a contact: 0 starts the request, 1 stores
		 * the returned contact, 4 reports failure with a description, and 500 means no network.
		 * These codes are private to this handler, so 0 and 4 do not clash with FunctionHandler's.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			if (dialog != null)
			{
				dialog.cancel();
			}
			switch (msg.what)
			{
				case PHONE_ADD:
					getProgressDialog();
					// The network check runs before any thread starts; the wait dialog is already
					// showing either way and is cancelled by the next message.
					if (SystemUtils.isNetworkConnected(MessageActivity.this))
					{
						new Thread()
						{
							@Override
							public void run()
							{
								// Reads position on the worker thread, so the row must still be at
								// that index when the thread runs.
								MessageResult p_result = listBasicData.get(position);
								String username = p_result.getUserName();
								PinyinSearch search = new PinyinSearch();
								// The pinyin spelling of the name is sent as the contact's sort
								// key.
								String sort_key = search.getPingYin(username);
								String result = HttpRequestContactClient.addcontactbyphone(username, p_result.getTel(),
										sort_key, localOrgUID, userKey);
								System.out.println("phone add =" + result);
								// A null reply reaches the failure toast with a fixed description.
								if (result == null)
								{
									Message msg = new Message();
									msg.what = PHONE_ADD_FAILTURE;
									Bundle bundle = new Bundle();
									bundle.putString("desc", "空数据");
									msg.setData(bundle);
									sendMessage(msg);
								}
								else
								{
									try
									{
										JSONObject obj = new JSONObject(result);
										int code = obj.getInt("code");
										Message msg = null;
										// Server codes match CODE_SUCCESS (2) and CODE_FAILURE
										// (4). Any other code, or unparsable JSON, posts a
										// failure message.
										switch (code)
										{
											case CODE_SUCCESS:
												msg = new Message();
												msg.what = PHONE_ADD_SUCCESS;
												Bundle bundle1 = new Bundle();
												bundle1.putString("result", result);
												msg.setData(bundle1);
												break;
											case CODE_FAILURE:
												msg = new Message();
												msg.what = PHONE_ADD_FAILTURE;
												Bundle bundle = new Bundle();
												bundle.putString("desc", obj.getString("result"));
												msg.setData(bundle);
												break;
											default:
												msg = new Message();
												msg.what = PHONE_ADD_FAILTURE;
												Bundle bundle2 = new Bundle();
												bundle2.putString("desc", obj.optString("result", ""));
												msg.setData(bundle2);
												break;
										}
										if (msg != null)
										{
											sendMessage(msg);
										}
									}
									catch (JSONException e)
									{
										// Unparsable JSON is reported with an empty description,
										// so the failure toast still shows.
										e.printStackTrace();
										Message errMsg = new Message();
										errMsg.what = PHONE_ADD_FAILTURE;
										Bundle errBundle = new Bundle();
										errBundle.putString("desc", "");
										errMsg.setData(errBundle);
										sendMessage(errMsg);
									}
								}
							}
						}.start();
					}
					else
					{
						sendEmptyMessage(500);
					}
					break;
				case PHONE_ADD_SUCCESS:
					// The raw reply is parsed again here. Its result object maps onto PhoneResult
					// field by field, and any missing key abandons the whole case without a toast.
					String result = msg.getData().getString("result");
					PhoneResult p_result = new PhoneResult();
					try
					{
						JSONObject obj = new JSONObject(result).getJSONObject("result");
						p_result.setAddress_id(obj.getInt("id"));
						p_result.setSignature(obj.getString("autograph"));
						p_result.setPic_url(obj.getString("photo_url"));
						p_result.setName(obj.getString("name"));
						p_result.setSort_key(obj.getString("sort_key"));
						p_result.setRemake_name(obj.getString("remark_name"));
						p_result.setHomepage(obj.getInt("homepage"));
						p_result.setTel(obj.getString("mobile"));
						p_result.setTarget_orguid(obj.getString("target_orguid"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						break;
					}
					// Once onDestroy has nulled the adapters, nothing is written.
					if (messageDb == null || phoneDb == null)
					{
						break;
					}
					// The row is marked as added (status "1") in memory only if the database
					// update did not return -1, which keeps the two in step.
					long stats = messageDb.updateStatus(listBasicData.get(position).getId(), "1");
					if (stats != -1)
					{
						listBasicData.get(position).setStatus("1");
					}
					// An insert result of -1 means the local contact row failed. Otherwise a
					// CONTACT_FRESH broadcast is sent so listeners can reload contacts.
					long index = phoneDb.insert(p_result);
					if (index != -1)
					{
						toastInfo(getResources().getString(R.string.contacts_add_success));
						Intent intent = new Intent("com.weizhiquan.intent.action.CONTACT_FRESH");
						MessageActivity.this.sendBroadcast(intent);
					}
					else
					{
						toastInfo(getResources().getString(R.string.contacts_add_db_failture));
					}
					// Redraws so that a row whose status became "1" shows the fixed label instead
					// of the add button.
					adapter.notifyDataSetChanged();
					break;
				case PHONE_ADD_FAILTURE:
					// The failure text is followed directly by the server's description or the
					// fixed one.
					toastInfo(getResources().getString(R.string.contacts_add_db_failture)
							+ msg.getData().getString("desc"));
					break;
				case 500:
					toastInfo(getResources().getString(R.string.no_connection_prompt));
					break;
			}
		}

		private void toastInfo(String text)
		{
			Toast.makeText(MessageActivity.this, text, Toast.LENGTH_LONG).show();
		}

		/**
		 * 添加为联系人
		 */
		public void addphone()
		{
			sendEmptyMessage(PHONE_ADD);
		}
	}

	private FunctionHandler mMessageHandler = new FunctionHandler();

	private String target_orguid;

	private String userName;

	/**
	 * 显示等待对话框
	 */
	private void getProgressDialog()
	{
		// Each call replaces the dialog field with a new dialog. Its cancel listener removes any
		// pending timeout, so a finished request does not also report overtime.
		dialog = new WaitDialog(this);
		dialog.show("", getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				mMessageHandler.removeCallbacks(myRunnable);
			}
		});
	}

	/**
	 * 获取对方位置信息
	 */
	private void getPosition()
	{
		// The timeout is armed only when a request is sent. If the reply yields no message (an
		// unknown code or bad JSON), the wait lasts until myRunnable reports overtime after 30 s.
		if (SystemUtils.isNetworkConnected(MessageActivity.this))
		{
			getProgressDialog();
			mMessageHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread()
			{
				@Override
				public void run()
				{
					// target_orguid and userName were set by the row's click listener just before
					// this call, and ifSuccess reads them again when it builds the bundle.
					String result = HttpRequestSettingClient.requestShareAndPosition(localOrgUID, target_orguid,
							userKey);
					ifSuccess(result);
				}
			}.start();
		}
		else
		{
			mMessageHandler.sendEmptyMessage(500);
		}
	}

	/**
	 * 判断测使用户是否允许追踪
	 * 
	 * @param resultStr
	 */
	private void ifSuccess(String resultStr)
	{
		// Runs on the worker thread and only posts messages. A null reply posts 444, code 2 posts
		// CODE_SUCCESS with getRights in arg1, code 4 posts CODE_FAILURE with the server's desc,
		// and other codes send nothing.
		if (resultStr != null)
		{
			Message msg = null;
			try
			{
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS)
				{
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					// getRights arrives as a string and is parsed; for example "1" gives 1, which
					// adds the bundle for TraceActivity.
					int getRights = Integer.parseInt(resObject.getString("getRights"));
					msg.what = CODE_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == 1)
					{
						Bundle bundle = new Bundle();
						bundle.putString("target_orgid", target_orguid);
						bundle.putString("orgid", localOrgUID);
						bundle.putString("longitude", resObject.getString("longitude"));
						bundle.putString("latitude", resObject.getString("latitude"));
						bundle.putString("targetUserName", userName);
						bundle.putString("rights_track", resObject.getString("rights_track"));
						bundle.putString("record_time", resObject.getString("update_datetime"));
						bundle.putString("address", resObject.getString("address"));
						bundle.putInt("coordinate_type", resObject.getInt("coordinate_type"));
						msg.setData(bundle);
					}
				}
				else if (code == CODE_FAILURE)
				{
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null)
				{
					mMessageHandler.sendMessage(msg);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			mMessageHandler.sendEmptyMessage(444);
		}
	}

	/**
	 * Renders listBasicData rows. It keeps the list it was given, not a copy, and uses an empty
	 * list when given null.
	 */
	public class MessageListAdapter extends BaseAdapter
	{
		private ArrayList<MessageResult> resultList = new ArrayList<MessageResult>();

		public MessageListAdapter(ArrayList<MessageResult> m_list)
		{
			if (m_list != null)
			{
				resultList = m_list;
			}
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Recycled row views are reused, and listeners are set again on every call so that
			// they capture the current position.
			if (convertView == null)
			{
				convertView = ((LayoutInflater) MessageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.message_list_detail, null);
			}
			final TextView m_content = (TextView) convertView.findViewById(R.id.message_content);
			final TextView m_time = (TextView) convertView.findViewById(R.id.message_time);
			final TextView m_title = (TextView) convertView.findViewById(R.id.message_title);
			final TextView m_text_dis = (TextView) convertView.findViewById(R.id.message_text_dis);
			final View message_layout = convertView.findViewById(R.id.message_layout);
			final Button m_dis = (Button) convertView.findViewById(R.id.message_dis);
			m_content.setText(resultList.get(position).getContent());
			m_title.setText(resultList.get(position).getUserName());
			// Records from today use TimeUtils.getDisTime and older ones use getDateTime; the
			// choice comes from comparing today's short date string with the record's converted
			// date.
			String now = TimeUtils.getStringDateShort();
			String time = resultList.get(position).getUpdate_datetime();
			String update_time = TimeUtils.strToDateLong(time);
			if (now.equals(update_time))
			{
				time = TimeUtils.getDisTime(time);
			}
			else
			{
				time = TimeUtils.getDateTime(time);
			}
			m_time.setText(time);
			// Message type "0" with status "0" offers adding the sender as a contact, and once the
			// status is "1" a fixed label replaces the button. Every other type offers a check
			// that requests the sender's position.
			if (resultList.get(position).getMessage_type().equals("0"))
			{
				if (resultList.get(position).getStatus().equals("0"))
				{
					m_dis.setVisibility(View.VISIBLE);
					m_text_dis.setVisibility(View.GONE);
					m_dis.setText(MessageActivity.this.getString(R.string.add_to_correspondings));
					m_dis.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							// Stores the row in the shared position before the add starts, because
							// the worker thread reads it from there.
							MessageActivity.this.position = position;
							mPhoneContactHandler.addphone();
						}
					});
				}
				else
				{
					m_dis.setVisibility(View.GONE);
					m_text_dis.setVisibility(View.VISIBLE);
					m_text_dis.setText("\u5df2\u6dfb\u52a0\u901a\u8baf\u5f55");
				}
			}
			else
			{
				m_dis.setVisibility(View.VISIBLE);
				m_text_dis.setVisibility(View.GONE);
				m_dis.setText(MessageActivity.this.getString(R.string.check));
				m_dis.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						target_orguid = resultList.get(position).getOrgUID();
						userName = resultList.get(position).getUserName();
						getPosition();
					}
				});
			}

			// A long press selects the row and shows menu 1022; returning false leaves the event
			// unconsumed.
			message_layout.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					try
					{
						MessageActivity.this.position = position;
						MessageActivity.this.showDialog(1022);
					}
					catch (ClassCastException e)
					{
					}
					return false;
				}
			});
			return convertView;
		}

		public int getCount()
		{
			return resultList.size();
		}
	}
}
