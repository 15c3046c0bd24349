/*
 * Lets the user write a repair record for one device and send it to the server, keeping any unsent
 * text as a draft. onCreate reads the organisation and user from preferences, takes the device id
 * from the launching intent, restores the saved draft into the text box and opens the
 * RecordAdapter that onDestroy closes. Confirm stamps the current time, reads the stored address,
 * shows a spinner that cannot be cancelled and starts a 20-second timeout while a background
 * thread posts the request. The thread's reply and the timeout both end in the handler, which
 * hides the spinner and then finishes or shows a toast. Leaving by the back button or key saves
 * the draft, and a successful send clears it.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.bean.RepairRecord;
import com.garrivik.db.RecordAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.util.SDcardManager;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteRepairRecordActivity extends Activity implements View.OnClickListener {
    private Button back, confirm;
    private ProgressDialog progress,dialog;
    private EditText content;
    private RecordAdapter db;
    private String imei;
    /**
     * Points at whichever preference file was opened last: the account file in onCreate, then the
     * draft file once ReadShareLogContent runs, which clearContent relies on.
     */
    private SharedPreferences sp;
    private SharedPreferences sp_pos;
    private String currentOrgid, currentUserKey, address, currentUsername;
    private String longitude, latitude;
    String remotePath = null;
    String remoteFilename = null;

    private String dateStr;
    private RepairRecord record;

    /**
     * The success and failure values match the server reply codes 2 and 4 that the send thread
     * maps onto them.
     */
    private final int CODE_SUCCESS = 2;
    private final int CODE_FAILURE = 4;
    private final int TIME_OUT = 11;
    private final int NO_NETWORK = 12;
    private final int CUT_PIC = 13;

    /**
     * Posted 20 seconds after a send starts; it only enqueues a TIME_OUT message, so the handler
     * deals with it on the main thread.
     */
    private Runnable timeout = new Runnable() {
        public void run() {
            handler.obtainMessage(TIME_OUT).sendToTarget();
        }
    };

    /**
     * Receives both the send thread's result and the timeout. Whichever arrives first removes the
     * pending timeout. A reply that comes after a timeout is still handled, so a late success
     * still finishes the screen.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 取消超时回调
            handler.removeCallbacks(timeout);
            // The spinner is already gone when a reply follows a timeout, hence the check.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            switch (msg.what) {
                case CODE_SUCCESS:
                    // Empties the saved draft before leaving so the next visit starts blank;
                    // RESULT_OK tells the caller the record was sent.
                    clearContent();
                    Toast.makeText(WriteRepairRecordActivity.this,
                            getString(R.string.send_success), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;

                case CODE_FAILURE:
                    Toast.makeText(WriteRepairRecordActivity.this, getString(R.string.send_error),
                            Toast.LENGTH_SHORT).show();
                    break;

                case TIME_OUT:
                    Toast.makeText(WriteRepairRecordActivity.this,
                            getString(R.string.overtime_send_again), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.obd_write_record, null);
        setContentView(view);

        // 获取当前用户的组织信息
        sp = getSharedPreferences("www.weizhitong.com", 0);
        // currentOrgid must be read before initViews, which opens the RecordAdapter for that
        // organisation.
        currentOrgid = sp.getString("orgUID", "");
        currentUserKey = sp.getString("userKey", "");
        currentUsername = sp.getString("username", "");

        getLastPageInfo();
        initViews();
        registerForContextMenu(content);
        setListeners();
    }

    private void initViews() {
        back = (Button)findViewById(R.id.back);
        confirm = (Button)findViewById(R.id.confirm);
        content = (EditText)findViewById(R.id.content);

        // Restores text left by an earlier visit that was never sent; this call also switches sp
        // to the draft file.
        content.setText(ReadShareLogContent());

        db = new RecordAdapter(this, currentOrgid);
        db.open();
    }

    private void setListeners() {
        back.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    /** 写入暂未提交的记录的信息 */
    private void WriteShareLogContent() {
        // Overwrites any earlier draft with the current text; commit writes it synchronously
        // before the screen finishes.
        sp = getSharedPreferences("writelog", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("repairContent", content.getText().toString());
        ed.commit();
    }

    /** 读取暂未提交的记录的信息 */
    private String ReadShareLogContent() {
        sp = getSharedPreferences("writelog", 0);
        String m_content = sp.getString("repairContent", "");
        return m_content;
    }

    /**
     * Uses sp rather than reopening the draft file, and reaches the draft file only because
     * initViews already pointed sp at it.
     */
    private void clearContent() {
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("repairContent", "");
        ed.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press saves and finishes; repeats from holding the key
        // do neither. The event still goes to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WriteShareLogContent();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expects the launching intent to carry extras, since a null bundle would throw here; imei
     * stays null when "device_id" is absent.
     */
    private void getLastPageInfo() {
        Bundle info = this.getIntent().getExtras();
        imei = info.getString("device_id");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                getCurrentTime();
                getPositionSP();
                // Captured as a final local so the background thread sends the trimmed text as it
                // stood at the click.
                final String text = content.getText().toString().trim();
                boolean isNetworkConnected = SystemUtils.isNetworkConnected(getApplicationContext());
                if (isNetworkConnected) {
                    progress = new ProgressDialog(WriteRepairRecordActivity.this);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setMessage(getString(R.string.saving_setting));
                    progress.setCancelable(false);
                    progress.show();
                    // Started before the thread so a request that never returns still ends in a
                    // TIME_OUT message that removes the spinner.
                    handler.postDelayed(timeout, 20 * 1000);
                    new Thread() {
                        public void run() {
                            Message msg = new Message();
                            // Starts as failure, so a null reply, unparsable JSON or any code
                            // other than 2 or 4 is reported as a send error.
                            msg.what = CODE_FAILURE;
                            String result = HttpRequestOBDClient.requestWriteRecord(imei,
                                    dateStr, address, text);
                            if (result != null) {
                                try {
                                    // Example: a reply of {"code":2} turns the message into
                                    // CODE_SUCCESS, while {"code":7} leaves it as CODE_FAILURE.
                                    int code = new JSONObject(result).getInt("code");
                                    switch (code) {
                                        case 2:
                                            msg.what = CODE_SUCCESS;
                                            break;
                                        case 4:
                                            msg.what = CODE_FAILURE;
                                            break;

                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The handler was created on the main thread, so the result is
                            // processed there and not on this worker thread.
                            handler.sendMessage(msg);
                        }
                    }.start();
                } else {
                    // Without a network, no request, spinner or timeout is started.
                    toast(getString(R.string.network_disabled));
                }
                break;

            case R.id.back:
                // Same draft-saving exit as the back key.
                WriteShareLogContent();
                finish();
                break;
        }
    }

    /** 获取当前位置的经纬度和地址 */
    private void getPositionSP() {
        // Reads the last stored position. Missing values fall back to "0" for both coordinates and
        // a fixed unknown-address text, so address is not null when sent.
        sp_pos = getSharedPreferences("writeposition", 0);
        longitude = sp_pos.getString("my_longitude", "0");
        latitude = sp_pos.getString("my_latitude", "0");
        address = sp_pos.getString("address", "未知地址");
    }

    /**
     * 检查sdcard是否正常
     */
    private boolean checkSDCard() {
        // Returns true only when the card is mounted and SDcardManager reports enough free space;
        // otherwise it shows the matching toast and returns false.
        boolean bl = false;
        if (!SDcardManager.checkSDCardMount()) {
            Toast.makeText(this, getString(R.string.sdcard_not_mounted), Toast.LENGTH_LONG).show();
        } else if (!SDcardManager.checkSDCardAvailableSize()) {
            Toast.makeText(this, getString(R.string.sd_space_not_enough), Toast.LENGTH_LONG).show();
        } else {
            bl = true;
        }

        return bl;
    }

    protected void onPause() {
        super.onPause();
        // The MobclickAgent page-tracking calls are paired between onPause and onResume.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onDestroy() {
        // Closes the RecordAdapter opened in initViews; the null check covers destruction before
        // initViews ran.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    private void getCurrentTime() {
        Date date = new Date();
        // The send time goes to the server as milliseconds since the epoch, written as a decimal
        // string.
        dateStr = String.valueOf(date.getTime());
    }

    private void toast(String content) {
        // Shown with a long duration, unlike the short toasts the handler shows.
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
    }
}
