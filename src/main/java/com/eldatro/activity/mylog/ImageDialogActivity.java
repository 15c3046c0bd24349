/*
 * Shows a full-screen view of the image whose URL arrives in the "url" intent extra. onCreate
 * wires the views, records the display size and starts a worker thread that loads the image
 * through AsyncImageLoader. The thread gives the full-size bitmap to DragImageView, then posts
 * SHOW_PIC so myHandler shows a display-sized copy on the UI thread. After the picture appears, a
 * layout listener measures the status bar once and passes the usable screen size to DragImageView.
 * A tap or the back key closes the screen, and a long press hands the original bitmap to
 * SaveOrgPicPopOutWindow.
 */
package com.eldatro.activity.mylog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.eldatro.R;
import com.eldatro.ui.DragImageView;
import com.eldatro.util.AsyncImageLoader;
import com.eldatro.util.BitmapUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ImageDialogActivity extends Activity implements
		View.OnClickListener, View.OnLongClickListener {

	private LinearLayout layout;
	private DragImageView img;
	private Button save, close;
	private int displayWidth, displayHeight, imgW, imgH, state_height,
			oldBmpW, oldBmpH;
	private String url;
	private Bitmap bitmap;

	private AsyncImageLoader loader;
	private ZoomControls zoom;
	private ProgressBar progressBar;
	private ViewTreeObserver viewTreeObserver;

	private final int SHOW_PIC = 11;
	private final int DISMISS_ZOOM = 12;
	private boolean loadSuccess = false;
	private float scaleWidth = 1, scaleHeight = 1;
	private boolean ifShowOrigin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window settings come before setContentView, because Android rejects
		// requestWindowFeature once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_dialog_layout);

		// initViews must run first: getImage and setListeners use img, loader and layout, which it
		// assigns.
		initViews();
		getScreen();
		getImage();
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

	private void getScreen() {
		displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = this.getWindowManager().getDefaultDisplay().getHeight();
	}

	private void initViews() {
		layout = (LinearLayout) findViewById(R.id.origin_image_layout);
		img = (DragImageView) findViewById(R.id.origin_image_img);
		img.setmActivity(this);
		loader = new AsyncImageLoader();

		progressBar = (ProgressBar) findViewById(R.id.image_dialog_progressBar);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.origin_image_layout:
			finish();
			break;
		case R.id.origin_image_img:
			finish();
			break;
		default:
			break;
		}
	}

	private void setListeners() {
		layout.setOnClickListener(this);

		layout.setOnLongClickListener(this);

	}

	private void getImage() {
		url = getIntent().getExtras().getString("url");
		Log.i("joey", "url " + url);

		// Takes the text after the last "/", so ".../photos/a.jpg" gives "a.jpg"; with no slash,
		// lastIndexOf returns -1 and the whole URL is kept.
		final String fileName = url.substring(url.lastIndexOf("/") + 1); // 提取文件名,作为本地缓存的文件名

		File cache = new File(getCacheDir(), fileName);

		// Loads from the network off the UI thread; only the handler message touches the visible
		// ImageView.
		new Thread() {
			@SuppressWarnings("static-access")
			public void run() {
				Drawable d = loader.loadImageFromUrlOrg(
						ImageDialogActivity.this, url);

				// When the loader returns null, no message is posted, so the progress bar stays
				// visible and the long press does nothing.
				if (d != null) {
					orgBitmap = BitmapUtil.drawable2Bitmap(d);
					img.setBitmap(orgBitmap);
					img.setUrl(fileName);
					// This copy is built from orgBitmap and the display size, and it is what the
					// screen shows; orgBitmap stays at full size for saving.
					bitmap = BitmapUtil.getBitmap(orgBitmap, displayWidth,
							displayHeight);
					Log.i("joey", "orgpic str" + (orgBitmap == null));
					oldBmpW = bitmap.getWidth();
					oldBmpH = bitmap.getHeight();

					Message msg = new Message();
					msg.what = SHOW_PIC;
					myHandler.sendEmptyMessage(SHOW_PIC);
				}

			}
		}.start();

	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Claims every touch that reaches the activity, so unhandled touches are not passed any
	 * further.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Stays null until the loader thread decodes a drawable, and onLongClick checks this before
	 * offering to save.
	 */
	private Bitmap orgBitmap;

	@Override
	public boolean onLongClick(View v) {
		if (orgBitmap != null) {
			Intent intent = new Intent(this, SaveOrgPicPopOutWindow.class);
			Bundle bundle = new Bundle();
			// The bitmap travels through a static field of the target activity; only the URL goes
			// into the intent extras.
			SaveOrgPicPopOutWindow.bitmap = orgBitmap;
			bundle.putString("url", url);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		return true;
	}

	/**
	 * Created as a field on the UI thread, so the messages it receives run on the UI thread.
	 */
	Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case SHOW_PIC:
				img.setImageBitmap(bitmap);
				progressBar.setVisibility(View.GONE);

				viewTreeObserver = img.getViewTreeObserver();
				viewTreeObserver
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							public void onGlobalLayout() {
								// Global layout fires many times, so the zero check limits the
								// status bar measurement to the first layout pass.
								if (state_height == 0) {
									Rect frame = new Rect();
									getWindow().getDecorView()
											.getWindowVisibleDisplayFrame(
													frame);
									// The visible frame starts below the status bar; with a 1280
									// display and top 50, DragImageView gets a height of 1230.
									state_height = frame.top;
									img.setScreen_H(displayHeight
											- state_height);
									img.setScreen_W(displayWidth);
								}

							}
						});

				loadSuccess = true;
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 监听返回键
		// Only the first press finishes the screen; auto-repeat events from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
