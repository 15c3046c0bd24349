/*
 * Looks up another user by phone number and lets the user add that account as a contact, each over
 * the network on a worker thread with results funneled into myHandler. findCell validates the
 * number, rejects the user's own cell, shows a wait dialog with a timeout, and passes the reply to
 * handleFindCellFeedback, which stores nickname and targetOrgUID in fields and posts a what-code.
 * Tapping the revealed result row posts ADD_CONTACT; the handler then starts the add request,
 * whose reply returns to the same handler as ADD_SUCCESS or ADD_FAILTURE. On success the returned
 * record is parsed into a PhoneResult and inserted into the PhoneAdapter store, which stays open
 * from onCreate to onDestroy.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.PhoneResult;
import com.garrivik.db.PhoneAdapter;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactsActivity extends Activity implements View.OnClickListener {
    /**
     * Opened in onCreate and closed in onDestroy, so handler inserts use it without reopening.
     */
    private PhoneAdapter ldb;

    private Button backBtn, confirmBtn;
    private TextView nameTxt, resultTxt;// nameTxt显示查找到的昵称
    private EditText cellEdt;
    /**
     * nickname and targetOrgUID come from the search reply and are reused by the add step; cellNo
     * is the last searched number; currentCell is the user's own number from preferences.
     */
    private String targetOrgUID, nickname, cellNo, currentCell;
    private int type;
    private WaitDialog dialog;
    private TableRow logShare;
    /**
     * Written only in handleFindCellFeedback on the worker thread; the handler's own msg parameter
     * shadows it.
     */
    private Message msg;
    private View search_info;
    private View search_result;

    private SharedPreferences sp;
    private String username, userKey;
    private String localOrgUID;

    private final int TIME_OUT = 10;
    private final long TIME_LIMIT = 10000L;
    private final int CODE_SUCCESS = 2;// 返回成功代码
    private final int CODE_FAILURE = 4;// 返回失败代码
    /**
     * What-codes for myHandler; they share one switch with the literals 444 and 500, so each value
     * must stay distinct.
     */
    private final int FIND_SUCCESS = 1;// 查找成功
    private final int ADD_CONTACT = 6;// 添加联系信息
    private final int FIND_FAILTURE = 5;// 查找失败
    private final int ADD_SUCCESS = 3;// 添加联系人成功
    private final int ADD_FAILTURE = 7;// 添加联系人失败
    private final int CELL_NOT_EXISTS = 12;// 电话号码不存在
    private final int RESULT_CODE = 11;
    /**
     * 0 until a contact is inserted into the local store, then 1; returned to the caller with
     * result code 115.
     */
    private int isResultFresh = 0;

    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            myHandler.sendEmptyMessage(TIME_OUT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wzt_contact_search_num);
        // Must run before the adapter is built, since it supplies localOrgUID.
        getLocalData();
        ldb = new PhoneAdapter(this, localOrgUID);
        ldb.open();
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ldb.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_contact_back:
            Bundle bundle = new Bundle();
            bundle.putInt("isResultFresh", isResultFresh);
            setResult(115, getIntent()
                    .putExtras(bundle));
            finish();
            break;
        case R.id.search_contact_confirm:
            findCell();
            break;
        // The row is made visible only by FIND_SUCCESS and hidden at the start of each search, so
        // adding uses the nickname and cellNo of the last successful search.
        case R.id.wzt_contact_search_info:
            myHandler.sendEmptyMessage(ADD_CONTACT);
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putInt("isResultFresh", isResultFresh);
            setResult(115, getIntent()
                    .putExtras(bundle));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setListeners() {
        backBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        search_info.setOnClickListener(this);
    }

    private Handler myHandler = new Handler() {
        // Overrides dispatchMessage, so super runs a posted Runnable or the default handleMessage
        // first; a posted myRunnable also reaches the switch with what 0, matching no case, and
        // then sends TIME_OUT as its own message.
        public void dispatchMessage(Message msg) {
            if (dialog != null) {
                dialog.cancel();
            }
            super.dispatchMessage(msg);
            switch (msg.what) {
            case FIND_SUCCESS:
                String name = nickname;
                nameTxt.setText(nickname);
                search_info.setVisibility(View.VISIBLE);
                search_result.setVisibility(View.GONE);
                break;
            case CODE_FAILURE:
                SearchContactsActivity.this.toastInfo(msg.getData().getString(
                        "desc"));
                break;
            case FIND_FAILTURE:
                search_info.setVisibility(View.GONE);
                search_result.setVisibility(View.VISIBLE);
                toastInfo(getResources().getString(
                        R.string.contacts_search_num_result));
                break;
            case ADD_CONTACT:
                // No timeout is armed for the add request; the dialog closes when a reply message
                // arrives or the user cancels it.
                getAddCellDialog(getResources().getString(R.string.adding));
                if (SystemUtils.isNetworkConnected(SearchContactsActivity.this)) {
                    new Thread() {
                        public void run() {
                            PinyinSearch search = new PinyinSearch();
                            // Sort key is the pinyin form of the found nickname, sent along with
                            // the add request.
                            String sort_key = search.getPingYin(nickname);
                            String result = HttpRequestContactClient
                                    .addcontactbyphone(nickname, cellNo,
                                            sort_key, localOrgUID, userKey);
                            System.out.println("phone add =" + result);
                            // A null reply becomes ADD_FAILTURE carrying the no-data text, so the
                            // toast reads the db-failure text followed by it.
                            if (result == null) {
                                Message msg = new Message();
                                msg.what = ADD_FAILTURE;
                                Bundle bundle = new Bundle();
                                bundle.putString("desc",
                                        getString(R.string.no_data));
                                msg.setData(bundle);
                                // sendMessage resolves to the enclosing Handler, so replies return
                                // through this same dispatchMessage on the main thread.
                                sendMessage(msg);
                            } else {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    int code = json.getInt("code");
                                    Message msg = null;
                                    switch (code) {
                                    case CODE_SUCCESS:
                                        msg = new Message();
                                        msg.what = ADD_SUCCESS;
                                        Bundle b = new Bundle();
                                        b.putString("result", result);
                                        msg.setData(b);
                                        break;
                                    case CODE_FAILURE:
                                        msg = new Message();
                                        msg.what = ADD_FAILTURE;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("desc",
                                                json.getString("result"));
                                        msg.setData(bundle);
                                        break;
                                    }
                                    if (msg != null) {
                                        sendMessage(msg);
                                    } else {
                                        // Any code other than 2 or 4 ends in the 444
                                        // connection-error toast, as does unparsable JSON below.
                                        sendEmptyMessage(444);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sendEmptyMessage(444);
                                }
                            }
                        }
                    }.start();
                } else {
                    sendEmptyMessage(500);
                }
                break;
            case ADD_SUCCESS:
                // The whole reply string travels in the bundle and is parsed again here on the
                // main thread.
                String result = msg.getData().getString("result");
                PhoneResult p_result = new PhoneResult();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject result1 = json.getJSONObject("result");
                    // A missing or wrongly typed field throws JSONException, which shows the
                    // failure toast and skips the insert.
                    p_result.setAddress_id(result1.getInt("id"));
                    p_result.setSignature(result1.getString("autograph"));
                    p_result.setPic_url(result1.getString("photo_url"));
                    p_result.setName(result1.getString("name"));
                    p_result.setSort_key(result1.getString("sort_key"));
                    p_result.setRemake_name(result1.getString("remark_name"));
                    p_result.setHomepage(result1.getInt("homepage"));
                    p_result.setTel(result1.getString("mobile"));
                    // The target orgUID comes from the earlier search, not from the add reply.
                    p_result.setTarget_orguid(targetOrgUID);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SearchContactsActivity.this.toastInfo(getResources()
                            .getString(R.string.contacts_add_db_failture));
                    break;
                }
                long rowId = ldb.insert(p_result);
                // A row id of -1 is treated as a failed insert and isResultFresh is left
                // unchanged.
                if (rowId != -1) {
                    if (isResultFresh == 0) {
                        isResultFresh = 1;
                    }
                    SearchContactsActivity.this.toastInfo(getResources()
                            .getString(R.string.contacts_add_success));
                } else {
                    SearchContactsActivity.this.toastInfo(getResources()
                            .getString(R.string.contacts_add_db_failture));
                }
                break;
            case ADD_FAILTURE:
                SearchContactsActivity.this.toastInfo(getResources()
                        .getString(R.string.contacts_add_db_failture)
                        + msg.getData().getString("desc"));
                break;
            case CELL_NOT_EXISTS:
                SearchContactsActivity.this.toastInfo(getResources().getString(
                        R.string.cell_not_exists));
                break;
            case 500:
                SearchContactsActivity.this.toastInfo(getResources().getString(
                        R.string.no_connection_prompt));
                break;
            case TIME_OUT:// 超时
                SearchContactsActivity.this.toastInfo(getResources().getString(
                        R.string.not_related));
                break;
            case 444:
                SearchContactsActivity.this.toastInfo(getResources().getString(
                        R.string.connection_error));
                break;
            }
        };
    };

    private void findCell() {
        // Trimming makes input of only spaces count as empty.
        cellNo = cellEdt.getText().toString().trim();
        // Hides the previous result row so it cannot be tapped while a new search is pending.
        search_info.setVisibility(View.GONE);
        if (cellNo == null || "".equals(cellNo)) {
            cellEdt.setError(getResources().getString(R.string.account_hint));
        } else {
            if (!Validate.validatePhoneNumber(cellNo)) {
                cellEdt.setError(getResources().getString(R.string.account_error));
            } else {
                if (!SystemUtils.isNetworkConnected(SearchContactsActivity.this)) {
                    myHandler.sendEmptyMessage(500);
                } else {
                    // currentCell defaults to "" when unset, so this check only blocks a stored
                    // own number.
                    if (currentCell.equals(cellNo)) {
                        toastInfo(getResources().getString(R.string.share_to_self));
                    } else {
                        getAddCellDialog(getResources().getString(
                                R.string.searching));
                        // After 10 seconds without a reply the TIME_OUT message shows the
                        // not_related toast.
                        myHandler.postDelayed(myRunnable, TIME_LIMIT);
                        new Thread() {
                            public void run() {
                                super.run();
                                String result = HttpRequestServiceClient
                                        .requestUserInfoWithoutEqu(cellNo); //查找其他WZT用户信息
                                handleFindCellFeedback(result);
                            };
                        }.start();
                    }
                }
            }
        }
    }

    private void handleFindCellFeedback(String result) {
        // A null or empty reply posts 444, the connection-error toast.
        if (result != null && !"".equals(result)) {
            try {
                JSONObject jsObj = new JSONObject(result);
                int code = jsObj.getInt("code");
                // Reset so that a code other than 2 or 4 posts nothing.
                msg = null;
                switch (code) {
                case CODE_SUCCESS:
                    msg = new Message();
                    JSONObject resObj = jsObj.getJSONObject("result");
                    // userinfo is a string flag: "1" means found and stores name and orgUID, "0"
                    // gives CELL_NOT_EXISTS, and any other value clears targetOrgUID and gives
                    // FIND_FAILTURE.
                    int res = Integer.parseInt(resObj.getString("userinfo"));
                    if (res == 1) {
                        nickname = resObj.getString("name");
                        targetOrgUID = resObj.getString("orgUID");// 把uid放到联系人对象的targetOrgUid字段
                        msg.what = FIND_SUCCESS;
                    } else if (res == 0) {
                        msg.what = CELL_NOT_EXISTS;
                    } else {
                        targetOrgUID = "";
                        msg.what = FIND_FAILTURE;
                        Bundle bundle = new Bundle();
                        // The desc is attached, but the FIND_FAILTURE case toasts a fixed string
                        // instead.
                        bundle.putString("desc", jsObj.getString("desc"));
                        msg.setData(bundle);
                    }
                    break;
                case CODE_FAILURE:
                    msg = new Message();
                    msg.what = FIND_FAILTURE;
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", jsObj.getString("desc"));
                    msg.setData(bundle);
                    break;
                }
                if (msg != null) {
                    myHandler.sendMessage(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            myHandler.sendEmptyMessage(444);
        }
    }

    private void getAddCellDialog(String info) {
        dialog = new WaitDialog(SearchContactsActivity.this);
        // Cancelling the dialog removes the pending timeout runnable.
        dialog.show(null, info);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                myHandler.removeCallbacks(myRunnable);
            }
        });
    }

    private void toastInfo(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    private void initViews() {
        backBtn = (Button) findViewById(R.id.search_contact_back);
        cellEdt = (EditText) findViewById(R.id.search_contact);
        nameTxt = (TextView) findViewById(R.id.wzt_contacts_name);
        resultTxt = (TextView) findViewById(R.id.search_contact_result);
        confirmBtn = (Button) findViewById(R.id.search_contact_confirm);
        search_info = findViewById(R.id.wzt_contact_search_info);
        // Both result views start hidden until a search reply decides which one to show.
        search_info.setVisibility(View.GONE);
        search_info.setClickable(true);
        search_result = findViewById(R.id.wzt_contact_serach_text);
        search_result.setVisibility(View.GONE);
    }

    private void getLocalData() {
        // Reads the session key, orgUID, username and own cell number used by searching and
        // adding.
        sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
        userKey = sp.getString("userKey", "");
        localOrgUID = sp.getString("orgUID", "");
        username = sp.getString("username", "");
        currentCell = sp.getString("cell", "");
    }
}
