package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldatro.R;

import java.util.List;

/**
 * “更多”页的列表：每行显示一项的名称
 */
public class MoreListAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;
	private LayoutInflater inflater;

	public MoreListAdapter(Context context, List<String> list) {
		this.context = context;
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
			convertView = inflater.inflate(R.layout.more_list_detail, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.more_title);
		title.setText(list.get(position));
		return convertView;
	}
}
