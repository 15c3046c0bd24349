/*
 * Binds a list of PhoneResult contacts to group_item rows, each showing a display name, the
 * signature and a thumbnail. Recycled rows keep their ViewCacheD in the view tag, so the views are
 * found once per inflated row. Thumbnails come from AsyncContractsLoader. A bitmap returned at
 * once is shown directly. Otherwise the default contact picture shows until the callback finds the
 * ImageView in the given ListView by its URL tag and sets the loaded bitmap.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.PhoneResult;
import com.garrivik.bean.ViewCacheD;
import com.eldatro.R;
import com.eldatro.util.AsyncContractsLoader;

import java.util.List;

/**
 * 联系人列表适配器
 */
public class ContactGroupAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Must not be null: getCount and getView read it without a check.
	 */
	private List<PhoneResult> list = null;
	/**
	 * The loader callback searches this ListView for the view tagged with the finished URL, so it
	 * must be the list showing these rows.
	 */
	private ListView listView;
	private AsyncContractsLoader asyncImageLoader;

	public ContactGroupAdapter(Context mContext, List<PhoneResult> list,ListView listview) {
		this.mContext = mContext;
		this.list = list;
		this.listView = listview;
		asyncImageLoader = new AsyncContractsLoader();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCacheD viewCache;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.group_item, null);
			viewCache = new ViewCacheD(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCacheD) convertView.getTag();
		}
		TextView tvTitle = viewCache.getTitle();
		TextView tvRemark = viewCache.getRemark();
		ImageView thumbnail = viewCache.getThumbnail();

		String remark_name = list.get(position).getRemake_name();
		// Falls back to the plain name when the remark is null, empty or the literal text "null".
		if(remark_name==null||remark_name.equals("")||remark_name.equals("null")){
			remark_name = list.get(position).getName();
		}
		tvTitle.setText(remark_name);
		tvRemark.setText(list.get(position).getSignature());
		String image_url = list.get(position).getPic_url();
		
		Bitmap cacheImage = null;
		
		// Tagging before the load means a callback for a recycled row whose tag has since changed
		// finds no matching view.
		thumbnail.setTag(image_url);
		
		if(image_url!=null&&!image_url.equals("")&&!image_url.equals("null")){
			System.out.println("devuser the positin="+position);
			  cacheImage = asyncImageLoader.loadDrawable(mContext,
					image_url, new AsyncContractsLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								if (imageDrawable != null) {
									imageViewByTag
											.setImageBitmap(imageDrawable);
								}
							}
						}
						
						
					});
		}
		
		
		
		// The default picture is also set when the loader returns null, which clears a recycled
		// row's old bitmap until the callback arrives.
		if(image_url!=null&&!image_url.equals("")&&!image_url.equals("null")){
			if (cacheImage != null) {
				thumbnail.setImageBitmap(cacheImage);
			} else {
				thumbnail.setImageResource(R.drawable.contacts_pic);
			}
		}else{
			thumbnail
			.setImageResource(R.drawable.contacts_pic);
		}
		return convertView;
	}

	static final class ViewHolder {
		TextView tvTitle;
		TextView tvRemark;
		ImageView tvImage;
	}

	

}
