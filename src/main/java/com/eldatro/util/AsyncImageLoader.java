/*
 * Loads remote images as bitmaps or drawables, keeping downloaded files in the app cache directory
 * and, on the asynchronous path, bitmaps in a shared in-memory map keyed by URL. loadDrawable
 * answers from that map when it can; otherwise a pool task calls loadImageFromUrl, stores the
 * result in the map and sends it through a Handler to the caller's ImageCallback. Each static
 * loader names a cache file after the URL. It downloads only when that file is missing or empty
 * and a HEAD check succeeds, and otherwise falls back to a local file or a bundled drawable.
 */
package com.eldatro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.eldatro.R;
import com.garrivik.http.HttpRequstData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ImageAsyncLoading
 * 
 */
public class AsyncImageLoader {
	// 缓存技术
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * The queue has no capacity bound, and a ThreadPoolExecutor only adds threads past its core
	 * size when the queue rejects a task. So no more than 5 downloads run at once and the rest
	 * wait in order.
	 */
	private BlockingQueue queue = new LinkedBlockingQueue();
	// 可控制最大并发的线程池
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 50, 180,
			TimeUnit.SECONDS, queue);

	/**
	 * Returns the cached bitmap, or loads it in the background and reports it
	 * through the callback.
	 * 
	 * @param context
	 * @param imageUrl
	 * @param imageCallback
	 * @return the cached bitmap, or null if it is being loaded
	 */
	public Bitmap loadDrawable(final Context context, final String imageUrl,
			final ImageCallback imageCallback) {
		// The map is locked because pool threads write to it while callers read it.
		synchronized (imageCache) {
			if (imageCache.containsKey(imageUrl)) {
				SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
				// 缓存池内找到图片
				Bitmap bitmap = softReference.get();
				// The garbage collector may have cleared the soft reference, or it may hold null
				// from a failed load; either way the image is loaded again.
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		// A Handler built without a Looper binds to the calling thread's Looper, so the callback
		// runs on the thread that called loadDrawable, and that thread must have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				System.out.println("devuser the imageUrl=" + imageUrl);
				// Only URLs containing this text are fetched; for any other URL nothing is cached
				// and the callback is never called.
				if (imageUrl.contains("dachebao")) {
					Bitmap drawable = loadImageFromUrl(context, imageUrl);
					synchronized (imageCache) {
						// The entry is stored even when the load yielded null, and a later call
						// then treats it as a miss.
						imageCache.put(imageUrl, new SoftReference<Bitmap>(drawable));
					}
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}
		});
		return null;
	}

	/**
	 * loadImageFromUrl
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap loadImageFromUrl(Context context, String url) {
		URL f = null;
		File file = null;
		FileOutputStream fos = null;
		Bitmap bmp = null;
		if (url == null) {
			return null;
		}
		String imageFileName = "";
		if (url == null || url.length() == 0) {
			imageFileName = "";
		} else {
			// The name is the last path segment with its final four characters dropped, plus
			// "_small_2.jpg", so "a/b/cat.png" becomes "cat_small_2.jpg"; a segment shorter than
			// four characters makes substring throw.
			imageFileName = url.substring(url.lastIndexOf("/") + 1,
					url.length() - 4)
					+ "_small_2.jpg";
		}

		String filepath = context.getCacheDir() + "/" + imageFileName;
		file = new File(context.getCacheDir(), imageFileName);
		// Opening the FileOutputStream creates or truncates the file at once, so a failed download
		// or a fallback leaves an empty file and the next call downloads again.
		if (!file.exists() && !file.isDirectory() || file.exists()
				&& file.length() == 0) {
			try {
				fos = new FileOutputStream(file);
				// The remote name is the whole url minus its last four characters plus the same
				// suffix, appended to a fixed host and passed through HttpRequstData.redirect.
				String imgurl = HttpRequstData.redirect("http://files.imagehost.example/"
						+ url.substring(0, url.length() - 4) + "_small_2.jpg");
				if (exists(imgurl)) {
					f = new URL(imgurl);
					InputStream in = f.openStream();
					int cr;

					while ((cr = in.read()) != -1) {
						fos.write(cr);
					}
					fos.close();
					in.close();
					bmp = BitmapFactory.decodeFile(file.toString());
					bmp = BitmapUtil.zoomBitmap(bmp, 1f);
				} else {
					// On a failed HEAD check, the bitmap comes from the effect temp image if
					// storage is mounted and that file is non-empty, else from the bundled loading
					// drawable; neither is written to the cache file.
					if (SDcardManager.checkSDCardMount()) {
						File file2 = new File(Values.getEffectTempImageFilename());
						if(file2 .exists() && !file2 .isDirectory() && file2 .length() > 0) {
							bmp = BitmapUtil.getLocalBitmap(BitmapFactory.decodeFile(Values.getEffectTempImageFilename()));
						} else {
							bmp = BitmapUtil.drawable2Bitmap(context.getResources().getDrawable(R.drawable.loading));
						}
					} else {
						bmp = BitmapUtil.drawable2Bitmap(context.getResources().getDrawable(R.drawable.loading));
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(fos);
			}
		} else {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(file.toString(), opt);
		}
		return bmp;
	}

	/**
	 * loadImageFromUrlOrg
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Drawable loadImageFromUrlOrg(Context context, String url) {
		URL f = null;
		Drawable dw = null;
		File file = null;
		FileOutputStream fos = null;
		if (url == null) {
			return null;
		}
		String imageFileName = "";
		if (url == null || url.length() == 0) {
			imageFileName = "";
		} else {
			// Unlike loadImageFromUrl, the cache name is the full last segment, the remote path is
			// the url unchanged, and the Drawable is not scaled.
			imageFileName = url.substring(url.lastIndexOf("/") + 1);
		}

		String filepath = context.getCacheDir() + "/" + imageFileName;
		file = new File(context.getCacheDir(), imageFileName);
		if (!file.exists() && !file.isDirectory() || file.exists()
				&& file.length() == 0) {
			try {
				fos = new FileOutputStream(file);
				String imgurl = HttpRequstData.redirect("http://files.imagehost.example/" + url);
				if (exists(imgurl)) {
					f = new URL(imgurl);
					InputStream in = f.openStream();
					int cr;

					while ((cr = in.read()) != -1) {
						fos.write(cr);
					}
					fos.close();
					in.close();
					dw = Drawable.createFromPath(file.toString());
				} else {
					if (SDcardManager.checkSDCardMount()) {
						File file2 = new File(Values
								.getEffectTempImageFilename());
						if (file2.exists() && !file2.isDirectory()
								&& file2.length() > 0) {
							dw = Drawable
									.createFromPath(Values
											.getEffectTempImageFilename());
						} else {
							dw = context.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						dw = context.getResources().getDrawable(
								R.drawable.loading);
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(fos);
			}
		} else {
			dw = Drawable.createFromPath(file.toString());
		}
		return dw;
	}

	/**
	 * Checks with a HEAD request whether the URL answers with 200.
	 * 
	 * @param URLName
	 * @return
	 */
	static boolean exists(String URLName) {
		boolean result = false;
		try {
			// setFollowRedirects is a static switch on HttpURLConnection and affects every
			// connection made afterwards in the process; here it makes any 3xx answer count as
			// missing.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName)
					.openConnection();
			con.setRequestMethod("HEAD");
			result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * loadPortrait
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static Bitmap loadPortrait(Context context, String url) {
		URL f = null;
		Bitmap bmp = null;
		File file = null;
		FileOutputStream fos = null;
		if (url == null) {
			return null;
		}
		String imageFileName = "";
		if (url == null || url.length() == 0) {
			imageFileName = "";
		} else {
			imageFileName = url.substring(url.lastIndexOf("/") + 1);
		}

		String filepath = context.getCacheDir() + "/" + imageFileName;
		file = new File(context.getCacheDir(), imageFileName);
		if (!file.exists() && !file.isDirectory() || file.exists()
				&& file.length() == 0) {
			try {
				fos = new FileOutputStream(file);
				String imgurl = HttpRequstData.redirect(url);
				if (exists(imgurl)) {
					f = new URL(imgurl);
					InputStream in = f.openStream();
					if (in != null) {
						// readStream reads the whole body and closes the stream, and the same
						// bytes are both written to the cache file and decoded in memory.
						byte[] buf = readStream(in);
						bmp = null;
						if (buf != null) {
							fos.write(buf);
							bmp = BitmapFactory.decodeByteArray(buf, 0,
									buf.length);
						}
						if (bmp != null) {
							bmp = BitmapUtil.zoomBitmap(bmp, 1f);
						}
					}

					fos.close();
					in.close();
				} else {
					// The fallback looks for a file with the same name in a portrait folder on
					// external storage; a mounted card without that file gives the default
					// portrait, and an unmounted card gives a different bundled icon.
					if (SDcardManager.checkSDCardMount()) {
						String portraitFileName = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/weizhiquan/Portrait/"
								+ imageFileName;
						File file2 = new File(portraitFileName);
						if (file2.exists() && !file2.isDirectory()
								&& file2.length() > 0) {
							bmp = BitmapUtil.getLocalBitmap(BitmapFactory
									.decodeFile(portraitFileName));
						} else {
							bmp = BitmapUtil
									.drawable2Bitmap(context.getResources()
											.getDrawable(
													R.drawable.friendactivity_personalportrait_default));
						}
					} else {
						bmp = BitmapUtil.drawable2Bitmap(context.getResources()
								.getDrawable(
										R.drawable.personactivity_takephoto_icon_normal));
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(fos);
			}
		} else {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(file.toString(), opt);
		}
		return bmp;
	}

	/** Closes a cache file's stream; a failure to close is only logged. */
	private static void close(FileOutputStream fos) {
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从输入流中获取字节数组
	 * 
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// Only len bytes of each 1024-byte read are written, so a short last read adds no stale
		// data; an empty stream yields an empty array.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * callback
	 * 
	 */
	public interface ImageCallback {
		/**
		 * Runs on the Handler's thread; imageDrawable is null when loading failed.
		 */
		public void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}
}
