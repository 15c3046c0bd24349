/*
 * Shows a single log entry: fixed labels, a message text, and an image loaded in the background.
 * The message is read from the "writelog" preferences under "logContent" and passed through
 * ChatEmotion.string2Symbol before display. The image is decoded from a file on a worker thread
 * and handed to myHandler, which sets it on the ImageView on the UI thread. MobclickAgent is told
 * about each resume and pause.
 */
package com.eldatro.activity.dynamiclog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatro.R;
import com.eldatro.ui.ChatEmotion;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DynamicLogDetailActivity extends Activity implements
		View.OnClickListener
{
	private Button backBtn, historyBtn;
	private TextView nameTxt, locationTxt, timeTxt;
	private EditText messageEdt;
	private CheckBox ifShare;
	private ImageView img;

	private SharedPreferences sp;

	private final int SHOW_PIC = 13;
	private boolean loadSuccess = false;

	/**
	 * This handler receives the decoded bitmap from the loader thread, because views may only be
	 * changed on the UI thread.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			switch (msg.what)
			{
			case SHOW_PIC:
				img.setImageBitmap((Bitmap) msg.obj);
				loadSuccess = true;
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_log_detail);
		initViews();
		getTextInfo();
		// The image load starts after initViews, so img is already bound when SHOW_PIC arrives.
		getImage();
		setListeners();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.dynamic_log_detail_back:
			finish();
			break;

		default:
			break;
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void initViews()
	{
		backBtn = (Button) findViewById(R.id.dynamic_log_detail_back);
		historyBtn = (Button) findViewById(R.id.dynamic_log_detail_history);
		nameTxt = (TextView) findViewById(R.id.dynamic_log_detail_name);
		locationTxt = (TextView) findViewById(R.id.dynamic_log_detail_location);
		timeTxt = (TextView) findViewById(R.id.dynamic_log_detail_time);
		messageEdt = (EditText) findViewById(R.id.dynamic_log_detail_message);
		ifShare = (CheckBox) findViewById(R.id.dynamic_log_detail_share);
		img = (ImageView) findViewById(R.id.dynamic_log_detail_img);
	}

	private void setListeners()
	{
		backBtn.setOnClickListener(this);
		historyBtn.setOnClickListener(this);
	}

	private void getImage()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					File file = new File("/sdcard/temp.jpg");
					// If the file is missing, no message is sent and the ImageView keeps its
					// layout content.
					if (file.exists())
					{
						FileInputStream fis = new FileInputStream(file);
						Bitmap bitmap;
						try
						{
							// decodeStream returns null for data it cannot decode. That null is
							// still posted and set on the view.
							bitmap = BitmapFactory.decodeStream(fis);
						} finally
						{
							try
							{
								// The stream is closed in finally even if decoding throws.
								fis.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						Message msg = new Message();
						msg.what = SHOW_PIC;
						msg.obj = bitmap;
						myHandler.sendMessage(msg);
					}
				} catch (FileNotFoundException e)
				{
					// Opening can still fail if the file disappears after exists(); then only the
					// trace is printed.
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void getTextInfo()
	{
		nameTxt.setText("XXXXXX");
		locationTxt.setText("xxxxxxxxxxxxxxxx");
		timeTxt.setText("XXXXXXXXXX");
		messageEdt.setText(ChatEmotion.string2Symbol(this,
				readShareLogContent()));
	}

	private String readShareLogContent()
	{
		sp = getSharedPreferences("writelog", MODE_PRIVATE);
		// An empty string is used when nothing has been saved.
		String content = sp.getString("logContent", "");
		return content;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back-key event finishes the activity; auto-repeats fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
