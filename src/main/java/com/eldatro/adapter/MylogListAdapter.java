/*
 * Shows a list of log posts. Each row pairs a LogInfo with the ImageSync at the same index, so
 * both lists must keep the same length and order. getView fills the row text, folds long content
 * to ten lines and loads the thumbnail asynchronously. For posts whose owner ID matches the
 * locally stored one, a long press offers a delete menu. Deleting runs the HTTP request on a
 * worker thread that posts the outcome to myHandler, which closes the wait dialog and, on success,
 * drops the same index from both lists and refreshes. The owner ID and user key come from shared
 * preferences read once in the constructor.
 */
package com.eldatro.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ImageSync;
import com.garrivik.bean.LogInfo;
import com.garrivik.bean.ViewCacheM;
import com.garrivik.http.data.HttpRequestLogClient;
import com.eldatro.R;
import com.eldatro.activity.mylog.ImageDialogActivity;
import com.eldatro.ui.ChatEmotion;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.AsyncImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MylogListAdapter extends BaseAdapter {

	/**
	 * Values of the response's "code" field; CODE_SUCCESS and CODE_FAILURE also serve as
	 * Message.what values for myHandler.
	 */
	private final int CODE_SUCCESS = 2;// 成功
	private final int CODE_FAILURE = 4;// 失败

	private Context context;
	private List<LogInfo> list;
	/**
	 * Set by showProgressDialog and cleared by myHandler after any message, so each new dialog
	 * overwrites the one tracked here.
	 */
	private WaitDialog waitDialog = null;// 等待动画
	/**
	 * Parallel to list: index i here is the image entry for post i.
	 */
	private List<ImageSync> imgList;
	private ListView listView;
	private String orgUID;
	private String userKey;
	private AsyncImageLoader asyncImageLoader;

	public MylogListAdapter(Context context, List<LogInfo> list,
			List<ImageSync> imgList, ListView lv) {
		this.context = context;
		this.list = list;
		this.listView = lv;
		this.imgList = imgList;
		// Must run before any long press or delete, since they compare against orgUID and send
		// userKey.
		getLocalInfo();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCacheM viewCache;

		asyncImageLoader = new AsyncImageLoader();
		// A recycled view carries its ViewCacheM as the tag; otherwise the row is inflated once
		// and gets a new one attached.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.wdzj_list_detail, null);
			viewCache = new ViewCacheM(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCacheM) convertView.getTag();
		}

		final ImageSync imageSync = imgList.get(position);
		final String imageUrl = imageSync.getImageUrl();
		Log.i("joey", "img url " + imageUrl);

		ImageView head = viewCache.getHead();
		final TextView content = viewCache.getContent();
		final TextView show = viewCache.getShow();
		TextView addr = viewCache.getAddr();
		TextView time = viewCache.getTime();
		final ImageView thumbnail = viewCache.getThumbnail();
		// Tagging the thumbnail with its URL lets the load callback find it with findViewWithTag;
		// once a recycled row is rebound to another URL, a late result for the old URL finds no
		// view and is dropped.
		thumbnail.setTag(imageUrl);

		final LogInfo info = list.get(position);
		time.setText(info.getUpdate_datetime());

		// Clears any line limit left from a recycled row so the line count measured below reflects
		// the full text.
		content.setMinLines(0);
		content.setMaxLines(Integer.MAX_VALUE);
		content.setText(ChatEmotion.string2Symbol(this.context,
				info.getContent()));
		// getLineCount is only known after layout, so the folding decision is posted to run once
		// the TextView has been measured.
		content.post(new Runnable() {
			@Override
			public void run() {
				boolean ifFold = false;
				boolean ifHide = false;
				int lines = content.getLineCount();
				// Example: 14 lines shows 10 plus the show-all label; 6 lines shows all 6 with the
				// label hidden.
				if (lines > 10) {
					ifFold = true;
					content.setLines(10);
					show.setVisibility(View.VISIBLE);
					show.setText(R.string.show_all);
				} else {
					content.setLines(lines);
					show.setText(null);
					show.setVisibility(View.GONE);
				}
				// A fresh listener on each bind carries the measured line count, so expanding
				// restores the full height.
				show.setOnClickListener(new ShowListener(ifFold, ifHide,
						content, show, lines));

			}
		});
		// Sex 0 selects the female avatar; any other value selects the male one.
		if (info.getSex() == 0) {
			head.setImageResource(R.drawable.female);
		} else {
			head.setImageResource(R.drawable.male);
		}

		if (info.getAddress() != null) {
			addr.setText(context.getString(R.string.zbxx_address_head)
					+ info.getAddress());
		} else {
			addr.setText(context.getString(R.string.zbxx_address_head)
					+ context.getString(R.string.unknown));
		}

		time.setText(info.getUpdate_datetime());

		// Returns a cached bitmap at once when one exists; otherwise returns null and calls back
		// later with the URL, which is matched against view tags rather than the captured
		// thumbnail.
		Bitmap cacheImage = asyncImageLoader.loadDrawable(context, imageUrl,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageBitmap(imageDrawable);
						}
					}
				});

		if (cacheImage == null) {
			thumbnail.setImageResource(R.drawable.loading);
		} else {
			thumbnail.setImageBitmap(cacheImage);
		}

		// Rows whose URL lacks this substring hide the thumbnail entirely.
		if (!imageUrl.contains("dachebao")) {
			thumbnail.setVisibility(View.GONE);
		} else {
			thumbnail.setVisibility(View.VISIBLE);
		}

		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewer receives the post's first photo URL under the "url" key, not the
				// thumbnail URL.
				if (null != imageUrl) {
					Intent intent = new Intent(context,
							ImageDialogActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", info.getPhoto_url_1());
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});

		// The position is read back from the view when the long press fires, because the view may
		// have been rebound to another position by then.
		convertView.setTag(R.id.tag1, position);
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int pos = (Integer) v.getTag(R.id.tag1);
				// Only the signed-in owner's posts open the menu; returning true consumes the
				// press either way.
				if (list.get(pos).getOrgUID().equals(orgUID)) {
					ItmeMenu(pos);
				}
				return true;
			}
		});
		return convertView;
	}

	private void toastInfo(String str) {
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 长按对话框
	 */
	void ItmeMenu(final int pos) {
		CharSequence[] items = { this.context.getString(R.string.delete) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.context.getString(R.string.list));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				if (i == 0) {
					showProgressDialog();
					new Thread() {
						@Override
						public void run() {
							String result = HttpRequestLogClient
									.requestDeleteMyLog(list.get(pos).getId(),
											orgUID, userKey);
							try {
								Message msg = null;
								// An empty response maps to 500, shown as a no-connection toast;
								// code 2 carries the index in arg1, code 4 carries the server's
								// desc text, and other codes send no message.
								if (TextUtils.isEmpty(result)) {
									msg = new Message();
									msg.what = 500;
								} else {
									JSONObject obj = new JSONObject(result);

									int code = obj.getInt("code");
									switch (code) {
									case CODE_SUCCESS:
										msg = new Message();
										msg.what = CODE_SUCCESS;
										msg.arg1 = pos;
										break;
									case CODE_FAILURE:
										msg = new Message();
										Bundle b = new Bundle();
										b.putString("desc", obj.getString(
												"desc").toString());
										msg.what = CODE_FAILURE;
										msg.setData(b);
										break;
									default:
										break;
									}
								}
								if (msg != null) {
									myHandler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		});
		builder.create();
		builder.show();
	}

	/** 等待动画 */
	private void showProgressDialog() {
		waitDialog = new WaitDialog(context);
		waitDialog.setCancelable(true);
		waitDialog.show("", context.getString(R.string.operating));
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the adapter, and the worker thread's messages are handled there.
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// Every outcome closes the wait dialog before the message is acted on.
			if (waitDialog != null) {
				waitDialog.dismiss();
				waitDialog = null;
			}
			switch (msg.what) {
			case 500:
				toastInfo(context.getResources().getString(
						R.string.no_connection_prompt));
				break;
			case 444:
				toastInfo(context.getResources().getString(
						R.string.connection_error));
				break;
			case CODE_SUCCESS:
				// Removing the same index from both lists (on the UI thread) keeps them
				// aligned.
				list.remove(msg.arg1);
				imgList.remove(msg.arg1);
				notifyDataSetChanged();
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			}
		}
	};

	/**
	 * Keeps one row's fold state between clicks; only rows measured at over ten lines react to
	 * clicks.
	 */
	class ShowListener implements View.OnClickListener {
		private boolean ifFold;
		private boolean ifHide;
		private TextView content;
		private TextView show;
		private int lines;

		public ShowListener(boolean ifFold, boolean ifHide, TextView content,
				TextView show, int lines) {
			this.ifFold = ifFold;
			this.ifHide = ifHide;
			this.content = content;
			this.show = show;
			this.lines = lines;
		}

		@Override
		public void onClick(View v) {
			// Each click alternates between ten lines with the show-all label and the full
			// measured count with the hide label, flipping ifHide.
			if (ifFold) {
				if (!ifHide) {
					show.setVisibility(View.VISIBLE);
					show.setText(R.string.show_all);
					content.setLines(10);
					ifHide = true;
				} else {
					show.setVisibility(View.VISIBLE);
					show.setText(R.string.hide);
					content.setLines(lines);
					ifHide = false;
				}
			}
		}
	}

	/**
	 * Missing keys fall back to empty strings.
	 */
	private void getLocalInfo() {
		SharedPreferences share = context.getSharedPreferences(
				"www.weizhitong.com", Context.MODE_PRIVATE);
		orgUID = share.getString("orgUID", "");
		userKey = share.getString("userKey", "");
	}

	/**
	 * Counts newline characters by repeatedly cutting the string after the first one; "a\nb\nc"
	 * gives 2.
	 */
	private int getLines(String str) {
		int num = 0;
		while (str.indexOf("\n") != -1) {
			num++;
			str = str.substring(str.indexOf("\n") + 1);
		}
		return num;
	}
}
