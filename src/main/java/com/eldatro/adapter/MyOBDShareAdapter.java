package com.eldatro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.MyOBDShare;
import com.eldatro.R;

import java.util.List;

/**
 * 我的OBD共享列表：每行显示共享给的人和共享的设备
 */
public class MyOBDShareAdapter extends BaseAdapter {
	private Context mContext;
	private List<MyOBDShare> list;

	public MyOBDShareAdapter(Context mContext, List<MyOBDShare> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_obd_share_item, null);
			holder = new ViewHolder();
			holder.target = (TextView) convertView.findViewById(R.id.list_item_text01);
			holder.device = (TextView) convertView.findViewById(R.id.list_item_text02);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MyOBDShare share = list.get(position);
		holder.target.setText(share.getTarget_username());
		holder.device.setText(share.getUsername() + "(ID:" + share.getIMEI() + ")");
		return convertView;
	}

	static final class ViewHolder {
		TextView target;
		TextView device;
	}
}
