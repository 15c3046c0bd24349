package com.eldatro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.garrivik.http.HttpRequstData;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 联系人头像的异步加载：先查内存缓存，没有时在后台取图，取到后在调用者的线程回调。
 */
public class AsyncContractsLoader {
	private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public interface ImageCallback {
		void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}

	/**
	 * 返回缓存中的头像；没有时返回null，加载完成后通过回调给出
	 */
	public Bitmap loadDrawable(final Context context, final String imageUrl,
			final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl);
				if (bitmap != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					}
				}
				handler.sendMessage(handler.obtainMessage(0, bitmap));
			}
		});
		return null;
	}

	/** 服务端给出的头像地址是图片服务器下的路径，完整地址原样使用 */
	private static final String IMAGE_HOST = "http://images.example/";

	private static Bitmap loadImageFromUrl(String url) {
		if (!url.startsWith("http")) {
			url = IMAGE_HOST + url;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					HttpRequstData.redirect(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				return bmp;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
