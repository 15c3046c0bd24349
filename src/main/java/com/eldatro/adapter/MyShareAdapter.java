/*
 * Shows a list of contacts with a display name, a signature line and a picture. The picture may
 * come back from AsyncContractsLoader at once or later through a callback. The ListView passed to
 * the constructor is used to find the row that still shows a given picture URL when a late image
 * arrives.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.PhoneResult;
import com.eldatro.R;
import com.eldatro.util.AsyncContractsLoader;

import java.util.List;

public class MyShareAdapter extends BaseAdapter{
	
	private Context mContext;
	private ListView listView;
	private SectionIndexer mIndexer;
	private List<PhoneResult> list = null ;
	private AsyncContractsLoader asyncImageLoader;
	
	public MyShareAdapter(Context mContext, List<PhoneResult> list, ListView lv) {
		this.mContext = mContext;
		this.list = list;
		listView = lv;
		asyncImageLoader = new AsyncContractsLoader();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.my_share_item, null);
		}
       
		TextView tvTitle = (TextView)convertView.findViewById(R.id.title);
		TextView tvRemark = (TextView)convertView.findViewById(R.id.remake);
		ImageView thumbnail = (ImageView)convertView.findViewById(R.id.contact_img);
		
		PhoneResult result = list.get(position);
		String remark_name=result.getRemake_name();
		// A remark name that is missing, empty or the text "null" falls back to the contact's
		// name.
		if(remark_name==null || remark_name.equals("") || remark_name.equals("null")){
			remark_name = result.getName();
		}
		tvTitle.setText(remark_name);
		
		String signatureStr = result.getSignature();
		// An empty signature is kept as it is, and only null or the text "null" become empty.
		if(signatureStr==null || "null".equals(signatureStr)){
			signatureStr="";
		}
		tvRemark.setText(signatureStr);
		
		//获取朋友的个人头像，如果本地没有或下载服务器则异步下载，下载完成后更新UI
		Bitmap bitmap;
		String image_url = result.getPic_url();
		// The tag is set on every bind, even when the URL is missing, so a recycled view no longer
		// matches the URL it showed before.
		thumbnail.setTag(image_url);
		if(image_url!=null && !image_url.equals("") && !image_url.equals("null")){
			bitmap = asyncImageLoader.loadDrawable(mContext, image_url, new AsyncContractsLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					// If the row has scrolled away or been rebound to another URL, no view carries
					// this tag. The lookup then returns null and the late image is dropped.
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
					if(imageViewByTag != null && imageDrawable != null) {
						imageViewByTag.setImageBitmap(imageDrawable);
					}
				}
			});
		}else{
			bitmap=null;
		}
		
		if(image_url!=null && !image_url.equals("") && !image_url.equals("null")){
			// A null return means the image is still loading. The callback sets it later, and
			// until then the view shows the default contact picture.
			if(bitmap!=null){
				thumbnail.setImageBitmap(bitmap);
			}else{
				thumbnail.setImageResource(R.drawable.contacts_pic);
			}
		}else{
			thumbnail.setImageResource(R.drawable.contacts_pic);
		}
		return convertView;
	}

}
