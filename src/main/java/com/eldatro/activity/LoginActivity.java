/*
 * Signs a user in with a cell number and password, and also holds a password-recovery flow that
 * reads a verification code from incoming SMS. A login click checks the fields, posts a 60-second
 * timeout on myHandler and sends the request on a worker thread. Results, no-network notices (what
 * 500) and the timeout come back as Messages, which myHandler turns into a toast or a jump to the
 * home screen chosen by WeiZhiTongApp.getWhatApp(). A successful login writes the account to
 * SharedPreferences and then starts two more threads that add profile and bound-device data. The
 * shared dialog, receiver, observer and myRunnable fields are released on cancel or when a result
 * arrives, so a late callback finds nothing left to act on.
 */
package com.eldatro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.broadcast.SMSReceiveBroadcastReceiver;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.observer.SMSContentObserver;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.MD5;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own register, login and find-password buttons, which
 * setListeners wires up.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText accountTxt;
	private EditText pwdTxt;
	private Button registerBtn;
	private Button loginBtn;
	private SharedPreferences sp;
	private SharedPreferences sp2;
	private MD5 md5;
	/**
	 * Set by validateInfo and then read by the login thread and by both follow-up threads in
	 * writeUserInfo.
	 */
	private String cellNo;
	private String pwd;
	private CheckBox isVisible;
	//等待对话框
	private WaitDialog dialog;
	private Button findPwdBtn;
	//手机验证的对话框
	private Dialog findDialog;
	/**
	 * Holds the number typed in the recovery dialog so the VERIFIED_SUCCESS thread can pair it
	 * with the code read from SMS.
	 */
	private String verifyCellNo;
	//监听短信的广播接收器和数据观察者
	private SMSReceiveBroadcastReceiver receiver;
	private SMSContentObserver observer;
	//登录接口返回成功
	private final int SUCCESS = 1;
	//登录接口返回失败
	private final int FAILURE = 0;
	//返回错误密码
	private final int WRONG_PWD = 2;
	//返回账号不存在
	private final int NOT_EXISTS = 3;
	//返回账号被锁
	private final int LOCK = 4;
	//返回账号未激活
	private final int INACTIVE = 5;
	//返回系统错误
	private final int ERROR = 6;
	//接口code返回成功
	private final int CODE_SUCCESS = 2;
	//接口code返回失败
	private final int CODE_FAILURE = 4;
	//等待时间限制
	private final long TIME_LIMIT = 60 * 1000;
	//超时代码
	private final int TIME_OUT = 7;
	//找回密码code返回的结果信息
	private final int FIND_RESULT = 9;
	//验证码验证成功
	private final int VERIFIED_SUCCESS = 8;
	//找回密码接口返回状态码
	private final int FIND_SUCCESS = 1;
	/**
	 * These and FIND_SUCCESS are matched only against result.state in ifSuccess. Their values
	 * overlap CODE_SUCCESS and CODE_FAILURE, but no shown code sends them as msg.what, so nothing
	 * collides.
	 */
	private final int CELL_NULL = 2;
	private final int CELL_ERROR = 3;
	private final int VERIFY_ERROR = 4;
	private final int UNKNOWN_ERROR = 5;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 1003 builds the no-connection prompt, which offers the wireless settings screen or
		// leaves the activity.
		case 1003:
			dialog = new AlertDialog.Builder(LoginActivity.this)
					.setMessage(getString(R.string.no_connection_prompt))
					.setTitle(getString(R.string.prompt_title))
					.setPositiveButton(
							getString(R.string.network_setting_prompt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent settingIntent = new Intent();
									ComponentName settingComponentName = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									settingIntent
											.setComponent(settingComponentName);
									// Request code 222 lets onActivityResult recheck connectivity
									// when the user returns from settings.
									startActivityForResult(settingIntent, 222);
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.dialog_btn_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Cancel and back both finish the activity, so closing this
									// prompt also closes the login screen.
									LoginActivity.this.finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							LoginActivity.this.finish();
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// 判断网络是否连接
		SystemUtils.isNetworkConnected(this);
		initData();
		initViews();
		setListeners();
		// When getWhatApp() is 0 the report checkbox is hidden, but its checked state still
		// decides isReport in writeUserInfo.
		if (WeiZhiTongApp.getInstance().getWhatApp()==0) {
			isVisible.setVisibility(View.INVISIBLE);		
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The umeng session calls must stay paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 初始化布局
	 */
	private void initViews() {
		accountTxt = (EditText) findViewById(R.id.login_account);
		pwdTxt = (EditText) findViewById(R.id.login_password);
		registerBtn = (Button) findViewById(R.id.login_registerBtn);
		loginBtn = (Button) findViewById(R.id.login_loginBtn);
		isVisible = (CheckBox) findViewById(R.id.login_checkbox);
		findPwdBtn = (Button) findViewById(R.id.login_findPwdBtn);
	}

	private void initData() {
		// The same instance digests the password sent to the server and the one stored after
		// login.
		md5 = new MD5();
	}

	/**
	 * 创建登录进度对话框
	 */
	private void getProgressDialog() {
		// Overwrites the shared dialog field, so the handler's cancel calls close whichever
		// progress dialog was created last.
		dialog = new WaitDialog(LoginActivity.this);
		dialog.show("", getResources().getString(R.string.loging));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling drops the pending timeout so no overtime toast follows. The login
				// thread keeps running, and its result is still delivered.
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	/**
	 * 创建找回密码进度对话框
	 */
	private void getFindProgressDialog() {
		dialog = new WaitDialog(LoginActivity.this);
		dialog.show(null, getResources().getString(R.string.finding));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Each field is nulled after unregistering, so the VERIFIED_SUCCESS branch skips
				// it. Unregistering a receiver twice throws IllegalArgumentException.
				if (receiver != null) {
					unregisterReceiver(receiver);
					receiver = null;
				}
				if (observer != null) {
					getContentResolver().unregisterContentObserver(observer);
					observer = null;
				}
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	/**
	 * 注册验证码短信广播接收器和短信观察者
	 */
	private void verifyMsg() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// The highest priority puts this receiver ahead of other ordered receivers of the SMS
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		receiver = new SMSReceiveBroadcastReceiver(LoginActivity.this,
				myHandler, VERIFIED_SUCCESS);
		registerReceiver(receiver, filter);
		// 监听短信收件箱
		observer = new SMSContentObserver(myHandler, LoginActivity.this,
				VERIFIED_SUCCESS);
		// The inbox observer, with notifyForDescendants set, is a second source for the code. Both
		// are handed myHandler and VERIFIED_SUCCESS, and the first report unregisters both.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/inbox"), true,
				observer);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_loginBtn:
			// The timeout is posted before validation and removed when validateInfo returns false.
			// For example, an empty account field means no request starts, so no overtime toast
			// should fire.
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			if (!validateInfo()) {
				myHandler.removeCallbacks(myRunnable);
			}
			break;
		case R.id.login_findPwdBtn:
			// Password recovery goes to a separate screen here rather than through
			// getFindPwdDialog.
			Intent intent = new Intent(LoginActivity.this, FindPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.login_registerBtn:
			Intent intent2 = new Intent(LoginActivity.this,VerifyRegisterActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * 创建手机验证对话框
	 */
	private void getFindPwdDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle(R.string.find_pwd);
		builder.setMessage(R.string.cell_hint);

		final EditText cell = new EditText(LoginActivity.this);
		cell.setInputType(InputType.TYPE_CLASS_PHONE);
		findDialog = builder
				.setView(cell)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String cellStr = cell.getText().toString()
										.trim();
								Field field = null;
								try {
									field = dialog.getClass().getSuperclass()
											.getDeclaredField("mShowing");
								} catch (SecurityException e1) {
									e1.printStackTrace();
								} catch (NoSuchFieldException e1) {
									e1.printStackTrace();
								}
								field.setAccessible(true);
								// 如果为空
								if (cellStr == null || "".equals(cellStr)) {
									try {
										// Clearing the private mShowing flag in the dialog's
										// superclass makes the dismiss that follows this click
										// treat the dialog as hidden. The dialog then stays open
										// to show the field error.
										field.set(dialog, false);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
									cell.setError(getResources().getString(
											R.string.cell_hint));
								} else {
									// 判断手机号码是否正确
									boolean isLogined = Validate
											.validatePhoneNumber(cellStr);
									if (!isLogined) {
										try {
											field.set(dialog, false);
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
										cell.setError(getResources().getString(
												R.string.account_error));
									} else if (!SystemUtils.isNetworkConnected(
											LoginActivity.this)) {
										myHandler
												.sendEmptyMessage(500);
									} else {
										try {
											// Restoring mShowing lets this click close the dialog.
											// The SMS listeners are registered before the request
											// thread starts, so a quick reply cannot arrive
											// unheard.
											field.set(dialog, true);
											getFindProgressDialog();
											verifyMsg();
											verifyCellNo = cellStr;
											new Thread() {
												@Override
												public void run() {
													super.run();
													// The return value is ignored; the outcome arrives
													// by SMS and then through VERIFIED_SUCCESS.
													HttpRequestServiceClient
															.requestInfo(verifyCellNo);
												}
											}.start();
											// The same 60,000 ms timeout guards the wait for the
											// SMS.
											myHandler.postDelayed(myRunnable,
													TIME_LIMIT);
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										}
									}
								}
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// Setting the flag back to true lets Cancel close the dialog
									// even after an earlier error cleared it.
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create();
	}

	/**
	 * 根据code返回的结果，设置对话框提示
	 */
	private void ifSuccess(String resultStr) {
		// Runs on the worker thread started by VERIFIED_SUCCESS. A null response returns without
		// cancelling the progress dialog, leaving the timeout to report.
		if (resultStr == null) {
			return;
		}
		String findResult = "";
		try {
			JSONObject obj = new JSONObject(resultStr);
			// The code is read as a string and parsed, so "2" and 2 both give CODE_SUCCESS. A
			// non-numeric value throws NumberFormatException, which the JSONException catch does
			// not cover.
			int code = Integer.parseInt(obj.getString("code"));
			if (dialog != null) {
				dialog.cancel();
			}
			if (code == CODE_SUCCESS) {
				JSONObject result = obj.getJSONObject("result");
				int state = Integer
						.parseInt(result.getString("state"));
				// Example: {"code":"2","result":{"state":"3"}} selects account_error, which is
				// then sent as a FIND_RESULT toast.
				switch (state) {
				case FIND_SUCCESS:
					findResult = getResources().getString(
							R.string.find_pwd_success);
					break;
				case CELL_NULL:
					findResult = getResources().getString(R.string.cell_null);
					break;
				case CELL_ERROR:
					findResult = getResources().getString(
							R.string.account_error);
					break;
				case VERIFY_ERROR:
					findResult = getResources().getString(
							R.string.verify_error);
					break;
				case UNKNOWN_ERROR:
					findResult = getResources().getString(
							R.string.unknown_error);
					break;
				// An unlisted state leaves findResult empty, so the toast shows no text.
				default:
					break;
				}
				// The toast must be shown on the main thread, so the text travels to the handler
				// in a bundle.
				Message msg = new Message();
				msg.what = FIND_RESULT;
				Bundle bundle = new Bundle();
				bundle.putString("findResult", findResult);
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			} else if (code == CODE_FAILURE) {
				String desc = obj.getString("desc");
				Message msg = new Message();
				msg.what = CODE_FAILURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", desc);
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示Toast信息
	 * 
	 * @param info
	 *            待显示信息
	 */
	private void toastInfo(String info) {
		Toast.makeText(LoginActivity.this, info, Toast.LENGTH_LONG).show();
	}
	/**
	 * 验证用户填写信息是否合格
	 * 
	 * @return true表示合格；false表示不合格
	 */
	private boolean validateInfo() {
		// Returns true only when a login request thread has been started. onClick relies on this
		// to keep or drop the timeout.
		boolean isLogined = false;
		cellNo = accountTxt.getText().toString().trim();
		pwd = pwdTxt.getText().toString().trim();

		// 如果手机号码为空
		if (cellNo == null || "".equals(cellNo)) {
			accountTxt.setError(getResources()
					.getString(R.string.account_null));
			// 如果密码为空
		} else if (pwd == null || "".equals(pwd)) {
			pwdTxt.setError(getResources().getString(R.string.pwd_null));
		} else if (!SystemUtils.isNetworkConnected(LoginActivity.this)) {
			myHandler.sendEmptyMessage(500);
		} else if (SystemUtils.isNetworkConnected(LoginActivity.this)) {
			getProgressDialog();
			isLogined = true;
			new Thread() {
				public void run() {
					// The server receives the md5 output of the trimmed password, not the typed
					// text.
					final String result = HttpRequestServiceClient
							.requestInfo(cellNo, md5.getMD5ofStr(pwd));
					// 如果返回结果为空，提示无法连接服务器
					if (result == null || "".equals(result)) {
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.cannot_connection_server));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
						return;
					}
					try {
						JSONObject obj = new JSONObject(result);
						// org.json getInt also accepts a numeric string here.
						int code = obj.getInt("code");
						Message msg = new Message();
						switch (code) {
						case CODE_SUCCESS:
							msg.what = CODE_SUCCESS;
							JSONObject resObj = obj.getJSONObject("result");
							// logonVal travels in arg1. For example, "2" gives arg1 2, which the
							// handler matches to WRONG_PWD and the wrong-password toast.
							int res = Integer.parseInt(resObj
									.getString("logonVal"));
							msg.arg1 = res;
							// writeUserInfo runs before the message is sent, so the first commit
							// is done before the home screen opens. Its two extra threads may
							// finish later.
							if (res == SUCCESS) {
								String ifBind = resObj.getString("bundEq");
								writeUserInfo(cellNo, pwd,
										resObj.getString("userKey"),
										resObj.getString("orgUID"), ifBind);
							}
							break;
						case CODE_FAILURE:
							msg.what = CODE_FAILURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc", obj.getString("desc"));
							msg.setData(bundle);
							break;
						default:
							msg.what = CODE_FAILURE;
							// Message.getData() creates an empty bundle when none is set, so
							// putString has somewhere to write.
							msg.getData().putString("desc", getString(R.string.operate_failure));
							break;
						}
						myHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// The parse failure is reported now, so the pending timeout is removed.
						myHandler.removeCallbacks(myRunnable);
						Message errMsg = new Message();
						errMsg.what = CODE_FAILURE;
						errMsg.getData().putString("desc", getString(R.string.operate_failure));
						myHandler.sendMessage(errMsg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}
		return isLogined;
	}

	/**
	 * 将用户基本信息写入
	 * 
	 * @param cell
	 *            用户手机号码
	 * @param pwd
	 *            用户密码
	 * @param userKey
	 *            用户登录用户的key
	 */
	private void writeUserInfo(final String cell, final String pwd,
			String userKey, String orgUID, final String ifBind) {
		sp = getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
		// The editor is final so both follow-up threads can reuse it. Each thread commits its own
		// keys independently of the other.
		final SharedPreferences.Editor ed = sp.edit();
		ed.putString("userKey", userKey);
		ed.putString("cell", cell);
		// only the password's digest is kept (StartActivity checks that one is stored)
		ed.putString("pwd", md5.getMD5ofStr(pwd));
		ed.putString("orgUID", orgUID);
		ed.putString("ifBind", ifBind);
		ed.commit();
		
		// 保存是否上报位置信息的标识
		SharedPreferences.Editor ed2 = this.getSharedPreferences("setpositionparam",
				Context.MODE_APPEND).edit();
		// Net result: isReport is 0 when the box is checked or ifBind is "1", and 1 otherwise. For
		// example, unchecked with ifBind "0" gives 1.
		if (isVisible.isChecked()) {
			// 上报
			ed2.putInt("isReport", 0);
		} else {
			// 不上报
			ed2.putInt("isReport", 1);
		}
		if (ifBind.equals("1")) {
			ed2.putInt("isReport", 0);// 如果已绑定，上报
		} else if (!isVisible.isChecked()) {
			ed2.putInt("isReport", 1);
		}
		ed2.commit();

		new Thread() {
			@Override
			public void run() {
				// Reads the cellNo field, which holds the same value passed in as cell.
				String result = HttpRequestServiceClient
						.requestFindNick(cellNo);
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					switch (code) {
					case CODE_SUCCESS:
						JSONObject resObj = obj.getJSONObject("result");
						int res = Integer
								.parseInt(resObj.getString("userinfo"));
						// Profile keys are written only when userinfo is "1". Otherwise the old
						// values stay.
						if (res == SUCCESS) {
							String username = resObj.getString("name");
							int gender = resObj.getInt("sex");
							String signature = resObj.getString("autograph");
							ed.putString("username", username);
							ed.putInt("gender", gender);
							ed.putString("signature", signature);
							ed.commit();
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		//设备绑定状态查询
		new Thread() {
			@Override
			public void run() {
				String resultEqu = HttpRequestSettingClient
						.requestQueryBindEqu(cellNo);
				try {
					JSONObject obj = new JSONObject(resultEqu);
					int code = obj.getInt("code");
					switch (code) {
					case CODE_SUCCESS:
						JSONObject resObj = obj.getJSONObject("result");
						int res = Integer
								.parseInt(resObj.getString("listBE"));
						// If listBE is not "1", an empty IMEINO overwrites any earlier value. A
						// code other than CODE_SUCCESS writes nothing.
						String IMEINO = "";
						if (res == SUCCESS) {
							IMEINO = resObj.getString("sim_no");
						}
						ed.putString("IMEINO", IMEINO);
						ed.commit();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shared timeout for both login and recovery. It is removed when a progress dialog is
	 * cancelled or a login parse fails.
	 */
	Runnable myRunnable = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	// 返回结果用handler来处理
	private Handler myHandler = new Handler() {
		// The handler is created during construction on the main thread, so this runs there.
		// Worker threads only send messages to it.
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// msg.what selects the kind of result. Only for CODE_SUCCESS does arg1 carry the
			// server's logonVal, so arg1 values may reuse numbers that are also what values.
			switch (msg.what) {
			case CODE_SUCCESS:
				switch (msg.arg1) {
				case SUCCESS:
					if (dialog != null) {
						dialog.cancel();
					}
					//根据当前登录的app跳转到不同的页面
					int obdOrGps = WeiZhiTongApp.getInstance().getWhatApp();
					Intent intent;
					if (obdOrGps == 0) {
						intent = new Intent(LoginActivity.this, OBDHomeActivity.class);
					} else if (obdOrGps == 1) {
						intent = new Intent(LoginActivity.this, GPSMainActivity.class);
					} else {
						intent = new Intent(LoginActivity.this, MainActivity.class);
					}
					startActivity(intent);
					// Finishing removes the login screen from the back stack.
					finish();
					break;
				case FAILURE:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources()
							.getString(R.string.login_failure));
					break;
				case WRONG_PWD:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(R.string.wrong_pwd));
					break;
				case NOT_EXISTS:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(
							R.string.account_not_exists));
					break;
				case LOCK:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(R.string.account_lock));
					break;
				case INACTIVE:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(
							R.string.account_inactive));
					break;
				case ERROR:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(R.string.system_error));
					break;
				default:
					if (dialog != null) {
						dialog.cancel();
					}
					toastInfo(getResources().getString(
							R.string.operate_failure));
					break;
				}
				break;
			case CODE_FAILURE:
				if (dialog != null) {
					dialog.cancel();
				}
				toastInfo(msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				if (dialog != null) {
					dialog.cancel();
				}
				toastInfo(getResources().getString(R.string.login_overtime));
				break;
			case FIND_RESULT:
				if (dialog != null) {
					dialog.cancel();
				}
				toastInfo(msg.getData().getString("findResult"));
				break;
			// Both listeners are unregistered before the request, so a second copy of the same SMS
			// cannot start another recovery call.
			case VERIFIED_SUCCESS:
				// 解除短信广播注册
				if (receiver != null) {
					unregisterReceiver(receiver);
					receiver = null;
				}
				// 解除短信观察者注册
				if (observer != null) {
					getContentResolver().unregisterContentObserver(observer);
					observer = null;
				}
				final Bundle bundle = msg.getData();
				new Thread() {
					public void run() {
						// The receiver or observer is expected to put the code under the key
						// "verifyCode".
						String verifyCode = bundle.getString("verifyCode");
						String resultStr = HttpRequestServiceClient
								.requestFind(verifyCellNo, verifyCode);
						ifSuccess(resultStr);
					};
				}.start();
				break;
				// 无网络连接
				case 500:
					toastInfo(getResources().getString(R.string.no_connection_prompt));
					break;
			}
		}
	};

	/**
	 * 设置各组件监听
	 */
	private void setListeners() {
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		findPwdBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not auto-repeats, finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("joey", "login activity result1");
		if (requestCode == 222) {
			// 判断网络是否连接
			Log.i("joey", "login activity result2");
			// Still being offline after settings shows prompt 1003 again. This repeats until the
			// network is up or the user cancels.
			if (!SystemUtils.isNetworkConnected(LoginActivity.this)) {
				showDialog(1003);
			}
		}
	}
}
