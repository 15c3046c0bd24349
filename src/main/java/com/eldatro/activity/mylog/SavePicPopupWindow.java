/*
 * Four-button picker for a picture size that reports the choice only through the result code. Each
 * button finishes the screen with a distinct code and no data intent: 102 for original, 103 for
 * large, 104 for medium and 105 for small. The back key closes it without a code, so the caller
 * sees the default result.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

public class SavePicPopupWindow extends Activity implements View.OnClickListener {
	private Button origin_pic;
	private Button large_pic;
	private Button medium_pic;
	private Button small_pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_pic);
		initViews();
		System.out.println("devlog camera4");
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

	private void initViews() {
		origin_pic = (Button) findViewById(R.id.origin_pic);
		large_pic = (Button) findViewById(R.id.large_pic);
		medium_pic = (Button) findViewById(R.id.medium_pic);
		small_pic = (Button) findViewById(R.id.small_pic);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.origin_pic:
			// The caller tells the sizes apart by these codes alone, so the four values must stay
			// distinct and match what the caller expects.
			setResult(102);
			finish();
			break;
		case R.id.large_pic:
			setResult(103);
			finish();
			break;
		case R.id.medium_pic:
			setResult(104);
			finish();
			break;
		case R.id.small_pic:
			setResult(105);
			finish();
			break;
		default:
			break;
		}
	}

	private void setListeners() {
		origin_pic.setOnClickListener(this);
		large_pic.setOnClickListener(this);
		medium_pic.setOnClickListener(this);
		small_pic.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing without setResult leaves the default cancelled code, which is none of 102–105.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
