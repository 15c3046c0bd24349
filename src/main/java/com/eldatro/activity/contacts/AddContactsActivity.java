/*
 * Screen offering two ways to add contacts, searching by number or importing phone contacts, each
 * opened for a result with request code 113. When a child screen returns result code 115, its
 * isResultFresh value is kept. Leaving by the back button view or the hardware Back key hands that
 * value to the caller under result code 114.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 添加联系人
 */
public class AddContactsActivity extends Activity implements View.OnClickListener {
    
    private Button backBtn;
    private RelativeLayout searchNum, getContFromPhone;
    /**
     * Stays 0 until a child screen returns 115 with its own value.
     */
    private int isResultFresh = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wzt_contacts_add);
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
    
    private void setListeners() {
        backBtn.setOnClickListener(this);
        searchNum.setOnClickListener(this);
        getContFromPhone.setOnClickListener(this);
    }
    
    private void initViews() {
        backBtn = (Button)findViewById(R.id.add_contacts_back);
        searchNum = (RelativeLayout)findViewById(R.id.wzt_contact_searchnum);
        getContFromPhone = (RelativeLayout)findViewById(R.id.wzt_contact_fromphone);
        
    }
    
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.add_contacts_back:
                Bundle mBundle1 = new Bundle();
                mBundle1.putInt("isResultFresh", isResultFresh);
                // Puts the value onto the intent that started this screen, so the caller reads it
                // from its result data.
                setResult(114, getIntent().putExtras(mBundle1)); 
                finish();
                break;
            case R.id.wzt_contact_searchnum://搜索号码
                intent = new Intent(this, SearchContactsActivity.class);
                // Both child screens share request code 113, so their results are handled alike,
                // and the last 115 result received decides the value.
                startActivityForResult(intent, 113);
                break;
            case R.id.wzt_contact_fromphone://手机联系人导入
                intent = new Intent(this, PhoneContactsActivity.class);
                startActivityForResult(intent, 113);
                break;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same result as the back button, so the caller gets the value either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle mBundle2 = new Bundle();
            mBundle2.putInt("isResultFresh", isResultFresh);
            setResult(114, getIntent().putExtras(mBundle2)); 
            finish();
        }        
               return super.onKeyDown(keyCode, event);   
       }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other codes leave the value unchanged. A 115 result must come with an intent holding
        // extras, and a missing key reads as 0.
        if(requestCode == 113 && resultCode == 115){
            isResultFresh = data.getExtras().getInt("isResultFresh");
        }
    }
}
