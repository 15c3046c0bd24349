/*
 * Shows one log entry taken from the "logInfo" extra: its address, its update time, its content
 * after ChatEmotion.string2Symbol, and its photo. The photo is fetched on a worker thread only
 * when its URL contains "dachebao". myHandler then displays the screen-sized bitmap and sets
 * loadSuccess. Once loadSuccess is set, tapping the image opens ImageDialogActivity with the same
 * URL. getTextInfo has to run before the URL check, because it sets fileName.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.bean.LogInfo;
import com.garrivik.ftp.ftp;
import com.eldatro.R;
import com.eldatro.ui.ChatEmotion;
import com.eldatro.util.AsyncImageLoader;
import com.eldatro.util.BitmapUtil;
import com.umeng.analytics.MobclickAgent;

@SuppressWarnings("deprecation")
public class MyLogDetailActivity extends Activity implements View.OnClickListener {
	private ImageView img;
	private Button backBtn;
	private TextView locationTxt, timeTxt, messageTxt;
	private ftp download;
	private String fileName, orgUID;
	private int width, height;
	private SharedPreferences sp;
	private AsyncImageLoader loader;
	private ProgressBar progressBar;
	private final int SHOW_PIC = 1;
	/**
	 * Set only by the SHOW_PIC handler; until then, taps on the image are ignored.
	 */
	private boolean loadSuccess = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_mylog_details);

		initViews();
		initData();
		readShareLogContent();
		// This fills fileName, which the contains check below reads, so this call must come before
		// that check.
		getTextInfo();
		// The worker thread in getImage reads width and height, so they are set before it starts.
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		height = this.getWindowManager().getDefaultDisplay().getHeight();
		// Photo URLs without this substring keep the layout's own image, and loadSuccess stays
		// false, so the tap does nothing.
		if (fileName.contains("dachebao")) {
			Log.i("joey", "pic " + fileName);
			img.setImageResource(R.drawable.loading);
			progressBar.setVisibility(View.VISIBLE);
			getImage();
		}

		setListeners();

	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mylog_details_back:
			finish();
			break;
		}

	}

	private void initViews() {
		locationTxt = (TextView) findViewById(R.id.mylog_details_addressTxt);
		timeTxt = (TextView) findViewById(R.id.mylog_details_timeTxt);
		messageTxt = (TextView) findViewById(R.id.mylog_details_messageTxt);
		img = (ImageView) findViewById(R.id.mylog_details_img);
		backBtn = (Button) findViewById(R.id.mylog_details_back);

		progressBar = (ProgressBar) findViewById(R.id.mylog_details_progressBar);

	}

	private void initData() {
		download = new ftp("files.example", "photos", "YOUR_FTP_PASSWORD");
		loader = new AsyncImageLoader();
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the full-screen view only after a bitmap has been shown.
				if (loadSuccess) {

					Intent intent = new Intent(MyLogDetailActivity.this,
							ImageDialogActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", fileName);

					intent.putExtras(bundle);

					startActivity(intent);

					// Replaces the default transition with the bottom slide animations.
					overridePendingTransition(R.anim.push_bottom_in,
							R.anim.push_bottom_out);
				}

			}
		});

	}

	private void getImage() {
		new Thread() {
			public void run() {
				// The message is posted whatever the loader returns; its bitmap comes from
				// BitmapUtil.getBitmap, sized against the screen.
				Message msg = new Message();
				Bitmap bm = loader.loadImageFromUrl(MyLogDetailActivity.this,
						fileName);

				msg.what = SHOW_PIC;
				msg.obj = BitmapUtil.getBitmap(bm, width, height);
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created on the UI thread, so SHOW_PIC updates the ImageView there.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case SHOW_PIC:
				img.setImageBitmap((Bitmap) msg.obj);
				loadSuccess = true;
				progressBar.setVisibility(View.GONE);
				break;
			}
		}
	};

	private void getTextInfo() {
		LogInfo info = (LogInfo) getIntent().getExtras()
				.getSerializable("logInfo");
		locationTxt.setText(getString(R.string.location) + info.getAddress());
		timeTxt.setText(info.getUpdate_datetime());
		// The content goes through ChatEmotion.string2Symbol before display, not as plain text.
		messageTxt.setText(ChatEmotion.string2Symbol(this,
				info.getContent()));

		fileName = info.getPhoto_url_1();
	}

	private void readShareLogContent() {
		// orgUID comes from the "writelog" preferences.
		sp = getSharedPreferences("writelog", Context.MODE_PRIVATE);
		orgUID = sp.getString("orgUID", "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 监听返回键
		// Only the first press finishes the screen; repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
