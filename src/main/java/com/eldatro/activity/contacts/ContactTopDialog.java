/*
 * Shows a small screen for one contact that can place a phone call to the number passed in by the
 * caller. onCreate first reads the organization UID from private preferences, then the "cell" and
 * "phoneResult" extras, and only then opens a PhoneAdapter built with that UID, which onDestroy
 * closes. Tapping the call row dials and closes, tapping the main layout shows a hint, and any
 * touch no child view takes, or Back, just closes. Handler messages 0 and 1 report the outcome of
 * adding the contact to a home page; on 1 the stored record is marked with updateHomePage and the
 * screen closes.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrivik.bean.PhoneResult;
import com.garrivik.db.PhoneAdapter;
import com.eldatro.R;

public class ContactTopDialog extends Activity {
    private LinearLayout layout;
    private LinearLayout call_him;

    private String cellNo;

    private PhoneResult phoneResult;

    private SharedPreferences sp;

    /**
     * Opened in onCreate and closed in onDestroy, so it is usable for the activity's whole
     * lifetime.
     */
    private PhoneAdapter ldb;
    private String localOrgUID;

    private String userKey;

    private final int CONTACT_HOMEPAGE_FAILTURE = 0;
    private final int CONTACT_HOMEPAGE_SUCCESS = 1;

    private final int CODE_SUCCESS = 2;
    private final int CODE_FAILURE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the PhoneAdapter is built, because that constructor takes localOrgUID; a
        // missing preference key gives the empty string.
        getLocalInfo();
        getLastPageInfo();
        setContentView(R.layout.contact_top_dialog);
        ldb = new PhoneAdapter(this, localOrgUID);
        ldb.open();
        initViews();
        setListeners();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    private void getLastPageInfo() {
        // getExtras returns null when the intent carries no extras, so the caller must always
        // supply them; otherwise this line throws.
        cellNo = getIntent().getExtras().getString("cell");
        phoneResult = (PhoneResult) getIntent().getExtras()
                .getSerializable("phoneResult");
    }

    private void initViews() {
        layout = (LinearLayout) this.findViewById(R.id.layout);
        call_him = (LinearLayout) this.findViewById(R.id.call_him);

    }

    private void setListeners() {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.click_hint), Toast.LENGTH_SHORT)
                        .show();
            }
        });

        call_him.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once, without the dialer confirmation, and needs the
                // CALL_PHONE permission; with cellNo "123" the URI is tel:123.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri
                        .parse("tel:" + cellNo));
                startActivity(intent);
                ContactTopDialog.this.finish();
            }
        });

    }

    private void toastInfo(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    private void getLocalInfo() {
        sp = getSharedPreferences("www.weizhitong.com", Activity.MODE_PRIVATE);
        localOrgUID = sp.getString("orgUID", "");
        userKey = sp.getString("userKey", "");
    }

    private Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {

            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    // The failure text is the localized prefix followed by the "desc" string
                    // carried in the message data.
                    toastInfo(getResources().getString(
                            R.string.contacts_add_homepage_failture)
                            + msg.getData().getString("desc"));
                    break;

                case 1:
                    toastInfo(getResources().getString(
                            R.string.contacts_add_homepage_success));
                    // Marks the locally stored record, keyed by the passed-in PhoneResult id, with
                    // home page flag 1 before closing.
                    ldb.updateHomePage(phoneResult.getId(), 1);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ldb.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event closes the screen and is consumed; auto-repeats while the key
        // is held go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
