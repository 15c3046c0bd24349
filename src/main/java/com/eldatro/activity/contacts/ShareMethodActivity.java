/*
 * Offers up to three sharing methods and reports the choice to the caller through the result code
 * alone: 0, 1 or 2 for a tap, and 5 for back. The weixin row is hidden unless the list from
 * PackageManagerUtil.getAllAppsName contains com.tencent.mm. The weizhiquan row is hidden when no
 * usable target_orguid was passed in.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.eldatro.R;
import com.eldatro.util.PackageManagerUtil;

import java.util.List;

/**
 * 分享方式选择， 微知圈、短信和微信
 */
public class ShareMethodActivity extends Activity implements View.OnClickListener{
	
	private RelativeLayout weizhiquan;
	private RelativeLayout sms;
	private RelativeLayout weixin;
	private String target_orguid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_method_layout);
		// Must run before initViews, which decides weizhiquan's visibility from target_orguid.
		getLastPageInfo();
		initViews();
		setListeners();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weizhiquan:
			// Only a result code is set; no Intent data is returned for any choice.
			setResult(0);
			finish();
			break;
		case R.id.sms:
			setResult(1);
			finish();
			break;
		case R.id.weixin:
			setResult(2);
			finish();
			break;

		}
	}
	
	private boolean ifInstallWeixin(){
		List<String> list = PackageManagerUtil.getAllAppsName(ShareMethodActivity.this);
		for(int i=0;i<list.size();i++){
			// Exact string match against each entry; the first match returns true.
			if(list.get(i).equals("com.tencent.mm")){
				return true;
			}
		}
		return false;
	}
	
	private void initViews(){
		weizhiquan  = (RelativeLayout) findViewById(R.id.weizhiquan);
		sms  = (RelativeLayout) findViewById(R.id.sms);
		weixin  = (RelativeLayout) findViewById(R.id.weixin);
		if(ifInstallWeixin()){
			weixin.setVisibility(View.VISIBLE);
		}else {
			weixin.setVisibility(View.GONE);
		}
		
		//没有目标orguid时，不显示微知圈
		if((target_orguid==null)||("".equals(target_orguid))||("null".equals(target_orguid))){
			weizhiquan.setVisibility(View.GONE);
		}
	}

	private void setListeners(){
		weizhiquan.setOnClickListener(this);
        sms.setOnClickListener(this);
        weixin.setOnClickListener(this);
	}
	
	private void getLastPageInfo() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			target_orguid = bundle.getString("target_orguid");
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {            
			// Back returns result code 5 so the caller can tell it apart from the three choices.
			setResult(5);
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
