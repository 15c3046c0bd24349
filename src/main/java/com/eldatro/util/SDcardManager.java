package com.eldatro.util;

import android.os.Environment;

/**
 * SD卡（外部存储）的状态
 */
public class SDcardManager {
	/** 拍照、保存图片至少需要的剩余空间 */
	private static final long MIN_AVAILABLE_SIZE = 1024 * 1024;

	/**
	 * SD卡是否已挂载
	 */
	public static boolean checkSDCardMount() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * SD卡剩余空间是否足够
	 */
	public static boolean checkSDCardAvailableSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace() > MIN_AVAILABLE_SIZE;
	}
}
