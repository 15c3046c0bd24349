/*
 * Lazily finds and caches six child views of baseView, all under wdzj_list_detail ids: content,
 * show, thumbnail, addr, time and head. It follows ViewCache's pattern but reads the wdzj ids and
 * has no name or footprint views. Each getter looks up on its first call, stores the view and
 * returns it thereafter; a null lookup is retried on the next call.
 */
package com.garrivik.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatro.R;

public class ViewCacheM {
	private View baseView;
	private TextView content;
	private TextView show;
	private ImageView thumbnail;
	private TextView addr;
	private TextView time;
	private ImageView head;
	
	public ViewCacheM(View baseView) {
		this.baseView = baseView;
	}
	public TextView getContent() {
		if(content == null) {
			content = (TextView) baseView.findViewById(R.id.wdzj_list_detail_content);
		}
		return content;
	}
	public TextView getShow() {
		if(show == null) {
			show = (TextView) baseView.findViewById(R.id.wdzj_list_detail_show);
		}
		return show;
	}
	public ImageView getThumbnail() {
		if(thumbnail == null) {
			thumbnail = (ImageView) baseView.findViewById(R.id.wdzj_list_detail_thumbnail);
		}
		return thumbnail;
	}
	
	public TextView getAddr() {
		if(addr == null) {
			addr = (TextView) baseView.findViewById(R.id.wdzj_list_detail_addr);
		}
		return addr;
	}
	public TextView getTime() {
		if(time == null) {
			time = (TextView) baseView.findViewById(R.id.wdzj_list_detail_time);
		}
		return time;
	}
	
	public ImageView getHead() {
		if(head == null) {
			head = (ImageView) baseView.findViewById(R.id.wdzj_list_detail_head);
		}
		return head;
	}
	

}
