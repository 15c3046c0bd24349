package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.SelectEquInfo;
import com.eldatro.R;

import java.util.List;

/**
 * 选择共享位置来源时的设备列表：每行一个设备名称
 */
public class SelectEquAdapter extends BaseAdapter {
	private List<SelectEquInfo> list;
	private LayoutInflater inflater;

	public SelectEquAdapter(Context context, List<SelectEquInfo> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.select_equ_item, null);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(list.get(position).getNAME());
		return convertView;
	}
}
