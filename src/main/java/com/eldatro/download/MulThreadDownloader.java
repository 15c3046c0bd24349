/*
 * Activity that downloads an update package from a URL in its intent, shows progress, and opens
 * the package installer when the download ends. A worker thread builds a FileDownloader, checks
 * free external storage and starts the download. Progress, failure and storage errors go as
 * messages to a handler on the main thread, which updates the bar, percentage and notification and
 * finishes the activity. isFinished is set in finish() and read under the activity's lock, so a
 * cancel from the dialog stops the worker before it starts downloading. Leaving the screen before
 * the end shows a background notification, which is cancelled on return.
 */
package com.eldatro.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatro.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class MulThreadDownloader extends Activity {
	/**
	 * Message codes sent from the worker to the handler; the failure codes are also passed on to
	 * the finish notification.
	 */
	public static final int VERSION_DOWNLOAD_COMPLETE = 0;
	public static final int VERSION_DOWNLOAD_FAIL = -1;
	public static final int VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE = -2;// 储存空间不足
	public static final int VERSION_DOWNLOAD_PROGRESS_INDICATE = 1;

	private ProgressBar progressBar;
	private TextView resultView;
	FileDownloader downer;

	private boolean isForceUpdate;
	private boolean isFinished;
	private boolean isRunInBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.download);
		progressBar = (ProgressBar) findViewById(R.id.downloadbar);
		resultView = (TextView) findViewById(R.id.progressNumber);
		TextView verView = (TextView) findViewById(R.id.verInfo);
		String ver = getIntent().getStringExtra(
				"com.weizhiquan.intent.extra.EXTRA_UPDATE_VERSION");
		if (ver != null) {
			verView.setText("Version " + ver);
		}

		// When the extra is absent, the update counts as forced, which selects the stricter cancel
		// dialog text.
		isForceUpdate = getIntent().getBooleanExtra(
				"com.weizhiquan.intent.extra.EXTRA_IS_FORCE_UPDATE", true);

		String path = getIntent().getStringExtra(
				"com.weizhiquan.intent.extra.EXTRA_UPDATE_URL");

		// Without a URL no download starts, and the activity stays open with an empty bar.
		if (path != null && path.length() > 0) {
			startDownload(path);
		} else {
			isFinished = false;
			isRunInBackground = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		WztNotification.cancelBackgroudNotificationIf(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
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

	@Override
	protected void onStop() {
		super.onStop();
		WztNotification.showDownLoadingNotificationIf(this, isFinished);
		if (!isFinished) {
			isRunInBackground = true;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		isFinished = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat events from a held key are ignored, and returning true keeps back from closing
		// the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showDialog(DIALOG_CANCEL);
			return true;
		}
		return false;
	}

	/**
	 * Created on the main thread, so messages sent from the worker are handled there and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case VERSION_DOWNLOAD_PROGRESS_INDICATE:

					int sizeNow = msg.getData().getInt("size");
					progressBar.setProgress(sizeNow);
					// Float division avoids truncating to 0: a size of 1,500 against a maximum of
					// 3,000 gives 50%.
					int result = (int) (((float) sizeNow / (float) progressBar
							.getMax()) * 100);
					resultView.setText(result + "%");
					
					WztNotification.UpdateDownLoadingNotification(result);
					
					// The maximum was set from the file size, so reaching it means the download is
					// complete and the saved file goes to the installer.
					if (progressBar.getMax() == sizeNow) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(downer.getSaveFile()),
								"application/vnd.android.package-archive");
						startActivity(intent);
						finish();
						
						WztNotification.showDownLoadFinishNotification(MulThreadDownloader.this, VERSION_DOWNLOAD_COMPLETE);
					}
					break;
				case VERSION_DOWNLOAD_FAIL:
					Toast.makeText(MulThreadDownloader.this,
							R.string.download_fail, Toast.LENGTH_LONG).show();
					finish();
					WztNotification.showDownLoadFinishNotification(MulThreadDownloader.this, msg.what);
					break;
				case VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE:
					Toast.makeText(MulThreadDownloader.this,
							R.string.message_prompt_insufficient_storage_space,
							Toast.LENGTH_LONG).show();
					finish();
					WztNotification.showDownLoadFinishNotification(MulThreadDownloader.this, msg.what);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	static final int DIALOG_CANCEL = 1030;

	/** 对话框 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog alertDialog = null;
		String message;
		String buttonYes;
		String buttonNo;

		switch (id) {
		case DIALOG_CANCEL:
			if (isForceUpdate) {
				message = getString(R.string.upgrad_cancel_must);
				buttonYes = getString(R.string.upgrad_cancel_must_yes);
				buttonNo = getString(R.string.upgrad_cancel_must_no);

			} else {
				message = getString(R.string.upgrad_cancel_confirm);
				buttonYes = getString(R.string.upgrad_cancel_confirm_yes);
				buttonNo = getString(R.string.upgrad_cancel_confirm_no);
			}

			alertDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.prompt_title))
					.setMessage(message)
					.setPositiveButton(buttonYes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 取消退出
									dialog.dismiss();
								}
							})

					.setNegativeButton(buttonNo,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The worker takes the same lock to read isFinished, so after
									// finish() runs here the worker returns before starting if it
									// had not reached that check. downer is still null while the
									// worker is constructing it.
									synchronized (MulThreadDownloader.this) {
										if (downer != null)
											downer.stop();
										dialog.dismiss();
										finish();
									}
								}
							}).create();

			break;
		}

		return alertDialog;
	};

	/**
	 * Needs mounted external storage, otherwise it shows an error and closes. Free space is block
	 * size times available blocks: 4096 bytes times 1,000,000 blocks gives 4,096,000,000 bytes.
	 */
	public void startDownload(String path) {
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.sdcarderror, Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}
		File saveDir = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(saveDir.getPath());
		long blockSize = statfs.getBlockSize();
		// Number of blocks
		long availableBlocks = statfs.getAvailableBlocks();
		// The remaining space (in Byte)
		long remainSize = blockSize * availableBlocks;

		download(path, saveDir, remainSize);
	}

	public void download(final String path, final File saveDir,
			final long remainSize) {

		// Network work runs off the main thread, and every result goes back through the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					// A construction failure reports VERSION_DOWNLOAD_FAIL and ends the thread
					// before the isFinished check.
					downer = new FileDownloader(MulThreadDownloader.this, path,
							saveDir, 3);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = VERSION_DOWNLOAD_FAIL;
					msg.getData().putString("error", "Download fail!");
					handler.sendMessage(msg);
					return;
				}
				synchronized (MulThreadDownloader.this) {
					if (isFinished)
						return;
				}

				// Only the part not yet saved must fit: a 50 MB file with 20 MB already on disk
				// needs more than 30 MB free, since equal space also counts as insufficient.
				if ((downer.getFileSize() - downer.getSaveFile().length()) >= remainSize) {
					Message msg = new Message();
					msg.what = VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE;
					msg.getData().putString("error",
							"Insufficient storage space!");
					handler.sendMessage(msg);
				} else {
					progressBar.setMax(downer.getFileSize());
					try {
						// Each size the downloader reports becomes a progress message, and any
						// exception from start is reported as a failure.
						downer.start(new DownloadProgressListener() {

							@Override
							public void onDownloadSize(int size) {
								Message msg = new Message();
								msg.what = VERSION_DOWNLOAD_PROGRESS_INDICATE;
								msg.getData().putInt("size", size);
								handler.sendMessage(msg);
							}
						});
					} catch (IOException e) {
						Message msg = new Message();
						msg.what = VERSION_DOWNLOAD_FAIL;
						msg.getData().putString("error",
								"Download fail!");
						handler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = VERSION_DOWNLOAD_FAIL;
						msg.getData().putString("error", "Download fail!");
						handler.sendMessage(msg);
					}
				}
			}
		}).start();
	}
}
