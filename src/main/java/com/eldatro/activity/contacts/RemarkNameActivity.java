/*
 * Lets the user set or edit a remark name for a contact, sends it to the server on a worker
 * thread, and on success writes it to the local PhoneAdapter store and returns it to the caller.
 * onCreate reads the local orgUID and the contact id before building views, because initViews
 * builds the adapter from orguid. The confirm button works as a toggle: an existing remark starts
 * locked behind an edit label, and pressing it unlocks the field and switches the label to OK, so
 * the next press submits. ifSuccess parses the reply on the worker thread and posts a Message to
 * myHandler, which closes the wait dialog and either toasts or finishes with RESULT_OK.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.db.PhoneAdapter;
import com.garrivik.http.data.HttpRequestUserInfoClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.LengthWatcher;
import com.eldatro.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RemarkNameActivity extends Activity implements View.OnClickListener {

    /**
     * Contact id from the launching intent; sent with the request and used as the key for the
     * local remark update.
     */
    private int id;
    private Button back, confirm;
    private EditText remark_name;
    private PhoneAdapter ldb;
    private SharedPreferences sp;
    private WaitDialog dialog;
    /**
     * remarkStr is captured on the UI thread before the request starts, so the handler stores
     * exactly the text that was sent.
     */
    private String orguid, target_orguid, remarkStr;
    /**
     * Set to 1 only when the server confirms the remark; every exit path reports it so the caller
     * can decide whether to refresh.
     */
    private int isResultFresh;

    /**
     * Delay before the posted myRunnable reaches myHandler; when its message arrives,
     * handleMessage cancels the wait dialog.
     */
    private final long TIME_LIMIT = 30000L;
    /**
     * What-code for the delayed timeout message; it shares handleMessage's switch with 2, 4, 500
     * and 1001, so it must stay distinct from them.
     */
    private final int TIME_OUT = 11;
    private final int CODE_SUCCESS = 2;// 返回成功代码
    private final int CODE_FAILURE = 4;// 返回失败代码
    private final int SUCCESS = 1;

    /**
     * Posted with TIME_LIMIT when a request starts; the wait dialog's cancel listener removes it.
     */
    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            myHandler.sendEmptyMessage(TIME_OUT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which constructs the PhoneAdapter from orguid.
        getLocaInfo();
        getLastPageInfo();
        setContentView(R.layout.remark_name);
        initViews();
        setListeners();
    }

    private void initViews() {
        back = (Button) findViewById(R.id.remark_name_back);
        confirm = (Button) findViewById(R.id.remark_name_confirm);
        remark_name = (EditText) findViewById(R.id.remark_name);

        // A missing or empty remark leaves the field editable with the button's layout text;
        // otherwise the remark is shown read-only and the button reads edit.
        String remark = getIntent().getExtras().getString("remark");
        if (remark != null && !"".equals(remark)) {
            remark_name.setText(remark);
            confirm.setText(R.string.edit);
            remark_name.setEnabled(false);
            remark_name.setBackgroundResource(R.drawable.textbox_c);
        }

        ldb = new PhoneAdapter(this, orguid);
    }

    private void setListeners() {
        back.setOnClickListener(this);
        confirm.setOnClickListener(this);
        remark_name.addTextChangedListener(new LengthWatcher(remark_name, 15));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.remark_name_back:
            Bundle bundle = new Bundle();
            bundle.putInt("isResultFresh", isResultFresh);
            // Result code 115 marks a plain back exit, unlike RESULT_OK after a saved remark; the
            // isResultFresh extra is added to the launching intent and returned.
            setResult(115, getIntent()
                    .putExtras(bundle));
            finish();
            break;
        case R.id.remark_name_confirm:
            // The button label decides the mode: equal to the OK string means submit, anything
            // else (the edit label) switches into edit mode.
            if (getString(R.string.btn_ok).equals(
                    confirm.getText().toString().trim())) {
                if(SystemUtils.isNetworkConnected(RemarkNameActivity.this)){
                    getProgressDialog();
                    // Timeout is armed before the thread starts, so a reply that never arrives
                    // still ends in the overtime toast.
                    myHandler.postDelayed(myRunnable, TIME_LIMIT);
                    remarkStr = remark_name.getText().toString().trim();
                    new Thread() {
                        public void run() {
                            String result = HttpRequestUserInfoClient
                                    .modifyRemark(id, orguid, remarkStr);
                            ifSuccess(result);
                        };
                    }.start();
                }else{
                    // Without a network no request is made; message 500 only shows the
                    // no-connection toast.
                    myHandler.sendEmptyMessage(500);
                }
            } else {
                confirm.setText(R.string.btn_ok);
                remark_name.setEnabled(true);
                remark_name.setBackgroundResource(R.drawable.edittext_selector);
            }
            break;
        }

    }

    private void getLocaInfo() {
        sp = getSharedPreferences("www.weizhitong.com", MODE_APPEND);
        orguid = sp.getString("orgUID", "");
    }

    private void toastInfo(String str) {
        Toast.makeText(RemarkNameActivity.this, str, Toast.LENGTH_LONG).show();
    }

    private void getProgressDialog() {
        dialog = new WaitDialog(this);
        dialog.show("", getResources().getString(R.string.operating));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                myHandler.removeCallbacks(myRunnable);
            }
        });
    }

    /**
     * Runs on the main thread; every message first closes the wait dialog, whatever its code.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (dialog != null) {
                dialog.cancel();
            }

            switch (msg.what) {
            case TIME_OUT:
                RemarkNameActivity.this.toastInfo(getResources().getString(R.string.overtime));
                break;
            case CODE_SUCCESS:
                // arg1 stays 0 unless the server's remark flag is 1, so any other flag falls to
                // the default failure toast.
                switch (msg.arg1) {
                case SUCCESS: // 备注成功
                    // The store is opened and closed around this single write.
                    ldb.open();
                    ldb.updateRemark(id, remarkStr);
                    ldb.close();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("remark", remarkStr);
                    bundle.putInt("isResultFresh", isResultFresh);
                    intent.putExtras(bundle);
                    RemarkNameActivity.this.setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    toastInfo(getString(R.string.operate_failure));
                    break;
                }
                break;
            case CODE_FAILURE:// 返回失败
                RemarkNameActivity.this.toastInfo(msg.getData().getString("desc"));
                break;
            case 500:// 连接异常
                RemarkNameActivity.this.toastInfo(getResources().getString(
                        R.string.no_connection_prompt));
                break;
            case 1001:// 连接不上服务
                RemarkNameActivity.this.toastInfo(getResources().getString(R.string.connect_fail));
                break;
            default:
                break;
            }
        };
    };

    // 判断是否修改成功
    private void ifSuccess(String resultStr) {
        // Stays null when the code is neither 2 nor 4 or parsing throws, so no message is posted.
        Message msg = null;
        if (resultStr != null) {
            try {
                JSONObject jsObj = new JSONObject(resultStr);
                int code = jsObj.getInt("code");
                if (code == CODE_SUCCESS) {
                    msg = new Message();
                    String result = jsObj.getJSONObject("result").getString(
                            "remark");
                    int res = Integer.parseInt(result);
                    msg.what = CODE_SUCCESS;
                    switch (res) {
                    case SUCCESS:
                        msg.arg1 = SUCCESS;
                        isResultFresh = 1;
                        break;
                    }
                } else if (code == CODE_FAILURE) {
                    msg = new Message();
                    String desc = jsObj.getString("desc");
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
            // A null reply posts 1001, shown as the connect-fail toast.
            myHandler.sendEmptyMessage(1001);
        }
    }

    private void getLastPageInfo() {
        // Assumes the launching intent carries extras with target_orguid and id.
        Bundle bundle = getIntent().getExtras();
        target_orguid = bundle.getString("target_orguid");
        id = bundle.getInt("id");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key reports the same 115 result as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putInt("isResultFresh", isResultFresh);
            setResult(115, getIntent()
                    .putExtras(bundle));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
