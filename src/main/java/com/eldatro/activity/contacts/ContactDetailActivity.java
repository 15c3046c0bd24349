/*
 * Shows one contact's profile passed in from the previous screen. It offers share-status icons, a
 * signature, and call, SMS, invite, remark, share-to, footprint and position actions. onCreate
 * reads the stored IDs and the intent extras, binds the views, then fills them. Network work runs
 * on plain threads that never touch views; they post Message codes to myHandler, which sets icons
 * and text, shows toasts or opens TraceActivity. A position request shows a wait dialog and arms a
 * 30-second timeout, and the first message handled closes the dialog. The remark and share screens
 * are started for results, and both back paths return result code 114 with isResultFresh.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.LogInfo;
import com.garrivik.bean.PhoneResult;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestUserInfoClient;
import com.eldatro.R;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.activity.mylog.LogHistoryActivity;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.AsyncImageLoader;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// 联系人详细，查看共享状态和共享名称等功能
public class ContactDetailActivity extends Activity implements
		android.view.View.OnClickListener {
	// 设置备注的名称
	private TextView remark;
	// 返回按钮 当此按钮被点击时 跳转回外部调用此Activity的页面
	private Button back;
	// 设置联系人名称
	private TextView name;
	// 联系人头像
	private ImageView portrait;
	// 设置备注的名称标记
	private final int CHANGE_REMARK = 10;
	// 头像已经设置的标记
	private final int SET_IMG = 11;
	// 表示我和他 共享和共享到模块的状态已知的消息标记
	private final int SET_SHARE = 12;
	// 表示个人签名已知的消息标记
	private final int SET_SIGNATURE = 13;
	// 他向我共享 我向他共享的图标
	private ImageView him_to_me;
	private ImageView me_to_him;
	// 我 他的共享状态图标
	private ImageView me;
	private ImageView him;
	// 联系人的电话号码TextView
	private TextView cell;
	// 个人签名
	private EditText signature;
	/**
	 * Written by the signature thread just before it posts SET_SIGNATURE, so myHandler reads the
	 * value that thread stored.
	 */
	private String signatureStr;
	// 上一页传来的联系人详细信息 PhoneResult对象 用来填充 本页的UI
	private PhoneResult result;
	// 查看位置 Button
	private Button check_position;
	// 共享给他 Button
	private Button share_to_him;
	// 查看足迹点
	private Button check_footprint;
	// 背景本地存储
	private SharedPreferences sp;
	// 用户orgUID
	private String orguid;
	// 联系人的orgUID 以及其他信息字符串
	private String target_orguid;
	private String nameStr;
	private String remarkStr;
	private String cellStr;
	private String url;
	// 他与我共享给他的状态 有四种 所在判断资源显示
	// 0 没有共享
	private final int NO_SHARE = 0;
	// 1 我共享给他
	private final int ME_SHARE_TO_HIM = 1;
	// 2 他共享给我
	private final int HIM_SHARE_TO_ME = 2;
	// 3 互相共享
	private final int SHARE_EACH_OTHER = 3;
	// 共享状态层
	private RelativeLayout share_status;
	// 非wzq用户时显示的邀请提示层
	private LinearLayout not_user;

	// 查看位置30秒超时时发送超时消息
	Runnable myRunnable = new Runnable() {
		// getPosition posts this with a TIME_LIMIT delay; unless it is removed first, TIME_OUT
		// reaches myHandler and shows the overtime toast.
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	// 打电话 发信息按钮
	private Button call;
	private Button message;
	// 非wzq用户时的邀请按钮
	private TextView invite;
	/**
	 * Loaded from preferences by getLocalInfo and sent only with the position request.
	 */
	private String userKey;
	//判断亲友还是好友 然后显示内容
	private String type;
	// 判断用户类型
	private int circle_type;
	
	// 设置备注名称页面返回的刷新标记 回传给上一页
	private int isResultFresh;
	// 对方给的位置和轨迹权限
	private int rights_position, rights_track;
	// 位置
	private double longitude;
	private double latitude;
	private String address;
	private String longitude_str;
	private String latitude_str;
	private String update_time;
	/**
	 * Set only by a successful server position reply; on the circle_type 1 path it keeps its
	 * default of 0 and is still passed to TraceActivity.
	 */
	private int coordinate_type;
	/***************************************
	 * 结果码
	 **************************************/
	// 位置查看成功
	private final int CODE_SUCCESS = 2;
	// 位置查看失败
	private final int CODE_FAILURE = 4;

	// 查看位置 发送请求等待超时时间 30s
	private final long TIME_LIMIT = 30000;
	// 查看位置超时的消息标记
	private static final int TIME_OUT = 16;
	/**
	 * Created anew for each position request; myHandler cancels it on every message it dispatches,
	 * so a reply, an error or the timeout all end the wait.
	 */
	private WaitDialog dialog;
	private static final int NO_POSITION = 19;
	/**
	 * Compared with the getRights value carried in arg1, not with a message what; 1 is the only
	 * getRights value that opens the trace map.
	 */
	private final int SUCCESS = 1;

	/**
	 * Order matters: getLocalInfo must fill orguid before initData starts getShareInfo,
	 * getLastPageInfo must set type, circle_type and result before initViews reads them, and the
	 * views must be bound before initData writes into them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);
		getLocalInfo();
		getLastPageInfo();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 初始化控件
		initViews();
		initData();
		setListeners();
	}

	// 初始化所有控件
	private void initViews() {
		// 初始化图标
		me = (ImageView) findViewById(R.id.me_img);
		him = (ImageView) findViewById(R.id.him_img);
		back = (Button) findViewById(R.id.contact_detail_back);
		remark = (TextView) findViewById(R.id.contact_detail_remark);
		name = (TextView) findViewById(R.id.contact_detail_name);
		portrait = (ImageView) findViewById(R.id.contact_detail_portrait);
		// 共享状态的图标id
		him_to_me = (ImageView) findViewById(R.id.him_to_me);
		me_to_him = (ImageView) findViewById(R.id.me_to_him);
		cell = (TextView) findViewById(R.id.contact_detail_phone);
		signature = (EditText) findViewById(R.id.signature);
		check_position = (Button) findViewById(R.id.check_position);
		share_to_him = (Button) findViewById(R.id.share_to_him);
		share_status = (RelativeLayout) findViewById(R.id.share_layout);
		not_user = (LinearLayout) findViewById(R.id.not_wzq_user);
		invite = (TextView) findViewById(R.id.invite);
		call = (Button) findViewById(R.id.call);
		message = (Button) findViewById(R.id.message);
		check_footprint = (Button) findViewById(R.id.check_footprint);
		// type不是4时 隐藏打电话 发信息和共享给他按钮
		if (type!=null&&!type.equals("4")) {
			// 8 is View.GONE; a null type leaves all three buttons visible.
			call.setVisibility(8);
			message.setVisibility(8);
			share_to_him.setVisibility(8);
		}
		// circle_type为1时显示查看足迹按钮
		if (circle_type == 1) {
			check_footprint.setVisibility(View.VISIBLE);
		}
		// A record whose address_id is 0 gets no remark row, so RemarkNameActivity cannot be
		// opened for it.
		if(result.getAddress_id()== 0)		
			remark.setVisibility(View.GONE);
	}

	/**
	 * Every clickable view routes to the single onClick below, which switches on the view id.
	 */
	private void setListeners() {
		back.setOnClickListener(this);
		remark.setOnClickListener(this);
		share_to_him.setOnClickListener(this);
		check_position.setOnClickListener(this);
		invite.setOnClickListener(this);
		call.setOnClickListener(this);
		message.setOnClickListener(this);
		check_footprint.setOnClickListener(this);
	}

	// 各按钮的点击处理
	@Override
	public void onClick(View v) {
		// Only the footprint case assigns this; the other cases start their own activity, and the
		// null check after the switch launches the footprint one.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.contact_detail_back:
			// 传回isResultFresh标记 让上一页决定是否刷新列表
			Bundle bundle3 = new Bundle();
			bundle3.putInt("isResultFresh", isResultFresh);
			// onKeyDown returns the same code and extra, so the hardware back key and the
			// on-screen button look the same to the caller.
			setResult(114, getIntent().putExtras(bundle3));
			finish();
			break;
		case R.id.contact_detail_remark:
			// 传记录id
			 //设置备注 需要设置对方编号 然后进入一个新的页面 设置备注 回来后刷新
			Bundle bundle2 = new Bundle();
			bundle2.putString("target_orguid", target_orguid);
			bundle2.putString("remark", remarkStr);
			bundle2.putInt("id", result.getAddress_id());
			Intent remarkIntent = new Intent(this, RemarkNameActivity.class);
			remarkIntent.putExtras(bundle2);
			// The reply arrives in onActivityResult under CHANGE_REMARK, which updates the label
			// and keeps the refresh flag.
			startActivityForResult(remarkIntent, CHANGE_REMARK);
			break;
		case R.id.call:
			// 拨打对方的电话
			Intent dialIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + cellStr));
			// ACTION_CALL places the call at once instead of opening the dialer.
			startActivity(dialIntent);
			break;
		case R.id.message:
			// 发信息 需要对方的手机 号码
			Uri smsUri = Uri.parse("smsto://" + cellStr);
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
			startActivity(smsIntent);
			break;
		case R.id.invite:
			// 确认后给对方发送邀请短信
			 final Dialog commonDialog = new Dialog(this, R.style.MyDialogStyle);
			 commonDialog.setContentView(R.layout.common_dialog);
			 Button yesBtn = (Button) commonDialog.findViewById(R.id.common_dialog_yes);
			 Button noBtn = (Button) commonDialog.findViewById(R.id.common_dialog_no);
			 TextView titleTv = (TextView) commonDialog.findViewById(R.id.common_dialog_title);
			 TextView contentTv = (TextView)commonDialog.findViewById(R.id.common_dialog_content);
			 titleTv.setText(R.string.invite_join);
			 contentTv.setText(R.string.sure_send_invite_sms);
			 yesBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 commonDialog.dismiss();
				 // When the contact has no number, the confirmation only closes and nothing is
				 // sent.
				 if (cellStr != null) {
					 Intent itSend = new Intent(SENT_SMS_ACTION);
					 // The send-status receiver is registered on first use only; ifInitial also
					 // tells onDestroy whether there is anything to unregister.
					 if (!ifInitial) {
						 registerReceiver(sendMessage, new
						 IntentFilter(SENT_SMS_ACTION));
						 ifInitial = true;
					 }
					 SmsManager smsManager = SmsManager.getDefault();
					 // All parts share this one PendingIntent, so sendMessage is notified for each
					 // part the platform reports as sent.
					 PendingIntent sentIntent = PendingIntent.getBroadcast(
					 getApplicationContext(), 0,
					 itSend, 0);
					  String smsContent = getString(R.string.share_info) ;
					  // 超过70个字符时分条发送
					  if (smsContent.length() > 70) {
					  // divideMessage returns parts that each fit one SMS; texts of 70 characters
					  // or fewer are sent whole in the else branch.
					  ArrayList<String>msgs = smsManager.divideMessage(smsContent);
					  for (String m : msgs) {
					  if (m != null) {
					  smsManager.sendTextMessage(cellStr, null, m, sentIntent, null);
					  } 
					  }
					  } else {
					  smsManager.sendTextMessage(cellStr, null, smsContent, sentIntent, null);
					  }
				 }
				 }
			 });
			 noBtn.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View arg0) {
			 commonDialog.dismiss();
			 }
			 });
			 // The dialog only asks for confirmation; the SMS goes out from the yes button's
			 // listener.
			 commonDialog.show();
			break;
		case R.id.check_position:
			// 查看对方位置
			 getPosition();
			break;
		case R.id.check_footprint:
			// 查看对方足迹
			 intent = new Intent(ContactDetailActivity.this,LogHistoryActivity.class);
			 Bundle bundle = new Bundle();
			 // The footprint screen receives the contact's name and target orgUID wrapped in a
			 // serialized LogInfo under the key "logInfo".
			 LogInfo logInfo = new LogInfo();
			 logInfo.setUsername(result.getName());
			 logInfo.setOrgUID(result.getTarget_orguid());
			 bundle.putSerializable("logInfo", logInfo);
			 intent.putExtras(bundle);
			break;
		case R.id.share_to_him:
			/***************************************
			 * 共享给他
			 **************************************/
			// 设置对方和权限
			 Intent shareIntent = new Intent(ContactDetailActivity.this,
			 ShareToHimActivity.class);
			 Bundle bundle4 = new Bundle();
			 bundle4.putString("orguid", orguid);
			 // An empty or missing name falls back to the remark name.
			 bundle4.putString("target_name", result.getName() == null || result.getName().equals("") ?
			 result.getRemake_name() : result.getName());
			 bundle4.putString("target_orguid", result.getTarget_orguid());
			 bundle4.putString("cell", cellStr);
			 shareIntent.putExtras(bundle4);
			 // ShareToHimActivity has to reply with result code 1336 and an ifRefresh extra for
			 // the share status to be reloaded.
			 startActivityForResult(shareIntent, INVITE_SHARE);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
	private final int INVITE_SHARE = 1335 ;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case CHANGE_REMARK:
				// 设置备注后 更新备注显示
				if (data != null) {
					// 设置TextView 并保存刷新标记
					remark.setText(this.getString(R.string.remark_name)
							+ data.getExtras().getString("remark"));
					// Kept until this screen closes, then handed back as the isResultFresh extra
					// so the previous page can decide whether to refresh its list.
					isResultFresh = data.getExtras().getInt("isResultFresh");
				}
				break;
			case INVITE_SHARE:
				// 共享状态改变后 重新获取共享状态
			if (resultCode == 1336 && data != null) {
				boolean ifShare = data.getExtras().getBoolean("ifRefresh");
				if (ifShare)
					// 请求他他对我 我对他的最新共享状态
					getShareInfo();
			}
			break;
		}
	}
	// 获取上一页传来的联系人信息
	private void getLastPageInfo() {
		// Expects the extras bundle to exist; a missing type stays null and circle_type defaults
		// to 0. The location strings are only used when circle_type is 1.
		Bundle bundel = getIntent().getExtras();
		type = bundel.getString("type");
		circle_type = bundel.getInt("circle_type");
		result = (PhoneResult) bundel.getSerializable("phoneResult");
		longitude_str = bundel.getString("longitude");
		latitude_str = bundel.getString("latitude");
		update_time = bundel.getString("update_time");
		address = bundel.getString("address");
	}

	// 获得头像图片
	private void getImg(final String url) {
		// 获取网络头像图片
		new Thread() {
			// The load runs off the UI thread, joining the image host prefix with the relative
			// url. A null bitmap posts nothing, so the portrait keeps its layout image.
			public void run() {
				Bitmap bm = AsyncImageLoader.loadPortrait(
						ContactDetailActivity.this, "http://images.example/" + url);
				if (bm != null) {
					Message msg = new Message();
					msg.what = SET_IMG;
					msg.obj = bm;
					myHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/************************************************************
	 * 用联系人信息填充界面
	 ************************************************************/
	private void initData() {
		// Copies the PhoneResult fields into strings. Each is then checked against null, "" and
		// the literal text "null", and all three count as absent.
		url = result.getPic_url();
		target_orguid = result.getTarget_orguid();
		nameStr = result.getName();
		remarkStr = result.getRemake_name();
		cellStr = result.getTel();
		// 如果头像不是空的则设置头像
		if (url != null && !"".equals(url) && !"null".equals(url))
			getImg(url);
		// 查看是不是wzq用户 如果是 就获取显示 共享状态 否则显示未注册 邀请状态
		if (target_orguid != null && !"".equals(target_orguid) && !"null".equals(target_orguid))
			getShareInfo();
		else {
			// Without a target orgUID the contact is treated as unregistered: share icons and
			// position are hidden and the invite prompt is shown.
			share_status.setVisibility(View.GONE);
			// 显示 邀请提示
			not_user.setVisibility(View.VISIBLE);
			check_position.setVisibility(View.GONE);
		}
		// 设置界面
		if (nameStr != null && !"".equals(nameStr) && !"null".equals(nameStr)) {
			name.setVisibility(View.VISIBLE);
			name.setText(nameStr);
		} else
			name.setVisibility(View.GONE);
		if (remarkStr != null && !"".equals(remarkStr) && !"null".equals(remarkStr)) {
			// 设置备注TextView
			remark.setText(this.getString(R.string.remark_name) + remarkStr);
		} else
			remarkStr = "";
		if (cellStr != null && !"".equals(cellStr) && !"null".equals(cellStr)) {
			// 设置电话号码
			cell.setText(this.getString(R.string.phone_no) + cellStr);
			// 获取个性签名
			getSignature();
		}
	}

	/***************************************
	 * 获取与对方的共享状态
	 **************************************/
	private void getShareInfo() {
		// Starts a new thread on every call, including the refresh after ShareToHimActivity
		// reports a change.
		new Thread() {
			public void run() {
				String result = HttpRequestUserInfoClient.getShareInfo(
						orguid, target_orguid);
				handleResult(result);
			};
		}.start();
	}

	/***************************************
	 * 根据电话获得wzq用户的个性签名
	 **************************************/
	private void getSignature() {
		new Thread() {
			@Override
			public void run() {
				String result = HttpRequestServiceClient
						.requestFindNick(cellStr);
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					switch (code) {
					case 2:
						JSONObject resObj = obj.getJSONObject("result");
						// userinfo "1" marks a registered user. Any other value, or a reply code
						// other than 2, leaves the signature box untouched.
						int isWzq = Integer.parseInt(resObj
								.getString("userinfo"));
						if (isWzq == 1) {
							signatureStr = resObj.getString("autograph");
							if (signatureStr == null
									|| "".equals(signatureStr)
									|| "null".equals(signatureStr))
								signatureStr = "";
							myHandler.sendEmptyMessage(SET_SIGNATURE);
						}
						break;
					case 4:
						break;
					}
				} catch (Exception e) {
					// Any exception from the request or the parsing is printed and the signature
					// stays as it was.
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 获取本地保存的orgUID和userKey
	private void getLocalInfo() {
		// Missing keys fall back to "", so a user who has not logged in sends empty IDs with every
		// request.
		sp = getSharedPreferences("www.weizhitong.com", 0);
		// 获得自己的orgUID
		orguid = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	// 处理查询返回的info结果
	private void handleResult(String result) {
		// A null or empty reply posts nothing, leaving the icons at their layout defaults.
		if (result != null && !"".equals(result)) {
			try {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				Message msg = new Message();
				msg.what = SET_SHARE;
				switch (code) {
				case CODE_SUCCESS:
					JSONObject resObj = obj.getJSONObject("result");
					// shareStatus is a string holding the state; for example "3" becomes arg1 3,
					// and myHandler lights all four icons for mutual sharing.
					int res = Integer.parseInt(resObj.getString("shareStatus"));
					msg.arg1 = res;
					break;
				default:
					// -1 matches none of the four icon cases, so a failed lookup leaves the icons
					// unchanged.
					msg.arg1 = -1;
					break;
				}
				myHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 处理Handler传来的消息
	private Handler	myHandler = new Handler() {
		// dispatchMessage is overridden instead of handleMessage, so each message runs the base
		// dispatch and then the switch below.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Cancelling here closes the wait dialog whatever the message is. The cancel listener
			// set in getProgressDialog removes the pending timeout runnable when the dialog is
			// cancelled.
			if (dialog!=null) dialog.cancel();
			switch (msg.what) {
			case SET_IMG:
				// 设置头像
				portrait.setImageBitmap((Bitmap) msg.obj);
				break;
			case SET_SHARE:
				// 设置图标
				switch (msg.arg1) {
				case NO_SHARE:
					// 全部不亮
					me_to_him.setImageResource(R.drawable.me_to_him_n);
					him_to_me.setImageResource(R.drawable.him_to_me_n);
					me.setImageResource(R.drawable.me_n);
					him.setImageResource(R.drawable.him_n);
					break;
				case ME_SHARE_TO_HIM:
					// 亮 我 他的图标显示我把共享给他
					him_to_me.setImageResource(R.drawable.him_to_me_n);
					me_to_him.setImageResource(R.drawable.me_to_him_y);
					me.setImageResource(R.drawable.me_y);
					him.setImageResource(R.drawable.him_n);
					break;
				case HIM_SHARE_TO_ME:
					// 亮 他
					him_to_me.setImageResource(R.drawable.him_to_me_y);
					me_to_him.setImageResource(R.drawable.me_to_him_n);
					me.setImageResource(R.drawable.me_n);
					him.setImageResource(R.drawable.him_y);
					break;
				case SHARE_EACH_OTHER:
					// 显示全亮
					me_to_him.setImageResource(R.drawable.me_to_him_y);
					him_to_me.setImageResource(R.drawable.him_to_me_y);
					me.setImageResource(R.drawable.me_y);
					him.setImageResource(R.drawable.him_y);
					break;
				}
				break;
				case SET_SIGNATURE:
					// 设置个性签名
					signature.setText(getString(R.string.personal_signature)
							+ signatureStr);
					break;
//////////////////////////////////////////查看位置/////////////////////////////////////////////////////
				case CODE_FAILURE:
					toastInfo(msg.getData().getString("desc"));
					break;
				// Posted by ifSuccess when the position request returned null.
				case 444:
					toastInfo(getResources().getString(R.string.connection_error));
					break;
				// Posted by getPosition when no network is connected; no request or dialog is
				// started.
				case 500:
					toastInfo(getResources().getString(R.string.no_connection_prompt));
					break;
				case NO_POSITION:
					// 没有位置信息
					toastInfo(getResources().getString(R.string.no_relative_position_info));
					break;
				case CODE_SUCCESS:
					// arg1 holds getRights, or SUCCESS on the circle_type 1 path; any value other
					// than 1 only shows no_relative_info.
					switch (msg.arg1) {
					case SUCCESS:
						Intent intent5 = new Intent(ContactDetailActivity.this,
								TraceActivity.class);
						Bundle bundle5 = new Bundle();
						bundle5.putString("target_orgid", result.getTarget_orguid());
						bundle5.putString("orgid", orguid);
						bundle5.putString("latitude",String.valueOf(latitude));
						// Coordinates travel as strings made from the doubles set by ifSuccess,
						// along with update_time and address, which ifSuccess may have replaced.
						bundle5.putString("longitude",String.valueOf(longitude));
						bundle5.putString("rights_track", String.valueOf(rights_track));
						bundle5.putString("targetUserName", result.getName());
						bundle5.putString("record_time", update_time);
						bundle5.putString("address", address);
						bundle5.putInt("coordinate_type", coordinate_type);
						intent5.putExtras(bundle5);
						startActivity(intent5);
						break;
					default:
						toastInfo(getString(R.string.no_relative_info));
						break;
					}
					break;
				case TIME_OUT:
					toastInfo(getResources().getString(R.string.overtime));
					break;
			}
		};
	};
		
		/**********************************************
		 * 按返回键 可以用本地跳转到上一级
		 *********************************************/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns the same result as the on-screen back button before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putInt("isResultFresh", isResultFresh);
			setResult(114, getIntent().putExtras(bundle));
			finish();
		}
		// super still runs after finish() for the back key; for all other keys this is the only
		// step.
		return super.onKeyDown(keyCode, event);
	}
	private void getProgressDialog() {
		dialog = new WaitDialog(this);
		// The dialog opens before the timeout is posted, so a timeout always has a dialog to
		// close.
		dialog.show("", getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// 取消超时消息的发送
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

//toast错误信息
private void toastInfo(String str) {
	Toast.makeText(ContactDetailActivity.this, str, Toast.LENGTH_LONG).show();
}
	/***************************************
	 * 获得位置(好友跳转到查看好友详细的路径,查看位置)
	 **************************************/
	private void getPosition() {
		// The timeout and the dialog are set up only when a network is connected; otherwise
		// message 500 reports it at once.
		if (SystemUtils.isNetworkConnected(this)) {
			getProgressDialog();
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {
					String result = HttpRequestSettingClient
							.requestShareAndPosition(orguid, target_orguid, userKey);
					// circle_type为1时使用上一页传来的位置
					if (circle_type == 1) 
						ifSuccess("");
					else
						ifSuccess(result);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
	}
	private void ifSuccess(String resultStr) {
		// A null reply from the request posts 444; an empty string is only possible on the
		// circle_type 1 path.
		if (resultStr != null) {
			try {
				Message msg = new Message();
				if (circle_type == 1) {
					msg.what = CODE_SUCCESS;
					msg.arg1 = SUCCESS;
					// No longitude from the previous page means no known position, so NO_POSITION
					// is sent instead of msg.
					if (longitude_str==null||"".equals(longitude_str)||"null".equals(longitude_str))
						myHandler.sendEmptyMessage(NO_POSITION);
					else{
						longitude = Double.parseDouble(longitude_str);
						latitude = Double.parseDouble(latitude_str);
						// Both rights are forced to 1 here; only rights_track is passed on to
						// TraceActivity.
						rights_position = 1;
						rights_track = 1;
						myHandler.sendMessage(msg);
					}
				}else{
					JSONObject obj = new JSONObject(resultStr);
					int code = obj.getInt("code");
					if (code==CODE_SUCCESS) {
						JSONObject resObject = obj.getJSONObject("result");
						int getRights = Integer.parseInt(resObject.getString("getRights"));
						msg.what = CODE_SUCCESS;
						msg.arg1 = getRights;
						// The coordinates, rights, time, address and coordinate type are read only
						// when getRights is 1; for other values the earlier fields are kept.
						if (getRights==SUCCESS) {
							longitude = resObject.getDouble("longitude");
							latitude = resObject.getDouble("latitude");
							rights_position = resObject.getInt("rights_position");
							rights_track = resObject.getInt("rights_track");
							update_time = resObject.getString("update_datetime");
							address = resObject.getString("address");
							coordinate_type = resObject.getInt("coordinate_type");
						}
					}else if (code==CODE_FAILURE) {// 失败
						// A fresh Message carries the server's desc in its data bundle for the
						// CODE_FAILURE toast.
						msg = new Message();
						String desc = obj.getString("desc");
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", desc);
						msg.setData(bundle);
					}
					// For any code other than 2 or 4, msg keeps what 0, which myHandler does not
					// match, so the only effect is closing the wait dialog.
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			myHandler.sendEmptyMessage(444);
		}
	}
	// 定义发送sms短信用到的常量
	private final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	private boolean ifInitial = false;
	private BroadcastReceiver sendMessage = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// RESULT_OK means the part left the device; any other result code shows the send_error
			// toast.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(context, context
						.getString(R.string.invite_already),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(context,
						getString(R.string.send_error), Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	// 消除广播接收器
	protected void onDestroy() {
		// ifInitial is true only after the invite path has registered sendMessage, so a receiver
		// that was never registered is never unregistered.
		if (ifInitial)
			unregisterReceiver(sendMessage);
		super.onDestroy();
	}

}
