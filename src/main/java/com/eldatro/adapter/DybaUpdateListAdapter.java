/*
 * Fills each row of a list of LogInfo posts with an avatar chosen by sex, the name, time and
 * address, the text converted by ChatEmotion, and a thumbnail. Row i reads list.get(i) and
 * imgList.get(i), and getCount follows list, so imgList must hold at least as many entries as
 * list. The text is measured after layout through a posted Runnable and folded to ten lines when
 * it is longer; ShowListener then toggles the fold. The thumbnail is tagged with its URL so the
 * AsyncImageLoader callback can find it through listView. Taps on the name or avatar open the
 * history screen, the footprint button opens the map, and the thumbnail opens the image dialog.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.ImageSync;
import com.garrivik.bean.LogInfo;
import com.garrivik.bean.ViewCache;
import com.eldatro.R;
import com.eldatro.activity.map.ShowLogMapActivity;
import com.eldatro.activity.mylog.ImageDialogActivity;
import com.eldatro.activity.mylog.LogHistoryActivity;
import com.eldatro.ui.ChatEmotion;
import com.eldatro.util.AsyncImageLoader;

import java.util.List;

public class DybaUpdateListAdapter extends BaseAdapter {
	private Context context;
	private List<LogInfo> list;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Searched by tag in the image callback, so a bitmap is drawn only on a view whose tag still
	 * holds that bitmap's URL.
	 */
	private ListView listView;
	private List<ImageSync> imgList;
	
	public DybaUpdateListAdapter(Context context, List<LogInfo> list,
			List<ImageSync> imgList, ListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
		this.imgList = imgList;
		
	}
	
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		asyncImageLoader = new AsyncImageLoader();
		ViewCache viewCache;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 绑定对应的布局
			convertView = inflater.inflate(R.layout.hyzj_list_detail, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		// 获取布局中的UI
		final String imageUrl = imgList.get(position).getImageUrl();
		ImageView head = viewCache.getHead();
		TextView name = viewCache.getName();
		TextView content = viewCache.getContent();
		TextView show = viewCache.getShow();
		TextView addr = viewCache.getAddr();
		TextView time = viewCache.getTime();
		final ImageView thumbnail = viewCache.getThumbnail();
		// A recycled row gets the new URL here, so a slower download for the row's old URL no
		// longer matches this view and is not drawn over it.
		thumbnail.setTag(imageUrl);
		final Button footprint = viewCache.getFootprint();
		
		//footprint 按钮监听
		footprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ShowLogMapActivity.class);
				Bundle bundle = new Bundle();
				// Reads the list when the button is clicked, using the position captured when this
				// row was bound.
				bundle.putString("Username", list.get(position).getUsername());
				bundle.putString("orguid", list.get(position).getOrgUID());
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		LogInfo info = list.get(position);
		// Sex 0 shows the female avatar, and every other value shows the male one.
		if (info.getSex() == 0) {
			head.setImageResource(R.drawable.female);
		} else {
			head.setImageResource(R.drawable.male);
		}

		name.setText(info.getUsername());
		time.setText(info.getUpdate_datetime());

		// 动过取得content的总行数，是否超过10行
		content.setMinLines(0);
		// A recycled TextView may still carry setLines from an earlier row. Clearing both line
		// limits lets the new text be laid out in full before the posted Runnable counts it.
		content.setMaxLines(Integer.MAX_VALUE);
		content.setText(ChatEmotion.string2Symbol(this.context, info
				.getContent()));
		content.invalidate();
		// getLineCount is only meaningful after layout, so the count runs in a posted Runnable.
		// For 14 lines the view is cut to 10 and the show-all label appears. For 6 lines the view
		// is fixed at 6 and the label is hidden.
		content.post(new Runnable() {
			public void run() {
				boolean ifFold = false; // 是否由折叠性质
				boolean ifHide = true; // 隐藏状态
				int lines = 0; // 内容行数
				lines = content.getLineCount();

				if (lines > 10) {
					ifFold = true;
					content.setLines(10);
					show.setVisibility(View.VISIBLE);
					show.setText(R.string.show_all);
				} else {
					ifFold = false;
					content.setLines(lines);
					show.setText(null);
					show.setVisibility(View.GONE);
				}

				// 按钮监听
				show.setOnClickListener(new ShowListener(ifFold, ifHide,
						content, show, lines));
			}

		});

		// 取得地址
		if (info.getAddress() != null) {
			addr.setText(new StringBuilder(context
					.getString(R.string.zbxx_address_head))
					.append(info.getAddress()).toString());
		} else {
			addr.setText(new StringBuilder(context
					.getString(R.string.zbxx_address_head)).append(context
					.getString(R.string.unknown)).toString());
		}

		time.setText(info.getUpdate_datetime());

		// Returns a cached bitmap at once, or null. On null the loading drawable is shown, and the
		// callback later sets the bitmap on whichever view in listView still has this URL as its
		// tag.
		Bitmap cachedImage = asyncImageLoader.loadDrawable(context, imageUrl,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageBitmap(imageDrawable);
						}
					}
				});
		
		// Only URLs containing this substring show the thumbnail, but the bitmap is still
		// requested for every row.
		if(!imageUrl.contains("dachebao")){
			thumbnail.setVisibility(View.GONE); //如果不是道车宝图片则不显示
		}else{
			thumbnail.setVisibility(View.VISIBLE);
		}
		
		if (cachedImage == null) {
			thumbnail.setImageResource(R.drawable.loading);
		} else {
			thumbnail.setImageBitmap(cachedImage);
		}
		
		//用户名监听 跳转到历史记录查询界面
		name.setOnClickListener(new HistoryListener(context,info));
		//用户头像监听 跳转到历史记录查询界面
		head.setOnClickListener(new HistoryListener(context,info));
		//用户发表的图片监听 显示高质量图片
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				// 弹出图片
				public void onClick(View v) {
					// The dialog receives the post's first photo URL, not the thumbnail URL
					// checked here.
					if (imageUrl != null) {
						Intent intent = new Intent(context,
								ImageDialogActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", info.getPhoto_url_1());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				}
			});
		return convertView;
	}
	public int getCount() {
		return list.size();
	}
	
	/**
	 * 按钮点击监听
	 * 
	 */
	class ShowListener implements View.OnClickListener {
		/**
		 * When ifFold is false, a click does nothing. ifHide true means the text is currently cut
		 * to 10 lines.
		 */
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
			// Each click alternates between two states. Folded text expands to the full line count
			// with the hide label, and expanded text goes back to 10 lines with the show-all
			// label.
			if (ifFold) {
				if (!ifHide) {
					show.setVisibility(View.VISIBLE);
					show.setText(R.string.show_all); // 状态切换
					content.setLines(10);
					ifHide = true;
				} else {
					// 把原先的显示行数恢复
					show.setVisibility(View.VISIBLE);
					show.setText(R.string.hide); // 状态切换
					content.setLines(lines);
					ifHide = false;
				}
			}
		}
	}
	/**
	 * Counts newline characters by cutting the string after each one. Text with two line breaks
	 * gives 2, and text with none gives 0.
	 */
	private int getLines(String str) {
		int count = 0;
		while (true) {
			if (str.indexOf("\n") != -1) {
				count++;
				str = str.substring(str.indexOf("\n") + 1);
			} else {
				break;
			}
		}
		return count;
	}
	
	class HistoryListener implements View.OnClickListener{
		private Context context;
		private LogInfo logInfo;
		
		public HistoryListener(Context context,LogInfo logInfo){
			this.context = context;
			this.logInfo = logInfo;
		}
		
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(context, LogHistoryActivity.class);
			Bundle bundle = new Bundle();
			// The LogInfo is passed as a Serializable under the key logInfo, for the history
			// screen to read back.
			bundle.putSerializable("logInfo", logInfo);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
}
