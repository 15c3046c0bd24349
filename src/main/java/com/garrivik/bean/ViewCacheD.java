/*
 * Lazily finds and caches the title, contact_img and remake child views of baseView, the same ids
 * ViewCacheC reads but without the catalog view. Each getter looks up once and returns the stored
 * view later.
 */
package com.garrivik.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatro.R;

public class ViewCacheD {
	private View baseView;
	private TextView tvTitle;
	private TextView tvRemark;
	private ImageView thumbnail;
	public ViewCacheD(View baseView){
		this.baseView=baseView;
	}
	public TextView getTitle(){
		if(tvTitle==null){
			tvTitle=(TextView) baseView.findViewById(R.id.title);
		}
		return tvTitle;
	}
	public ImageView getThumbnail(){
		if(thumbnail==null){
			thumbnail =(ImageView)baseView.findViewById(R.id.contact_img);
		}
		return thumbnail;
	}
	public TextView getRemark(){
		if(tvRemark==null){
			tvRemark=(TextView) baseView.findViewById(R.id.remake);
		}
		return tvRemark;
	}

}
