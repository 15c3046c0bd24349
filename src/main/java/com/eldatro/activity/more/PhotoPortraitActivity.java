package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.service.UploadPortraitService;
import com.eldatro.util.BitmapUtil;
import com.eldatro.util.SDcardManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 设置头像：拍照或从相册选取，缩小后存到 weizhiquan/Portrait/ 下，交给UploadPortraitService上传，
 * 并把文件路径（"url"）返回给调用者
 */
public class PhotoPortraitActivity extends Activity implements View.OnClickListener {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	/** 头像边长 */
	private static final int PORTRAIT_SIZE = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_portrait);
		findViewById(R.id.btn_camera).setOnClickListener(this);
		findViewById(R.id.btn_album).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera:
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
			break;
		case R.id.btn_album:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap photo = null;
		try {
			if (requestCode == TAKE_PHOTO && data.getExtras() != null) {
				photo = (Bitmap) data.getExtras().get("data");
			} else if (requestCode == PICK_PHOTO && data.getData() != null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, opts);
				in.close();
				opts.inSampleSize = 1;
				while (opts.outWidth / (opts.inSampleSize * 2) >= PORTRAIT_SIZE
						&& opts.outHeight / (opts.inSampleSize * 2) >= PORTRAIT_SIZE) {
					opts.inSampleSize *= 2;
				}
				opts.inJustDecodeBounds = false;
				in = getContentResolver().openInputStream(data.getData());
				photo = BitmapFactory.decodeStream(in, null, opts);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (photo == null) {
			Toast.makeText(this, getString(R.string.upload_portrait_fail), Toast.LENGTH_LONG).show();
			return;
		}
		String path = savePortrait(BitmapUtil.zoomBitmap(photo, PORTRAIT_SIZE, PORTRAIT_SIZE));
		if (path == null) {
			Toast.makeText(this, getString(R.string.upload_portrait_fail), Toast.LENGTH_LONG).show();
			return;
		}
		Intent upload = new Intent(this, UploadPortraitService.class);
		upload.putExtra("url", path);
		startService(upload);
		Intent result = new Intent();
		result.putExtra("url", path);
		setResult(RESULT_OK, result);
		finish();
	}

	/** 存为JPEG，返回文件路径；失败返回null */
	private String savePortrait(Bitmap bitmap) {
		File dir = SDcardManager.checkSDCardMount() ? new File(Environment
				.getExternalStorageDirectory(), "weizhiquan/Portrait") : new File(
				getFilesDir(), "Portrait");
		dir.mkdirs();
		File file = new File(dir, getSharedPreferences("www.weizhitong.com", MODE_PRIVATE)
				.getString("orgUID", "") + "_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
