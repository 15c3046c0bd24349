package com.eldatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * 写日志用到的图片路径和字数限制
 */
public class Values {
	/** 一条日志最多的字数 */
	public static final int MAX_WORD_COUNT = 140;
	/** 日志照片的最大边长（像素），大图按2的幂缩小到不超过它 */
	private static final int FIT_SIZE = 800;

	/**
	 * 拍照和处理照片的文件夹，以"/"结尾，不存在则创建
	 */
	public static String getImagePath() {
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/weizhiquan/image/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 处理后待上传的照片文件
	 */
	public static String getEffectTempImageFilename() {
		return getImagePath() + "effect_temp.jpg";
	}

	/**
	 * 读入本地图片，缩小到适合上传的大小；读不出返回null
	 */
	public static Bitmap getFitBitmap(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		int sample = 1;
		while (opt.outWidth / sample > FIT_SIZE
				|| opt.outHeight / sample > FIT_SIZE) {
			sample *= 2;
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, opt);
	}

	/**
	 * 还能输入的字数，超出限制时为负数
	 */
	public static int getRemainWordCount(String text) {
		return MAX_WORD_COUNT - text.length();
	}
}
