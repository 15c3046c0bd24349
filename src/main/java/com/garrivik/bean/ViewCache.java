/*
 * Caches child views of the one View given to the constructor, so findViewById runs once per id
 * while the lookup succeeds. Each getter checks its field, looks the view up by id on first use,
 * stores it and returns the stored view afterwards.
 */
package com.garrivik.bean;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatro.R;

public class ViewCache {
	private View baseView;
	private TextView name;
	private TextView content;
	private TextView show;
	private ImageView thumbnail;
	private TextView addr;
	private TextView time;
	private ImageView head;
	private Button footprint;
	
	public ViewCache(View baseView) {
		this.baseView = baseView;
	}
	
	public TextView getName() {
		// If the id is absent from baseView, findViewById gives null, the field stays null and
		// each later call searches again; a view of another type makes the cast throw
		// ClassCastException.
		if(name == null) {
			name = (TextView) baseView.findViewById(R.id.hyzj_list_detail_name);
		}
		return name;
	}
	
	public TextView getContent() {
		if(content == null) {
			content = (TextView) baseView.findViewById(R.id.hyzj_list_detail_content);
		}
		return content;
	}
	public TextView getShow() {
		if(show == null) {
			show = (TextView) baseView.findViewById(R.id.hyzj_list_detail_show);
		}
		return show;
	}
	public ImageView getThumbnail() {
		if(thumbnail == null) {
			thumbnail = (ImageView) baseView.findViewById(R.id.hyzj_list_detail_thumbnail);
		}
		return thumbnail;
	}
	
	public TextView getAddr() {
		if(addr == null) {
			addr = (TextView) baseView.findViewById(R.id.hyzj_list_detail_addr);
		}
		return addr;
	}
	public TextView getTime() {
		if(time == null) {
			time = (TextView) baseView.findViewById(R.id.hyzj_list_detail_time);
		}
		return time;
	}
	
	public ImageView getHead() {
		if(head == null) {
			head = (ImageView) baseView.findViewById(R.id.hyzj_list_detail_head);
		}
		return head;
	}
	
	public Button getFootprint() {
		if(footprint == null) {
			footprint = (Button) baseView.findViewById(R.id.hyzj_list_detail_footprint);
		}
		return footprint;
	}
}
