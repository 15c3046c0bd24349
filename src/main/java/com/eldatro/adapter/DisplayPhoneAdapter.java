package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.PhoneResult;
import com.eldatro.R;

import java.util.List;

/**
 * 只显示姓名和号码的联系人列表（从手机通讯录选号码、微知途联系人）
 */
public class DisplayPhoneAdapter extends BaseAdapter {
	private List<PhoneResult> list;
	private LayoutInflater inflater;

	public DisplayPhoneAdapter(Context mContext, List<PhoneResult> list) {
		this.list = list;
		inflater = LayoutInflater.from(mContext);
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
			convertView = inflater.inflate(R.layout.display_phone_item, null);
		}
		PhoneResult p = list.get(position);
		((TextView) convertView.findViewById(R.id.wzt_phone_name)).setText(p.getName());
		((TextView) convertView.findViewById(R.id.wzt_phone_num)).setText(p.getTel());
		return convertView;
	}
}
