package com.eldatro.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的缩放、转换和保存
 */
public class BitmapUtil {
	/** 本地图片显示时的最大边长（像素） */
	private static final int LOCAL_SIZE = 480;

	/**
	 * 按比例缩放图片
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float scale) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 缩放到给定的宽和高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / bitmap.getWidth(),
				(float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 本地缓存的图片：超过显示大小的缩小后返回
	 */
	public static Bitmap getLocalBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= LOCAL_SIZE) {
			return bitmap;
		}
		return zoomBitmap(bitmap, (float) LOCAL_SIZE / max);
	}

	/**
	 * Drawable 转为 Bitmap
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 把图片按原比例缩放到能放进 width x height 的最大尺寸
	 */
	public static Bitmap getBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(),
				(float) height / bitmap.getHeight());
		return zoomBitmap(bitmap, scale);
	}

	/**
	 * 把图片存为JPEG文件；不是绝对路径的存到图片文件夹下
	 */
	public static void saveBitmap(String path, Bitmap bitmap) {
		if (path == null || bitmap == null) {
			return;
		}
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(Values.getImagePath(), path);
		}
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * SD卡剩余空间，单位MB
	 */
	public static int freeSpaceOnSd() {
		return (int) (Environment.getExternalStorageDirectory()
				.getUsableSpace() / (1024 * 1024));
	}
}
