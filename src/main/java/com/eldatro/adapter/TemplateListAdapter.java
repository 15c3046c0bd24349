package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.TemplateResult;
import com.eldatro.R;

import java.util.ArrayList;

/**
 * 日志模板列表：每行显示一条模板的内容
 */
public class TemplateListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TemplateResult> list;

	public TemplateListAdapter(Context context, ArrayList<TemplateResult> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.template_list_detail, parent, false);
		}
		((TextView) convertView).setText(list.get(position).getContent());
		return convertView;
	}
}
