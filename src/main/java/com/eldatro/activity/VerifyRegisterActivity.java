/*
 * A registration screen that checks a phone number, asks the server to send an SMS code, and
 * passes the number and code on to RegisterActivity. Pressing send validates the number, then
 * starts three things: a background request whose JSON reply becomes a Message, an SMS receiver
 * and inbox observer that can post the received code, and a 60-second countdown thread. All of
 * them report through myHandler on the main thread, which updates the send button, shows toasts,
 * fills in the code and unregisters the SMS listeners. For English locales the code rows are
 * hidden and only a 6 to 15 digit number is required.
 */
package com.eldatro.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrivik.broadcast.SMSReceiveBroadcastReceiver;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.garrivik.observer.SMSContentObserver;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册验证
 */
public class VerifyRegisterActivity extends Activity implements View.OnClickListener{
    
    /**
     * The handler compares these with msg.arg1 in its CODE_SUCCESS branch to pick a toast;
     * RESULT_SUCCESS has no case there, so it shows nothing.
     */
    private final int RESULT_SUCCESS = 1;
    private final int RESULT_PARM_ERROR = 2;
    private final int CELL_ERROR = 3;
    private final int VERIFY_ERROR = 4;
    private final int VERIFY_OUT_OF_DATE = 5;
    
    /**
     * VERIFIED_SUCCESS is the what code given to the SMS receiver and observer; the handler reads
     * the code from the message's "verifyCode" extra for it.
     */
    private final static int VERIFIED_SUCCESS = 20;
    private final static int TIME_OUT = 10;
    private final static long TIME_LIMIT = 20000;
    
    /**
     * Values of the reply's "code" field in getFeedBack; the failure reply is posted with what 4,
     * which equals CODE_FAILURE in the handler.
     */
    private final int CODE_SUCCESS = 2;
    private final int CODE_FAILURE = 4;
    
    /**
     * VERIFY_RESULT and SET_TIME are handler what codes; ALREADY_USE_OTHER and SUCCESS are arg1
     * values of a VERIFY_RESULT message, taken from the reply's result.send field.
     */
    private final int VERIFY_RESULT = 9;
    private final int SET_TIME = 11;
    private final int ALREADY_USE_OTHER = 2;
    private final int SUCCESS = 1;
    
    /**
     * Cleared when a code arrives or the countdown reaches zero; a countdown thread checks it
     * before each tick and posts nothing once it is false. Each send press sets it again.
     */
    private boolean timeCount = true;
    /**
     * Incremented on each send; a countdown thread keeps its own copy and posts only while it
     * still equals this field, so an older countdown goes quiet once a newer one starts.
     */
    private volatile int countdownGen = 0;
    
    private Button backBtn;//返回键
    private Button sendVerifyBtn;//发送验证码按钮
    private EditText cellNoEdt;//手机号码输入框
    private EditText verifyCodeEdt;//验证码输入框
    private Button registerBtn;//注册按钮
    RelativeLayout tel_layout;
    RelativeLayout verify_code_layout;
    
    private String cellNo;//获取的手机号码
    private String verifyCodeStr;//获取的验证码
    private String verifyBtnStr;//发送验证码按钮文字内容
    
    private SMSReceiveBroadcastReceiver receiver;//短信接收广播接收器
    private SMSContentObserver observer;//短信内容观察者
    
    private WaitDialog dialog;
    
    /**
     * Written by the request thread in getFeedBack and then posted; as a field it is shared by
     * every send press.
     */
    private Message msg;//发送给Handler的Msg对象
    private int resultCode;//验证码结果码
    
    /**
     * True for an English default locale; validateMoreInfo then skips the code check and uses the
     * digits-only number rule.
     */
    boolean isHide = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_verify);
        
        initViews();//初始化界面元素
        setListeners();//设置事件监听器
        
        // Only the language part of the default locale is compared, so every English region hides
        // the phone and code rows.
        if ("en".equalsIgnoreCase(Locale.getDefault().getLanguage()))  {
            isHide = true;
            tel_layout.setVisibility(View.GONE);
            verify_code_layout.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
        case R.id.verify_register_back://返回键
            finish();
            break;
            
        case R.id.verify_register_sendVerifyBtn://点击发送验证码按钮
            // Re-enables countdown ticks, which an earlier received code or finished countdown may
            // have switched off.
            timeCount = true;
            verifyOrNext(validateInfo());
            break;
            
        case R.id.verify_register_registerBtn:
            // validateMoreInfo refreshes cellNo and verifyCodeStr from the fields just before they
            // are passed on.
            if (validateMoreInfo()) 
                goToNextPage(verifyCodeStr, cellNo);
            
            break;
        }
    }
    
    /**
     * 发送验证
     */
    private void verifyOrNext(boolean correctCellNo) {
        //验证号码成功，进行下步操作
        if (correctCellNo) {
            
            //判断网络连接
            if (SystemUtils.isNetworkConnected(this)) {
                // The button stays disabled until the handler resets it: at countdown zero, or
                // when a VERIFIED_SUCCESS or CODE_SUCCESS message is handled.
                sendVerifyBtn.setClickable(false);
                new Thread() {
                    public void run() { 
                        // The network call runs off the main thread; its result comes back only
                        // through myHandler.
                        getFeedBack();
                    }
                }.start(); 
                
                // SMS listeners are registered right after the request starts, so a code that
                // arrives quickly can still be caught.
                verifyMsg();//验证接收短信
                
                //用于显示程序的进行时间
                final int gen = ++countdownGen;
                new Thread(){
                    @Override
                    public void run() {
                        // Counts 60 down to 0, posting one SET_TIME per second, 61 messages if not
                        // stopped; arg1 0 tells the handler to stop listening and reset the
                        // button. Once timeCount is false or gen is stale, the remaining
                        // iterations neither post nor sleep, so the thread ends at once.
                        for (int i=60; i>=0; i--) {
                            if (timeCount && gen == countdownGen) {
                                Message msg = new Message();
                                msg.what = SET_TIME;
                                msg.arg1 = i;
                                myHandler.sendMessage(msg);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.start();
                
            }else
                myHandler.sendEmptyMessage(500);
                
        }
    }
    
    
    
    //发送验证码请求，并获取反馈信息
    private void getFeedBack() {
        // Blocking call on the worker thread; a null or empty reply is posted as VERIFY_RESULT
        // with arg1 0, which the handler shows as a failure toast.
        String result = HttpRequestServiceClient.requestVerifyForRegister(cellNo);
        if (result != null && !"".equals(result)) {
            try {
                JSONObject obj = new JSONObject(result);
                int code = obj.getInt("code");
                switch(code) {
                case CODE_SUCCESS://发送成功
                    msg = new Message();
                    // result.send is read as a string and parsed to an int; for example "2"
                    // becomes ALREADY_USE_OTHER, which makes the handler close this screen.
                    int res = Integer.parseInt(obj.getJSONObject("result").getString("send"));
                    resultCode = res;
                    msg.what = VERIFY_RESULT;
                    msg.arg1 = resultCode;
                    break;
                    
                case CODE_FAILURE://发送失败                    
                    String desc = obj.getString("desc");
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", desc);
                    msg = new Message();
                    // 4 is the value of CODE_FAILURE, so the handler toasts this desc text.
                    msg.what = 4;
                    msg.setData(bundle);
                    break;
                    
                default:
                    // Any other code value posts nothing, so the button stays disabled until the
                    // countdown ends.
                    msg = null;
                    break;
                }
                
                if (msg != null)
                    myHandler.sendMessage(msg);
                
            } catch (JSONException e) {
                // A malformed reply is only logged; no message is posted.
                e.printStackTrace();
            }
        } else {
            myHandler.sendMessage(myHandler.obtainMessage(VERIFY_RESULT, 0, 0));
        }
    }
    
    
    /**
     * 初始化界面元素
     */
    private void initViews() {
        backBtn = (Button)findViewById(R.id.verify_register_back);
        sendVerifyBtn = (Button)findViewById(R.id.verify_register_sendVerifyBtn);
        cellNoEdt = (EditText)findViewById(R.id.verify_register_cellTxt);
        registerBtn = (Button)findViewById(R.id.verify_register_registerBtn);
        verifyCodeEdt = (EditText)findViewById(R.id.verify_register_verifycodeTxt);
        
        tel_layout = (RelativeLayout)findViewById(R.id.tel_layout);
        verify_code_layout = (RelativeLayout)findViewById(R.id.verify_code_layout);
    } 
    
    /**
     * 设置事件监听器
     */
    private void setListeners() {
        backBtn.setOnClickListener(this);
        sendVerifyBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);//设置注册按钮事件监听器
    }
    
    /**
     * Created on the main thread and bound to its looper, so view changes requested from the
     * worker threads all happen here, switched on msg.what after normal dispatch.
     */
    private Handler myHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
            // Fills the received code into its field and stops the countdown. With no break,
            // execution continues into the CODE_SUCCESS case, which repeats the button reset and
            // then matches msg.arg1 against the RESULT_ values.
            case VERIFIED_SUCCESS:
                Bundle bundle = msg.getData();
                String verifyCode = "";
                if ( null != bundle ) {
                    verifyCode = bundle.getString("verifyCode");
                }
                System.out.println("str is " + verifyCode);
                verifyCodeEdt.setText(verifyCode);
                timeCount = false;
                sendVerifyBtn.setText(getString(R.string.start_verify));
                sendVerifyBtn.setClickable(true);
            case CODE_SUCCESS:
                timeCount = false;
                sendVerifyBtn.setText(getString(R.string.start_verify));
                sendVerifyBtn.setClickable(true);
                switch (msg.arg1) {
                case RESULT_PARM_ERROR://参数错误
                    toastInfo(getResources().getString(R.string.parm_error));
                    break;
                    
                case CELL_ERROR://手机号码异常
                    toastInfo(getResources().getString(R.string.account_error));
                    break;
                    
                case VERIFY_ERROR://获取验证码失败
                    toastInfo(getResources().getString(R.string.verify_error));
                    break;
                    
                case VERIFY_OUT_OF_DATE://验证码已过期
                    toastInfo(getResources().getString(R.string.verify_out_of_date));
                    break;
                }
                break;

            case CODE_FAILURE : 
                // The dialog exists only after getProgressDialog has run, hence the null check.
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                
                // Expects a Bundle carrying "desc", as built in getFeedBack.
                String desc = msg.getData().getString("desc");
                toastInfo(desc);
                break;
                
            case VERIFY_RESULT://验证码结果
                switch (msg.arg1) {
                case SUCCESS://发送成功
                    break;
                    
                case ALREADY_USE_OTHER:                    
                    //关闭滚动进度条
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    toastInfo(getResources().getString(R.string.already_use_other));
                    // Closing the screen leads to onDestroy, which unregisters any SMS listeners
                    // still active.
                    finish();
                    break;
                    
                default://发送失败
                    toastInfo(getResources().getString(R.string.verify_failure));
                    break;
                }
                break;
                
            case SET_TIME:
                // Zero is the last tick: stop counting, drop both SMS listeners so later messages
                // are ignored, and make the button usable again.
                if (msg.arg1 == 0) {
                    timeCount = false;
                    if (receiver != null) {
                        unregisterReceiver(receiver);
                        receiver = null;
                    }
                    
                    if (observer != null) {
                        VerifyRegisterActivity.this.getContentResolver().unregisterContentObserver(observer);
                        observer = null;
                    }
                    
                    sendVerifyBtn.setText(getString(R.string.start_verify));
                    sendVerifyBtn.setClickable(true);
                    
                } else {
                    // For example arg1 45 shows "45" followed by the localized seconds text.
                    sendVerifyBtn.setText(msg.arg1+getString(R.string.second));
                }
                break;
                
            // 500 is posted by verifyOrNext when there is no network connection.
            case 500://网络未连接
                //关闭滚动进度条
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                toastInfo(getResources().getString(R.string.no_connection_prompt));
                break;
            }
        }
    };
    
    /**
     * 创建滚动进度条
     */
    private void getProgressDialog() {
        // Canceling this dialog also unregisters the SMS receiver and observer and nulls both
        // fields, so later cleanup skips them.
        dialog = new WaitDialog(this);
        dialog.show(getResources().getString(R.string.verifying), getResources().getString(R.string.wait));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                if (receiver != null) {
                    unregisterReceiver(receiver);
                    receiver = null;
                }
                
                if (observer != null) {
                    VerifyRegisterActivity.this.getContentResolver().unregisterContentObserver(observer);
                    observer = null;
                }
            }
        });
    }

    /**
     * 验证手机号码
     */
    private boolean validateInfo() {
        // Stores the trimmed number in cellNo, which getFeedBack later sends, so it runs before
        // the request thread starts.
        boolean qualified = false;
        cellNo = cellNoEdt.getText().toString().trim();
        
        if (null == cellNo || "".equals(cellNo)) {
            cellNoEdt.setError(getResources().getString(R.string.account_null));
        } else {
            //验证手机号码是否满足规定格式
            if (!Validate.validatePhoneNumber(cellNo)) {
                cellNoEdt.setError(getResources().getString(R.string.account_error));
            } else 
                qualified = true;
        }
        
        return qualified;
    }
    
    /**
     * 验证手机和验证码信息
     */
    private boolean validateMoreInfo() {
        boolean qualified = false;
        cellNo = cellNoEdt.getText().toString().trim();
        verifyCodeStr = verifyCodeEdt.getText().toString().trim();
        
        // English locale: the code row is hidden, so only the number is checked, against
        // validatePhoneNumber2, and verifyCodeStr may be empty.
        if(isHide) {
            if (null == cellNo || "".equals(cellNo)) {
                cellNoEdt.setError(getResources().getString(R.string.account_null));
            } else {
                //验证手机号码是否满足规定格式
                if (!validatePhoneNumber2(cellNo)) {
                    cellNoEdt.setError(getResources().getString(R.string.account_error));
                } else 
                    qualified = true;
            }
        } else {
            if (null == cellNo || "".equals(cellNo)) {
                cellNoEdt.setError(getResources().getString(R.string.account_null));
            } else {
                //验证手机号码是否满足规定格式
                if (!Validate.validatePhoneNumber(cellNo)) {
                    // The number is checked first; the empty-code error is shown only once the
                    // number is valid.
                    cellNoEdt.setError(getResources().getString(R.string.account_error));
                } else if (verifyCodeStr == null || "".equals(verifyCodeStr)) {
                    verifyCodeEdt.setError(getResources().getString(R.string.verify_null));
                } else qualified = true;
            }
        }
        
        return qualified;
    }
    
    public static boolean validatePhoneNumber2(String strPhoneNumber) {
        boolean isV = false;
        // Whole-string match of 6 to 15 ASCII digits: "123456" passes, "12345" and "+1234567"
        // fail. A null argument throws, which callers avoid by checking for empty first.
        String phonePattern = "^[0-9]{6,15}$";//最少6位数字
        isV = strPhoneNumber.matches(phonePattern);
        return isV;
    }
    
    /**
     * 提示信息
     */
    private void toastInfo(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * 跳转到下一页
     * @param verifyCode
     * @param cellNo
     */
    private void goToNextPage(String verifyCode, String cellNo) {
        Intent intent = new Intent(VerifyRegisterActivity.this, RegisterActivity.class);
        Bundle bundle = new Bundle();
        // RegisterActivity gets both values under "verifyCode" and "cellNo"; this screen then
        // finishes, so back does not return to it.
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("cellNo", cellNo);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    
    
    /**
     * 短信验证
     */
    private void verifyMsg() {        
        //获取短信广播        
        IntentFilter filter = new IntentFilter();
        // The receiver and the inbox observer are each given myHandler and VERIFIED_SUCCESS, so
        // either one can report the code.
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        //设置优先级
        filter.setPriority(Integer.MAX_VALUE);
        // Listeners from a previous send are removed first, so repeated presses do not leave
        // duplicates registered; the fields are then overwritten below.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        receiver = new SMSReceiveBroadcastReceiver(this, myHandler, VERIFIED_SUCCESS);
        registerReceiver(receiver, filter);
        
        //获取内容观察者
        observer = new SMSContentObserver(myHandler, this, VERIFIED_SUCCESS);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/inbox"),
                true, observer);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes; the event is still passed on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        // Listeners still registered, such as when the countdown has not finished, are removed
        // here; the null checks skip any already removed by the handler or the dialog.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        
        if (observer != null) {
            VerifyRegisterActivity.this.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        
        super.onDestroy();
    }
}
