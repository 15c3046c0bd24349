/*
 * Lets the user pick a gender. The screen starts from the "gender" int extra, which decides which
 * checkbox image is marked. A tap writes the choice into the shared preferences file at once, then
 * sends it to the server on a background thread. The server's reply decides whether the stored
 * value stays or goes back to the starting value held in the gender field. onCreate must read the
 * extras and preferences before initViews and setListeners, because the checkbox state and the
 * request depend on them.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrivik.http.data.HttpRequestUserInfoClient;
import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeGenderActivity extends Activity implements View.OnClickListener {
	private LinearLayout male, female;
	private ImageView maleImg, femaleImg;
	private Button confirm;
	/**
	 * Value read from the intent; it is also the value written back to preferences whenever the
	 * server reply does not confirm the change.
	 */
	private int gender;
	private final int SUCCESS = 1, CODE_SUCCESS = 2;
	private SharedPreferences sp;
	private String orguid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews, whose switch reads gender; a missing "gender" key makes
		// getInt return 0.
		getLastPageInfo();
		getLocalInfo();
		setContentView(R.layout.change_gender);
		initViews();
		setListeners();
	}

	private void initViews() {
		male = (LinearLayout) findViewById(R.id.male);
		female = (LinearLayout) findViewById(R.id.female);
		maleImg = (ImageView) findViewById(R.id.maleChk);
		femaleImg = (ImageView) findViewById(R.id.femaleChk);
		// Only 0 and 1 change the images; any other value leaves whatever the layout declares.
		switch (gender) {
		case 0:
			maleImg.setImageResource(R.drawable.checkbox_a);
			femaleImg.setImageResource(R.drawable.checkbox_b);
			break;
		case 1:
			maleImg.setImageResource(R.drawable.checkbox_b);
			femaleImg.setImageResource(R.drawable.checkbox_a);
			break;
		}
		confirm = (Button) findViewById(R.id.confirm);
	}

	private void getLastPageInfo() {
		Bundle bundle = getIntent().getExtras();
		gender = bundle.getInt("gender");
	}

	@Override
	public void onClick(View v) {
		// Each branch sets a different result code before finishing: RESULT_OK (-1) for one row, 1
		// for the other, and 2 for confirm, which sends nothing.
		switch (v.getId()) {
		case R.id.male:
			setResult(RESULT_OK);
			changeGender("1");
			// finish runs right after the thread starts, so the request and its preference writes
			// continue after the screen has closed.
			finish();
			break;
		case R.id.female:
			setResult(1);
			changeGender("0");
			finish();
			break;
		case R.id.confirm:
			setResult(2);
			finish();
			break;
		}
	}

	private void setListeners() {
		male.setOnClickListener(this);
		female.setOnClickListener(this);
		confirm.setOnClickListener(this);
	}

	private void changeGender(final String sex) {
		// Stored before the network call so the new value is visible immediately; the thread below
		// may overwrite it.
		sp.edit().putInt("gender", Integer.parseInt(sex)).commit();
		new Thread() {
			public void run() {
				String result = HttpRequestUserInfoClient.modifyGender(orguid,
						sex);
				if (result != null || "".equals(result)) {
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						switch (code) {
						// The new value is kept only when code is 2 and mdSex is 1. For example,
						// code 4 or an mdSex of 0 restores the starting gender.
						case CODE_SUCCESS:
							if (Integer.parseInt(obj.getJSONObject("result")
									.getString("mdSex")) == 1) {
								sp.edit().putInt("gender", Integer.parseInt(sex))
										.commit();
							}else{
								// server rejected the change: restore the previous value
								sp.edit().putInt("gender", gender)
								.commit();
							}
							break;
						default:
							sp.edit().putInt("gender", gender)
							.commit();
							break;
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON, or lacks these keys, also restores the
						// starting gender.
						sp.edit().putInt("gender", gender).commit();
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void getLocalInfo() {
		// orgUID falls back to "" when absent and is sent to the server as-is.
		sp = getSharedPreferences("www.weizhitong.com", MODE_APPEND);
		orguid = sp.getString("orgUID", "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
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
}
