/*
 * Lazily finds and caches four child views of baseView: the title, catalog, contact_img and remake
 * views. Each getter looks its view up by id on the first call, keeps it in a field and returns
 * that field afterwards; a failed lookup leaves null and is retried.
 */
package com.garrivik.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatro.R;

public class ViewCacheC {
	private View baseView;
	private TextView tvTitle;
	private TextView tvLetter,tvRemark;
	private ImageView thumbnail;
	public ViewCacheC(View baseView){
		this.baseView=baseView;
	}
	public TextView getTitle(){
		if(tvTitle==null){
			tvTitle=(TextView) baseView.findViewById(R.id.title);
		}
		return tvTitle;
	}
	public TextView getLetter(){
		if(tvLetter==null){
			tvLetter=(TextView)baseView.findViewById(R.id.catalog);
		}
		return tvLetter;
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
