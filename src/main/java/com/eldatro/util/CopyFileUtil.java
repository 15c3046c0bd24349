package com.eldatro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 复制文件
 */
public class CopyFileUtil {

	/**
	 * 复制单个文件；目标已存在时 overlay 为 true 则覆盖，否则不复制。成功返回 true
	 */
	public static boolean copyFile(String srcFileName, String destFileName,
			boolean overlay) {
		File srcFile = new File(srcFileName);
		if (!srcFile.isFile()) {
			MyLog.e("CopyFileUtil", "no source file " + srcFileName);
			return false;
		}
		File destFile = new File(destFileName);
		if (destFile.exists()) {
			if (!overlay || !destFile.delete()) {
				return false;
			}
		} else if (destFile.getParentFile() != null
				&& !destFile.getParentFile().exists()
				&& !destFile.getParentFile().mkdirs()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
