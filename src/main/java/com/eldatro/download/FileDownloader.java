package com.eldatro.download;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载文件：每个线程按Range下载一段，写入保存目录下与地址同名的文件
 */
public class FileDownloader {
	private final String downloadUrl;
	private final int threadNum;
	private final File saveFile;
	private int fileSize;
	private volatile int downloadSize;
	private volatile boolean stopped;

	public FileDownloader(Context context, String downloadUrl, File saveDir,
			int threadNum) throws IOException {
		this.downloadUrl = downloadUrl;
		this.threadNum = Math.max(1, threadNum);
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl)
				.openConnection();
		conn.setConnectTimeout(10000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("server response " + conn.getResponseCode());
		}
		fileSize = conn.getContentLength();
		conn.disconnect();
		if (fileSize <= 0) {
			throw new IOException("unknown file size");
		}
		String name = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		saveFile = new File(saveDir, name);
	}

	public int getFileSize() {
		return fileSize;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * 开始下载，下载完成后返回已下载的字节数
	 */
	public int start(DownloadProgressListener listener) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.setLength(fileSize);
		raf.close();
		int block = (fileSize + threadNum - 1) / threadNum;
		Part[] parts = new Part[threadNum];
		for (int i = 0; i < threadNum; i++) {
			parts[i] = new Part(i * block, Math.min(fileSize, (i + 1) * block) - 1);
			parts[i].start();
		}
		for (Part p : parts) {
			p.join();
			if (p.error != null) {
				throw p.error;
			}
		}
		if (listener != null && !stopped) {
			listener.onDownloadSize(downloadSize);
		}
		return downloadSize;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	private synchronized void append(int n) {
		downloadSize += n;
	}

	private class Part extends Thread {
		private final int from;
		private final int to;
		Exception error;

		Part(int from, int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public void run() {
			if (from > to) {
				return;
			}
			HttpURLConnection conn = null;
			InputStream in = null;
			RandomAccessFile raf = null;
			try {
				conn = (HttpURLConnection) new URL(downloadUrl)
						.openConnection();
				conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
				in = conn.getInputStream();
				// A server that ignores Range sends the whole file: skip to this part's range.
				long skip = from > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL ? from : 0;
				while (skip > 0) {
					long skipped = in.skip(skip);
					if (skipped <= 0) {
						if (in.read() == -1) {
							throw new IOException("file ended before byte " + from);
						}
						skipped = 1;
					}
					skip -= skipped;
				}
				raf = new RandomAccessFile(saveFile, "rw");
				raf.seek(from);
				byte[] buf = new byte[8192];
				int left = to - from + 1;
				int n;
				while (left > 0 && !stopped && (n = in.read(buf, 0, Math.min(buf.length, left))) != -1) {
					raf.write(buf, 0, n);
					left -= n;
					append(n);
				}
			} catch (Exception e) {
				error = e;
			} finally {
				closeQuietly(raf);
				closeQuietly(in);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
