/*
 * Small popup screen for saving a picture. Tapping the background layout only shows a hint. The
 * save button writes the static bitmap to the "url" path, but only after checking that external
 * storage is mounted and has enough free space, and it shows a toast for each outcome. The cancel
 * button, the back key, or any touch the views leave unhandled closes the screen.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.util.BitmapUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Popup screen that saves the bitmap handed over in {@link #bitmap} to the path given in the "url"
 * extra.
 */
public class SaveOrgPicPopOutWindow extends Activity implements
		View.OnClickListener {
	/** The picture to save, set by the screen that opens this one: a whole photo is too large for an intent's extras. */
	public static Bitmap bitmap;
	/**
	 * The popup's background layout; clicks on it show a hint instead of closing, unlike touches
	 * outside it.
	 */
	private LinearLayout layout;
	private Button save_pic;
	private Button cancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_org_pic);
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
	private void initViews() {
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		save_pic = (Button) findViewById(R.id.save_pic);
		cancel = (Button) findViewById(R.id.save_org_pic_cancel);
	}

	private void setListeners() {
		// Bind all listeners
		layout.setOnClickListener(this);
		save_pic.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pop_layout:
			Toast.makeText(getApplicationContext(),
					getApplicationContext().getString(R.string.click_hint),
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.save_pic:
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				// The save goes ahead only when freeSpaceOnSd reports more than 5; otherwise a
				// not-enough-space toast is shown.
				if (BitmapUtil.freeSpaceOnSd() > 5) {
					Bundle bundle = getIntent().getExtras();
					String url = bundle.getString("url");
					// Relies on the static bitmap having been assigned before this screen started;
					// the screen stays open after saving, so the user closes it.
					BitmapUtil.saveBitmap(url, bitmap);
					Toast.makeText(
							SaveOrgPicPopOutWindow.this,
							getString(R.string.save_as) + url,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SaveOrgPicPopOutWindow.this,
							getString(R.string.sd_space_not_enough),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(SaveOrgPicPopOutWindow.this,
						getString(R.string.sdcarderror), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.save_org_pic_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Only touches that no view consumed reach this method, so a touch outside the buttons and the
	 * layout closes the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
